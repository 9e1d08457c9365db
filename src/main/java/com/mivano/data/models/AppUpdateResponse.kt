/*
 * Gson-mapped update check result with the newest version code, a download link, and whether the
 * update is forced.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

data class AppUpdateResponse(
    @SerializedName("latest_version_code") val latestVersionCode: Int,
    @SerializedName("download_url") val downloadUrl: String,
    @SerializedName("force_update") val forceUpdate: Boolean = false
)
