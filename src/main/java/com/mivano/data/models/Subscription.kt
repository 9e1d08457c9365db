/*
 * Holds a user's subscription state as Gson parses it, including optional connection settings, and
 * passes it between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * must read and write the fields in exactly the same order. Nullable objects, the endpoint list
 * and nullable booleans carry a 0/1 presence flag first, while strings rely on Parcel's own null
 * handling. CREATOR sends unparcelling through the secondary constructor, and isEffectivelyActive
 * combines the expiry date with the backend flags.
 */
package com.mivano.data.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.Date

/**
 * Parameter order here fixes the positional order the Parcel constructor fills, and each alternate
 * name lets Gson accept either the camelCase or the snake_case key.
 */
data class Subscription(
    val userUuid: String,
    val plan: String,
    val expiresAt: Date,
    val daysLeft: Int,
    val autoRenew: Boolean,
    val isActive: Boolean,
    @SerializedName("code") val code: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("user_email") val userEmail: String? = null,
    val announcement: AppAnnouncement? = null,
    @SerializedName(value = "vpnEndpoints", alternate = ["vpn_endpoints"])
    val vpnEndpoints: List<VpnEndpointDto>? = null,
    @SerializedName(value = "selectedOutboundHost", alternate = ["selected_outbound_host"])
    val selectedOutboundHost: String? = null,
    @SerializedName(value = "profileAddressHost", alternate = ["profile_address_host"])
    val profileAddressHost: String? = null,
    @SerializedName(value = "egressDisclaimerCode", alternate = ["egress_disclaimer_code"])
    val egressDisclaimerCode: String? = null,
    @SerializedName(value = "preferenceTransport", alternate = ["preference_transport"])
    val preferenceTransport: String? = null,
    @SerializedName(value = "profileTransport", alternate = ["profile_transport"])
    val profileTransport: String? = null,
    @SerializedName(value = "hasVlessXhttpReality", alternate = ["has_vless_xhttp_reality"])
    val hasVlessXhttpReality: Boolean? = null,
    @SerializedName(value = "vlessXhttpReality", alternate = ["vless_xhttp_reality"])
    val vlessXhttpReality: String? = null,
    @SerializedName(value = "omitPacketEncodingForTlsXhttp", alternate = ["omit_packet_encoding_for_tls_xhttp"])
    val omitPacketEncodingForTlsXhttp: Boolean? = null,
) : Parcelable {
    /**
     * Активна, если срок не истёк (дата в будущем), либо бэкенд помечает `isActive` и ещё осталось дней.
     * Так срок считается по `expiresAt`, даже если `daysLeft` занижен или рассинхронизирован.
     */
    fun isEffectivelyActive(nowMs: Long = System.currentTimeMillis()): Boolean {
        // Despite its name, start is the expiry instant in epoch milliseconds, compared against
        // nowMs.
        val start = expiresAt.time
        val notExpired = start > nowMs
        // Example: if expiry is already past, isActive is true and daysLeft is 3, the result is
        // true, but with daysLeft 0 it is false.
        return notExpired || (isActive && daysLeft > 0)
    }

    // Reads values in writeToParcel's order. The !! on the first two strings throws if userUuid or
    // plan come back null, and the Date is restored through Java serialization.
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readSerializable() as Date,
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else AppAnnouncement.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else kotlin.run {
            // The count that writeToParcel writes right after the presence flag. For example, flag
            // 1 and size 2 give exactly two createFromParcel calls.
            val size = parcel.readInt()
            ArrayList<VpnEndpointDto>(size).apply {
                repeat(size) { add(VpnEndpointDto.CREATOR.createFromParcel(parcel)) }
            }
        },
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userUuid)
        parcel.writeString(plan)
        parcel.writeSerializable(expiresAt)
        parcel.writeInt(daysLeft)
        parcel.writeInt(if (autoRenew) 1 else 0)
        parcel.writeInt(if (isActive) 1 else 0)
        parcel.writeString(code)
        parcel.writeString(email)
        parcel.writeString(userEmail)
        // A 0 marks the announcement as absent. A 1 is followed by its own fields, which the
        // constructor reads back through AppAnnouncement.CREATOR.
        if (announcement == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            announcement.writeToParcel(parcel, flags)
        }
        if (vpnEndpoints == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Size goes before the items so the reader knows how many endpoints to read.
            parcel.writeInt(vpnEndpoints.size)
            vpnEndpoints.forEach { it.writeToParcel(parcel, flags) }
        }
        parcel.writeString(selectedOutboundHost)
        parcel.writeString(profileAddressHost)
        parcel.writeString(egressDisclaimerCode)
        parcel.writeString(preferenceTransport)
        parcel.writeString(profileTransport)
        // A nullable Boolean takes one int when null and two otherwise: the presence flag, then 1
        // or 0.
        if (hasVlessXhttpReality == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (hasVlessXhttpReality) 1 else 0)
        }
        parcel.writeString(vlessXhttpReality)
        if (omitPacketEncodingForTlsXhttp == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (omitPacketEncodingForTlsXhttp) 1 else 0)
        }
    }

    // Returns 0, reporting no special contents such as file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Named CREATOR as the Parcelable contract requires. It delegates to the Parcel constructor.
    companion object CREATOR : Parcelable.Creator<Subscription> {
        override fun createFromParcel(parcel: Parcel): Subscription {
            return Subscription(parcel)
        }

        override fun newArray(size: Int): Array<Subscription?> {
            return arrayOfNulls(size)
        }
    }
}
