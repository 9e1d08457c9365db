package hilt_aggregated_deps;

import dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps;

/**
 * Records, for VpnSecureApp_ComponentTreeDeps, that
 * com.mivano.di.AppModule is installed in SingletonComponent.
 */
@AggregatedDeps(
    components = "dagger.hilt.components.SingletonComponent",
    modules = "com.mivano.di.AppModule"
)
public class _com_mivano_di_AppModule {
}
