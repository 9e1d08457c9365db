package dagger.hilt.internal.aggregatedroot.codegen;

import dagger.hilt.android.HiltAndroidApp;
import dagger.hilt.internal.aggregatedroot.AggregatedRoot;

/**
 * Records VpnSecureApp as the root whose component tree VpnSecureApp_ComponentTreeDeps lists.
 */
@AggregatedRoot(
    root = "com.mivano.VpnSecureApp",
    rootPackage = "com.mivano",
    originatingRoot = "com.mivano.VpnSecureApp",
    originatingRootPackage = "com.mivano",
    rootAnnotation = HiltAndroidApp.class,
    rootSimpleNames = "VpnSecureApp",
    originatingRootSimpleNames = "VpnSecureApp"
)
public class _com_mivano_VpnSecureApp {
}
