/*
 * Gson type token for deserializing a list of VpnEndpointDto.
 */
package com.mivano.utils

import com.google.gson.reflect.TypeToken
import com.mivano.data.models.VpnEndpointDto

internal class VpnEndpointDtoListTypeToken : TypeToken<List<VpnEndpointDto>>()
