package com.mivano.utils

import com.google.gson.reflect.TypeToken
import com.mivano.data.models.PricingPlan

/** Gson [TypeToken] for a list of [PricingPlan]. */
internal class PricingPlanListTypeToken : TypeToken<List<PricingPlan>>()
