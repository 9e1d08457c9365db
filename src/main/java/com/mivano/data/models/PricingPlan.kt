/*
 * Holds one pricing plan parsed from JSON by Gson and lets it travel between Android components as
 * a Parcel through hand-written marshalling. writeToParcel and Creator must stay in step, because
 * the parcel is read back in exactly the order it was written.
 */
package com.mivano.data.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PricingPlan(
    @SerializedName("plan")
    val plan: String,
    
    @SerializedName("title")
    val title: String,
    
    @SerializedName("period")
    val period: String,
    
    @SerializedName("days")
    val days: Int,
    
    @SerializedName("price_rub")
    val priceRub: Int,
    
    @SerializedName("features")
    val features: List<String>,
    
    @SerializedName("badge")
    val badge: String? = null
) : Parcelable {

    /**
     * Fields are written in declaration order, and createFromParcel reads them in that same order,
     * so adding or reordering a field means changing both methods together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(plan)
        parcel.writeString(title)
        parcel.writeString(period)
        parcel.writeInt(days)
        parcel.writeInt(priceRub)
        // This pairs with createStringArrayList in Creator.
        parcel.writeStringList(features)
        // The badge may be null, and it is read back with a plain readString, so a null badge
        // comes back as null.
        parcel.writeString(badge)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<PricingPlan> {
        /**
         * The non-null assertions throw if the plan, title, period or features slot was written as
         * null.
         */
        override fun createFromParcel(parcel: Parcel): PricingPlan = PricingPlan(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readInt(),
            parcel.createStringArrayList()!!,
            parcel.readString()
        )

        override fun newArray(size: Int): Array<PricingPlan?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PricingPlan> = Creator()
    }
}
