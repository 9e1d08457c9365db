/*
 * Builds MainViewModel instances for Dagger. The instance form keeps two providers and, on each
 * get call, takes a repository and a preferences object from them and passes both to newInstance.
 * The static create and newInstance methods let callers build the factory, or the view model
 * itself, without holding any providers.
 */
package com.mivano.ui;

import com.mivano.data.SubscriptionRepository;
import com.mivano.utils.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<SubscriptionRepository> repositoryProvider;

  private final Provider<PreferencesManager> prefsProvider;

  public MainViewModel_Factory(Provider<SubscriptionRepository> repositoryProvider,
      Provider<PreferencesManager> prefsProvider) {
    this.repositoryProvider = repositoryProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public MainViewModel get() {
    // Both providers are asked again on every call, so whether two view models share a repository
    // or preferences object depends on how those providers are scoped.
    return newInstance(repositoryProvider.get(), prefsProvider.get());
  }

  public static MainViewModel_Factory create(
      Provider<SubscriptionRepository> repositoryProvider,
      Provider<PreferencesManager> prefsProvider) {
    return new MainViewModel_Factory(repositoryProvider, prefsProvider);
  }

  public static MainViewModel newInstance(SubscriptionRepository repository,
      PreferencesManager prefs) {
    return new MainViewModel(repository, prefs);
  }
}
