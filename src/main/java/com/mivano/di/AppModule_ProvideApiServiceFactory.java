/*
 * Supplies the ApiService through a stateless factory whose single instance is shared; each get
 * call asks the AppModule singleton for the service and rejects a null result.
 */
package com.mivano.di;

import com.mivano.data.ApiService;

import dagger.internal.Factory;

import dagger.internal.Preconditions;

public final class AppModule_ProvideApiServiceFactory implements Factory<ApiService> {
  @Override
  public ApiService get() {
    return provideApiService();
  }

  public static AppModule_ProvideApiServiceFactory create() {
    return InstanceHolder.getInstance();
  }

  public static ApiService provideApiService() {
    ApiService service = AppModule.INSTANCE.provideApiService();
    Preconditions.checkNotNullFromProvides(service);
    return service;
  }

  /**
   * This holder class is loaded on the first getInstance call, so the shared factory is created
   * lazily and only once.
   */
  public static final class InstanceHolder {
    private static final AppModule_ProvideApiServiceFactory INSTANCE = new AppModule_ProvideApiServiceFactory();

    private InstanceHolder() {}

    public static AppModule_ProvideApiServiceFactory getInstance() {
      return INSTANCE;
    }
  }
}
