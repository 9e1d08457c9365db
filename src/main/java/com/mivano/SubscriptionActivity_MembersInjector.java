/*
 * Injects a SubscriptionActivity's repository field: injectMembers pulls one
 * SubscriptionRepository from the held provider and passes it to the static setter.
 */
package com.mivano;

import com.mivano.data.SubscriptionRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SubscriptionActivity_MembersInjector implements MembersInjector<SubscriptionActivity> {
  private final Provider<SubscriptionRepository> repositoryProvider;

  public SubscriptionActivity_MembersInjector(
      Provider<SubscriptionRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<SubscriptionActivity> create(
      Provider<SubscriptionRepository> repositoryProvider) {
    return new SubscriptionActivity_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(SubscriptionActivity instance) {
    injectRepository(instance, repositoryProvider.get());
  }

  public static void injectRepository(SubscriptionActivity instance,
      SubscriptionRepository repository) {
    // This is a plain field write with no null check, so a null repository passed in is stored as
    // is; the field must be non-private.
    instance.repository = repository;
  }
}
