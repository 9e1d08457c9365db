/*
 * Gson type token for deserializing a list of strings.
 */
package com.mivano.utils

import com.google.gson.reflect.TypeToken

internal class ApiMirrorListTypeToken : TypeToken<List<String>>()
