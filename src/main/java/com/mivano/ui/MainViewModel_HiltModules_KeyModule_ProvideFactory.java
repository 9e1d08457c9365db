package com.mivano.ui;

import g4.b_2;

import l4.c_2;

public final class MainViewModel_HiltModules_KeyModule_ProvideFactory implements b_2 {
  @Override
  public String get() {
    return provide();
  }

  /**
   * Always returns the same instance, created on first use when the holder class initializes.
   */
  public static MainViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // The key is read from KeyModule so both places return the same string.
    String key = MainViewModel_HiltModules.KeyModule.provide();
    c_2.L(key);
    return key;
  }

  public static final class InstanceHolder {
    private static final MainViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MainViewModel_HiltModules_KeyModule_ProvideFactory();

    private InstanceHolder() {
    }
  }
}
