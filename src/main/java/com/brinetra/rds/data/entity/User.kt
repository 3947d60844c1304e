/*
 * Parcelable data holder for one user's group name, client ID and password; fields are written and
 * read in a fixed order.
 */
package com.brinetra.rds.data.entity

import android.os.Parcel
import android.os.Parcelable

data class User(
    val groupName: String,
    val clientID: String,
    val pwd: String
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(groupName)
        parcel.writeString(clientID)
        parcel.writeString(pwd)
    }

    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            // Reads must follow the same order as writeToParcel; any null string makes the !!
            // throw instead of building a partial User.
            return User(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }

}
