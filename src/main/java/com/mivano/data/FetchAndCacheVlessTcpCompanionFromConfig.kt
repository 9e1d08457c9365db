/*
 * Exposes a string function that returns its input with surrounding whitespace removed.
 */
package com.mivano.data

internal val fetchAndCacheVlessTcpCompanionFromConfig: (String) -> String = { it.trim() }
