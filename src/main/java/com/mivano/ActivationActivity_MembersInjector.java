package com.mivano;

import com.mivano.data.SubscriptionRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ActivationActivity_MembersInjector implements MembersInjector<ActivationActivity> {
  private final Provider<SubscriptionRepository> repositoryProvider;

  public ActivationActivity_MembersInjector(Provider<SubscriptionRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public void injectMembers(ActivationActivity instance) {
    // Pulls from the provider on every call; the binding's scope decides whether instances are
    // shared.
    injectRepository(instance, repositoryProvider.get());
  }

  public static MembersInjector<ActivationActivity> create(
      Provider<SubscriptionRepository> repositoryProvider) {
    return new ActivationActivity_MembersInjector(repositoryProvider);
  }

  /**
   * Assigns the field directly, so the repository field must stay non-private.
   */
  public static void injectRepository(ActivationActivity instance,
      SubscriptionRepository repository) {
    instance.repository = repository;
  }
}
