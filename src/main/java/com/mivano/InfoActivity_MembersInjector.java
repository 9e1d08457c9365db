/*
 * Fills the repository field of an InfoActivity: each injectMembers call asks the held provider
 * for a SubscriptionRepository and assigns it straight to the field.
 */
package com.mivano;

import com.mivano.data.SubscriptionRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InfoActivity_MembersInjector implements MembersInjector<InfoActivity> {
  private final Provider<SubscriptionRepository> repositoryProvider;

  public InfoActivity_MembersInjector(Provider<SubscriptionRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<InfoActivity> create(
      Provider<SubscriptionRepository> repositoryProvider) {
    return new InfoActivity_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(InfoActivity instance) {
    // Each call makes a fresh get() call on the provider; whether that returns a shared or a new
    // repository depends on the provider's binding.
    injectRepository(instance, repositoryProvider.get());
  }

  public static void injectRepository(InfoActivity instance, SubscriptionRepository repository) {
    instance.repository = repository;
  }
}
