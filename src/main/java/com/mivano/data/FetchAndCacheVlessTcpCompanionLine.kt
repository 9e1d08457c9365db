/*
 * Defines a function value that only trims whitespace from both ends of its input.
 */
package com.mivano.data

internal val fetchAndCacheVlessTcpCompanionLine: (String) -> String = { it.trim() }
