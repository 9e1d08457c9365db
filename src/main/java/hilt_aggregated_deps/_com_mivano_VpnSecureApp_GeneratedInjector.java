package hilt_aggregated_deps;

import dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps;

/**
 * Records, for VpnSecureApp_ComponentTreeDeps, that
 * com.mivano.VpnSecureApp_GeneratedInjector is installed in SingletonComponent.
 */
@AggregatedDeps(
    components = "dagger.hilt.components.SingletonComponent",
    entryPoints = "com.mivano.VpnSecureApp_GeneratedInjector"
)
public class _com_mivano_VpnSecureApp_GeneratedInjector {
}
