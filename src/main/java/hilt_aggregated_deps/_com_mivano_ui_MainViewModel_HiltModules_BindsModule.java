package hilt_aggregated_deps;

import dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps;

/**
 * Records, for VpnSecureApp_ComponentTreeDeps, that
 * com.mivano.ui.MainViewModel_HiltModules.BindsModule is installed in ViewModelComponent.
 */
@AggregatedDeps(
    components = "dagger.hilt.android.components.ViewModelComponent",
    modules = "com.mivano.ui.MainViewModel_HiltModules.BindsModule"
)
public class _com_mivano_ui_MainViewModel_HiltModules_BindsModule {
}
