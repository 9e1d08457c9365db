/*
 * Announcement with an id and text that can travel in a Parcel, written and read as two strings in
 * the same order.
 */
package com.mivano.data.models

import android.os.Parcel
import android.os.Parcelable

data class AppAnnouncement(
    val id: String,
    val text: String,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(text)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<AppAnnouncement> {
        override fun createFromParcel(parcel: Parcel): AppAnnouncement =
            AppAnnouncement(parcel.readString()!!, parcel.readString()!!)

        override fun newArray(size: Int): Array<AppAnnouncement?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AppAnnouncement> = Creator()
    }
}
