/*
 * Base application that owns the app-wide component. The manager creates the component through the
 * supplier below when it is first requested, and onCreate uses it to inject the application before
 * the platform's onCreate runs.
 */
package com.mivano;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_VpnSecureApp extends Application implements GeneratedComponentManagerHolder {
  /**
   * Guards the injection so that a repeated onCreate injects only once.
   */
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      // The singleton component is built once, on first use, around this application as its
      // context.
      return DaggerVpnSecureApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_VpnSecureApp.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    // Every caller, including the injection in onCreate, obtains the component through this
    // manager.
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // The application is injected before its own onCreate body runs.
    if (!injected) {
      injected = true;
      ((VpnSecureApp_GeneratedInjector) generatedComponent()).injectVpnSecureApp(UnsafeCasts.<VpnSecureApp>unsafeCast(this));
    }
    super.onCreate();
  }
}
