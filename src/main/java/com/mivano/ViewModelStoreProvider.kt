/*
 * Returns the owning activity's ViewModel store each time it is invoked.
 */
package com.mivano

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(
    private val owner: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = owner.viewModelStore
}
