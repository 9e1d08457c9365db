/*
 * Maps each log line to itself unchanged, as a pass-through transform.
 */
package com.mivano

internal object VlessLogLineIdentity : (String) -> String {
    override fun invoke(line: String): String = line
}
