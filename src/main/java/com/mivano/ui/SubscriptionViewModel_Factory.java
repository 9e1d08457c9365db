/*
 * Builds SubscriptionViewModel instances for Dagger. The instance form keeps two providers and, on
 * each get call, takes a repository and a preferences object from them and hands both to
 * newInstance. The static create and newInstance methods let callers build the factory, or the
 * view model directly, without holding any providers.
 */
package com.mivano.ui;

import com.mivano.data.SubscriptionRepository;
import com.mivano.utils.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SubscriptionViewModel_Factory implements Factory<SubscriptionViewModel> {
  private final Provider<SubscriptionRepository> repositoryProvider;

  private final Provider<PreferencesManager> prefsProvider;

  public SubscriptionViewModel_Factory(Provider<SubscriptionRepository> repositoryProvider,
      Provider<PreferencesManager> prefsProvider) {
    this.repositoryProvider = repositoryProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public SubscriptionViewModel get() {
    // Both providers are queried again on every call, so whether separate view models share the
    // same repository or preferences object depends on how those providers are scoped.
    return newInstance(repositoryProvider.get(), prefsProvider.get());
  }

  public static SubscriptionViewModel_Factory create(
      Provider<SubscriptionRepository> repositoryProvider,
      Provider<PreferencesManager> prefsProvider) {
    return new SubscriptionViewModel_Factory(repositoryProvider, prefsProvider);
  }

  public static SubscriptionViewModel newInstance(SubscriptionRepository repository,
      PreferencesManager prefs) {
    return new SubscriptionViewModel(repository, prefs);
  }
}
