/*
 * Identity mapping for log lines: returns each input unchanged.
 */
package com.mivano.utils

internal object LogLineIdentity : (String) -> String {
    override fun invoke(line: String): String = line
}
