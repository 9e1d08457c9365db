/*
 * Holds a string function that only trims leading and trailing whitespace.
 */
package com.mivano.data

internal val extractVlessTcpShareLine: (String) -> String = { it.trim() }
