package hilt_aggregated_deps;

import dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps;

/**
 * Records, for VpnSecureApp_ComponentTreeDeps, that
 * com.mivano.ActivationActivity_GeneratedInjector is installed in ActivityComponent.
 */
@AggregatedDeps(
    components = "dagger.hilt.android.components.ActivityComponent",
    entryPoints = "com.mivano.ActivationActivity_GeneratedInjector"
)
public class _com_mivano_ActivationActivity_GeneratedInjector {
}
