/*
 * Shows a long toast with the given detail formatted into the change-IP error string.
 */
package com.mivano

import android.widget.Toast

internal fun MainActivity.showChangeIpError(detail: String) {
    Toast.makeText(this, getString(R.string.change_ip_error, detail), Toast.LENGTH_LONG).show()
}
