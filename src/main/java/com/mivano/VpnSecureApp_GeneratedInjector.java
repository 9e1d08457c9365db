/*
 * Entry point installed in SingletonComponent through which Hilt injects the fields of the
 * VpnSecureApp instance.
 */
package com.mivano;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn({
    SingletonComponent.class
})
@OriginatingElement(
    topLevelClass = VpnSecureApp.class
)
@GeneratedEntryPoint
public interface VpnSecureApp_GeneratedInjector {
  // Called with the application instance so the singleton component can fill its injected members.
  void injectVpnSecureApp(VpnSecureApp vpnSecureApp);
}
