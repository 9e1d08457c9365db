/*
 * Fills two fields of a MainActivity from held providers: injectMembers fetches a
 * PreferencesManager and a SubscriptionRepository and assigns each directly. The static inject
 * methods can also be called alone to set a single field.
 */
package com.mivano;

import com.mivano.data.SubscriptionRepository;
import com.mivano.utils.PreferencesManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<PreferencesManager> prefsProvider;

  private final Provider<SubscriptionRepository> repositoryProvider;

  public MainActivity_MembersInjector(Provider<PreferencesManager> prefsProvider,
      Provider<SubscriptionRepository> repositoryProvider) {
    this.prefsProvider = prefsProvider;
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<PreferencesManager> prefsProvider,
      Provider<SubscriptionRepository> repositoryProvider) {
    return new MainActivity_MembersInjector(prefsProvider, repositoryProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Preferences are set before the repository, and each provider is queried once per
    // injectMembers call.
    injectPrefs(instance, prefsProvider.get());
    injectRepository(instance, repositoryProvider.get());
  }

  public static void injectPrefs(MainActivity instance, PreferencesManager prefs) {
    // This is a direct field write, so the field must be visible from this package.
    instance.prefs = prefs;
  }

  public static void injectRepository(MainActivity instance, SubscriptionRepository repository) {
    instance.repository = repository;
  }
}
