/*
 * Payment record made Parcelable by hand so it can pass between Android components; writeToParcel
 * and createFromParcel must handle the fields in the same order.
 */
package com.mivano.data.models

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class Payment(
    val id: String,
    val date: Date,
    val amount: Int,
    val status: String,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        // Date is written with Java serialization, so reading it back needs a cast from
        // readSerializable.
        parcel.writeSerializable(date)
        parcel.writeInt(amount)
        parcel.writeString(status)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Payment> {
        /**
         * Reads the fields in exactly the order writeToParcel wrote them: id, date, amount,
         * status.
         */
        override fun createFromParcel(parcel: Parcel): Payment = Payment(
            parcel.readString()!!,
            parcel.readSerializable() as Date,
            parcel.readInt(),
            parcel.readString()!!
        )
        override fun newArray(size: Int): Array<Payment?> = arrayOfNulls(size)
    }
}
