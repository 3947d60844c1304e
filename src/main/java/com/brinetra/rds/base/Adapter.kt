/*
 * A generic RecyclerView adapter that inflates one layout for every row and passes each row's
 * view, position and item to a lambda supplied by the caller. submitList replaces the whole
 * backing list and redraws every row. onBindViewHolder reads items by position, and the ViewHolder
 * tags the view with that position before it calls the lambda.
 */
package com.brinetra.rds.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brinetra.rds.R

class Adapter<T>(private val layoutResId: Int, private val bindView: (view: View, position: Int, data: T) -> Unit) :
    RecyclerView.Adapter<Adapter.ViewHolder<T>>() {

    private var mData: MutableList<T> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<T> {
        val itemView: View = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
        return ViewHolder(view = itemView, bindView)
    }

    override fun onBindViewHolder(holder: ViewHolder<T>, position: Int) {
        holder.bind(item = mData[position], position)
    }

    /**
     * Clears the list and then copies the new items in, so later changes to newList do not reach
     * the adapter; an empty list leaves zero rows.
     */
    fun submitList(newList: List<T>) {
        mData.clear()
        mData.addAll(newList)
        notifyDataSetChanged()
    }

    val data: List<T>
        get() = mData

    override fun getItemCount(): Int = mData.size

    class ViewHolder<in T>(view: View, private val bindView: (view: View, position: Int, data: T) -> Unit) : RecyclerView.ViewHolder(view) {

        fun bind(item: T, position: Int) {
            itemView.setTag(R.id.easyadapter_position, position)
            bindView(itemView, position, item)
        }
    }
}
