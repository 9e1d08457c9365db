/*
 * Delegates straight to the invalid-key logout handling and adds no steps of its own.
 */
package com.mivano

internal fun MainActivity.logoutAfterRotation() {
    handleInvalidKeyLogout()
}
