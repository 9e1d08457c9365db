/*
 * Supplies creation extras for ViewModel lookups and prefers the caller's producer when one is
 * given. The producer is called again on every invocation, not cached.
 */
package com.mivano

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/** Without an extrasProducer, the owner's defaultViewModelCreationExtras are used. */
class ViewModelCreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val owner: ComponentActivity,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: owner.defaultViewModelCreationExtras
}
