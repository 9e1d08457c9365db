/*
 * Runs the asynchronous connection-details refresh as a thin hook with no logic of its own.
 */
package com.mivano

internal fun MainActivity.refreshConnectionDetailsFollowUp() {
    refreshConnectionDetailsAsync()
}
