package hilt_aggregated_deps;

import dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps;

/**
 * Records, for VpnSecureApp_ComponentTreeDeps, that
 * com.mivano.ui.MainViewModel_HiltModules.KeyModule is installed in ActivityRetainedComponent.
 */
@AggregatedDeps(
    components = "dagger.hilt.android.components.ActivityRetainedComponent",
    modules = "com.mivano.ui.MainViewModel_HiltModules.KeyModule"
)
public class _com_mivano_ui_MainViewModel_HiltModules_KeyModule {
}
