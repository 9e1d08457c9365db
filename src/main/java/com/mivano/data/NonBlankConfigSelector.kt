/*
 * Trims a nullable string and returns null for null, empty or whitespace-only input; for example,
 * "  " gives null.
 */
package com.mivano.data

internal val nonBlankConfigSelector: (String?) -> String? = { it?.trim()?.takeIf { s -> s.isNotEmpty() } }
