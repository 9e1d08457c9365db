/*
 * Hilt module that supplies three app-wide singletons: the API service, a preferences manager
 * built on the application context, and a repository that Hilt assembles from those two bindings.
 */
package com.mivano.di

import android.content.Context
import com.mivano.data.ApiClient
import com.mivano.data.ApiService
import com.mivano.data.SubscriptionRepository
import com.mivano.utils.PreferencesManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideApiService(): ApiService = ApiClient.apiService

    @Provides
    @Singleton
    fun providePreferencesManager(@ApplicationContext context: Context): PreferencesManager {
        return PreferencesManager(context)
    }

    @Provides
    @Singleton
    fun provideSubscriptionRepository(
        api: ApiService,
        prefs: PreferencesManager,
    ): SubscriptionRepository {
        // Both arguments come from the providers above, so the repository reuses the same
        // singleton service and preferences manager.
        return SubscriptionRepository(api, prefs)
    }
}
