/*
 * Holds one endpoint's node id and host, parsed by Gson and flattened to a Parcel on Android.
 */
package com.mivano.data.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Gson accepts either nodeId or node_id as the key for the id.
 */
data class VpnEndpointDto(
    @SerializedName(value = "nodeId", alternate = ["node_id"])
    val nodeId: String,
    @SerializedName("host")
    val host: String
) : Parcelable {
    /**
     * The write order here must match the read order in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(nodeId)
        parcel.writeString(host)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<VpnEndpointDto> {
        override fun createFromParcel(parcel: Parcel): VpnEndpointDto {
            // If a string read back from the parcel is null, !! throws instead of building an
            // endpoint.
            return VpnEndpointDto(parcel.readString()!!, parcel.readString()!!)
        }
        override fun newArray(size: Int): Array<VpnEndpointDto?> {
            return arrayOfNulls(size)
        }
    }
}
