/*
 * Supplies MainViewModel's lookup key as a Factory<String>. Both get and the static provide read
 * KeyModule.provide and reject a null result before returning it. create always returns the single
 * shared instance that InstanceHolder holds.
 */
package com.mivano.ui;

import dagger.internal.Factory;

import dagger.internal.Preconditions;

public final class MainViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static MainViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    String key = MainViewModel_HiltModules.KeyModule.provide();
    // Throws at once if the key is null, rather than passing a null into the injection graph.
    Preconditions.checkNotNullFromProvides(key);
    return key;
  }

  public static final class InstanceHolder {
    private static final MainViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MainViewModel_HiltModules_KeyModule_ProvideFactory();

    private InstanceHolder() {
    }
  }
}
