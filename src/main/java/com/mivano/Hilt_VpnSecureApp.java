package com.mivano;
// LOCAL PLACEHOLDER (branch mainact, not committed): until branch app brings Hilt_VpnSecureApp.
public abstract class Hilt_VpnSecureApp extends android.app.Application {
}
