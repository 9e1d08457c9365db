/*
 * Builds a SubscriptionRepository by handing an ApiService and a PreferencesManager, each taken
 * from its own provider, to AppModule. The providers are stored at construction and read only when
 * get is called, so the dependencies are resolved on each request.
 */
package com.mivano.di;

import com.mivano.data.ApiService;
import com.mivano.data.SubscriptionRepository;
import com.mivano.utils.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class AppModule_ProvideSubscriptionRepositoryFactory implements
    Factory<SubscriptionRepository> {
  private final Provider<ApiService> apiProvider;

  private final Provider<PreferencesManager> prefsProvider;

  public AppModule_ProvideSubscriptionRepositoryFactory(Provider<ApiService> apiProvider,
      Provider<PreferencesManager> prefsProvider) {
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public SubscriptionRepository get() {
    // Both providers are asked on every call; this factory keeps no instance of the repository.
    return provideSubscriptionRepository(apiProvider.get(), prefsProvider.get());
  }

  public static AppModule_ProvideSubscriptionRepositoryFactory create(
      Provider<ApiService> apiProvider, Provider<PreferencesManager> prefsProvider) {
    return new AppModule_ProvideSubscriptionRepositoryFactory(apiProvider, prefsProvider);
  }

  public static SubscriptionRepository provideSubscriptionRepository(ApiService api,
      PreferencesManager prefs) {
    SubscriptionRepository repository = AppModule.INSTANCE.provideSubscriptionRepository(api, prefs);
    // A null from the module fails here with a NullPointerException instead of reaching callers.
    Preconditions.checkNotNullFromProvides(repository);
    return repository;
  }
}
