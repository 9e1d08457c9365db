package hilt_aggregated_deps;

import dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps;

/**
 * Records, for VpnSecureApp_ComponentTreeDeps, that
 * com.mivano.ui.SubscriptionViewModel_HiltModules.BindsModule is installed in ViewModelComponent.
 */
@AggregatedDeps(
    components = "dagger.hilt.android.components.ViewModelComponent",
    modules = "com.mivano.ui.SubscriptionViewModel_HiltModules.BindsModule"
)
public class _com_mivano_ui_SubscriptionViewModel_HiltModules_BindsModule {
}
