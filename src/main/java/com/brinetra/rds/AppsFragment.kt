/*
 * Shows a dialog that lists installed apps in a four-column grid and hands the tapped app to a
 * callback. A caller sets the callback with addListener, then shows the dialog with start.
 * onActivityCreated wires the close button and an empty adapter. onLazyInitView shows a loading
 * layout, asks getAppList for the apps, and on the UI thread submits them and swaps the loading
 * layout for the grid. Tapping an item calls the listener, then dismisses the dialog.
 */
package com.brinetra.rds

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetra.rds.base.Adapter
import com.brinetra.rds.base.InstallApp
import com.brinetra.rds.base.common.BaseDialogFragment
import com.brinetra.rds.base.getAppList
import com.brinetra.rds.base.setVisibility

class AppsFragment : BaseDialogFragment() {

    /**
     * Defaults to a no-op, so a tap with no listener set only dismisses the dialog.
     */
    private var listener: (InstallApp)-> Unit = {}

    fun start(context: FragmentActivity) {
        // Returns early while this instance is already added, visible or being removed, so
        // repeated calls show it only once.
        if (isAdded || isVisible || isRemoving) return
        context.supportFragmentManager.beginTransaction().let {
            it.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            show(it, this::class.java.simpleName)
        }
    }

    /**
     * Returns this so the call can be chained with start.
     */
    fun addListener(l: (InstallApp)-> Unit): AppsFragment {
        this.listener = l
        return this
    }

    override fun getLayoutId(): Int = R.layout.fragment_apps

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        addClick(requireView().findViewById<TextView>(R.id.del_tv)) {
            dismiss()
        }
        requireView().findViewById<RecyclerView>(R.id.apps_recyclerview).apply {
            layoutManager = GridLayoutManager(context, 4)
            adapter = providerAdapter()
        }
    }

    /**
     * The grid stays hidden behind the loading layout until getAppList delivers its list.
     */
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.apps_recyclerview)
        recyclerView.setVisibility(false)
        val frameLayout = requireView().findViewById<FrameLayout>(R.id.loading_layout)
        frameLayout.setVisibility(true)
        context?.getAppList { list ->
            _mActivity.runOnUiThread(Runnable {
                // The list can arrive after the dialog is dismissed, and requireView would throw
                // once the fragment is no longer added.
                if(!isAdded) return@Runnable
                // Copies the result into a new list, so submitList gets an instance separate from
                // the one getAppList passed.
                val rtList = arrayListOf<InstallApp>()
                rtList.addAll(list)
                (requireView().findViewById<RecyclerView>(R.id.apps_recyclerview)?.adapter as Adapter<InstallApp>).submitList(rtList)
                requireView().findViewById<RecyclerView>(R.id.apps_recyclerview)?.setVisibility(true)
                requireView().findViewById<FrameLayout>(R.id.loading_layout)?.setVisibility(false)
            })
        }
    }

    private fun providerAdapter(): Adapter<InstallApp> {
        // Each row shows the app's name, and its icon only when one is present.
        return Adapter<InstallApp>(R.layout.item_apps) { holder, position, item ->
            holder.findViewById<TextView>(R.id.app_name_tv).text = item.name
            item.icon?.let { icon ->
                holder.findViewById<ImageView>(R.id.app_icon_img).setImageDrawable(icon)
            }
            // The listener runs before dismiss, so it gets the chosen item while the dialog is
            // still showing.
            holder.setOnClickListener {
                listener(item)
                dismiss()
            }
        }
    }
}
