/*
 * Supplies a PreferencesManager that AppModule builds from a Context taken from the injected
 * provider.
 */
package com.mivano.di;

import android.content.Context;

import com.mivano.utils.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class AppModule_ProvidePreferencesManagerFactory implements Factory<PreferencesManager> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvidePreferencesManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PreferencesManager get() {
    // Each call fetches the Context again and asks the module for a manager; this factory caches
    // nothing.
    return providePreferencesManager(contextProvider.get());
  }

  public static AppModule_ProvidePreferencesManagerFactory create(Provider<Context> contextProvider
      ) {
    return new AppModule_ProvidePreferencesManagerFactory(contextProvider);
  }

  public static PreferencesManager providePreferencesManager(Context context) {
    PreferencesManager manager = AppModule.INSTANCE.providePreferencesManager(context);
    // Throws NullPointerException if the module returned null.
    Preconditions.checkNotNullFromProvides(manager);
    return manager;
  }
}
