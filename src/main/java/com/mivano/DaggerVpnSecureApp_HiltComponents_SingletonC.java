/*
 * Builds the app's nested dependency components: one application-wide singleton component, then
 * activity-retained, activity, fragment, view, view-model and service components beneath it. Each
 * child builder receives every ancestor it needs, so deeper components reach the singleton
 * providers by following those references rather than copying bindings. The singleton component
 * creates the API service, preferences manager and subscription repository once each and reuses
 * them. Activities receive them through member-injection methods, and view models through
 * providers keyed by class name. Building runs top-down: the application builds the root, and the
 * root hands out builders for the layers below.
 */
package com.mivano;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.mivano.data.ApiService;
import com.mivano.data.SubscriptionRepository;
import com.mivano.di.AppModule_ProvideApiServiceFactory;
import com.mivano.di.AppModule_ProvidePreferencesManagerFactory;
import com.mivano.di.AppModule_ProvideSubscriptionRepositoryFactory;
import com.mivano.ui.MainViewModel;
import com.mivano.ui.MainViewModel_Factory;
import com.mivano.ui.MainViewModel_HiltModules_KeyModule_ProvideFactory;
import com.mivano.ui.SubscriptionViewModel;
import com.mivano.ui.SubscriptionViewModel_Factory;
import com.mivano.ui.SubscriptionViewModel_HiltModules_KeyModule_ProvideFactory;
import com.mivano.utils.PreferencesManager;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;
import dagger.internal.SetBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

/**
 * The component tree declared by VpnSecureApp_HiltComponents, in the form Dagger generates for it
 * (Hilt_VpnSecureApp builds it). Singletons are held in DoubleCheck providers of SingletonCImpl;
 * each activity component injects its activity's fields from them, and the view-model component
 * hands MainViewModel and SubscriptionViewModel to Hilt's view-model factory under their keys.
 */
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DaggerVpnSecureApp_HiltComponents_SingletonC {
  // The constructor is private, so builder() is the only way in.
  private DaggerVpnSecureApp_HiltComponents_SingletonC() {
  }

  public static Builder builder() {
    // Returns a fresh builder on every call; nothing is cached here.
    return new Builder();
  }

  public static final class Builder {
    /**
     * The only input the singleton component needs; it supplies the application context that the
     * preferences manager provider receives.
     */
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      // checkNotNull throws at once, so a null module is rejected when it is set rather than at
      // build time.
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    public VpnSecureApp_HiltComponents.SingletonC build() {
      // Throws an IllegalStateException if applicationContextModule(...) was never called, so that
      // setter must come before build().
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      // Each build() creates a separate SingletonCImpl with its own cached singletons, so two
      // builds would mean two preferences managers and two repositories.
      return new SingletonCImpl(applicationContextModule);
    }
  }

  private static final class ActivityRetainedCBuilder implements VpnSecureApp_HiltComponents.ActivityRetainedC.Builder {
    /**
     * Kept so the retained component and every descendant can reach the singleton providers.
     */
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public VpnSecureApp_HiltComponents.ActivityRetainedC build() {
      // Fails with IllegalStateException when savedStateHandleHolder(...) was skipped.
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  // Creates the per-activity component, which needs the activity itself and carries both ancestor
  // components.
  private static final class ActivityCBuilder implements VpnSecureApp_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public VpnSecureApp_HiltComponents.ActivityC build() {
      // An activity is required; a builder used without activity(...) fails here.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  // The fragment builder carries all three ancestors so the fragment component can pass them on to
  // views beneath it.
  private static final class FragmentCBuilder implements VpnSecureApp_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public VpnSecureApp_HiltComponents.FragmentC build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  // For views created under a fragment; it needs the view and carries the four components above
  // it.
  private static final class ViewWithFragmentCBuilder implements VpnSecureApp_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public VpnSecureApp_HiltComponents.ViewWithFragmentC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  // For views attached directly under an activity, without a fragment between them.
  private static final class ViewCBuilder implements VpnSecureApp_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public VpnSecureApp_HiltComponents.ViewC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  // Collects the two inputs a view-model component requires; both setters must run before build().
  private static final class ViewModelCBuilder implements VpnSecureApp_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public VpnSecureApp_HiltComponents.ViewModelC build() {
      // Both checks run in this order, so a missing handle is reported before a missing lifecycle.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  // A service component hangs directly off the singleton component, with no activity layers in
  // between.
  private static final class ServiceCBuilder implements VpnSecureApp_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public VpnSecureApp_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  // Holds its ancestors and defines no bindings of its own, so anything it serves comes from the
  // chain above it.
  private static final class ViewWithFragmentCImpl extends VpnSecureApp_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }
  }

  private static final class FragmentCImpl extends VpnSecureApp_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    private FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    /**
     * Delegates to the activity component, so a fragment's view models come from the same key set
     * and view-model builder as its activity's.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      // Passes itself as the fragment parent of views attached under this fragment.
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  private static final class ViewCImpl extends VpnSecureApp_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    private ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }
  }

  // Per-activity component: it injects the four activity types and creates builders for fragments,
  // views and view models.
  private static final class ActivityCImpl extends VpnSecureApp_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public void injectActivationActivity(ActivationActivity activationActivity) {
      // The public method forwards to a private helper that returns the instance; that return
      // value is dropped here.
      injectActivationActivity2(activationActivity);
    }

    @Override
    public void injectInfoActivity(InfoActivity infoActivity) {
      injectInfoActivity2(infoActivity);
    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      injectMainActivity2(mainActivity);
    }

    @Override
    public void injectSubscriptionActivity(SubscriptionActivity subscriptionActivity) {
      injectSubscriptionActivity2(subscriptionActivity);
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Every call builds a new factory around a new ViewModelCBuilder, with the key set taken
      // from getViewModelKeys().
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    @Override
    public Set<String> getViewModelKeys() {
      // Builds a new two-element set on every call, from the keys of MainViewModel and
      // SubscriptionViewModel.
      return SetBuilder.<String>newSetBuilder(2).add(MainViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(SubscriptionViewModel_HiltModules_KeyModule_ProvideFactory.provide()).build();
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      // A new view-model builder per call, parented to the singleton and the retained component.
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    private ActivationActivity injectActivationActivity2(ActivationActivity instance) {
      // The repository comes from the singleton's DoubleCheck provider, so every activity receives
      // the same instance.
      ActivationActivity_MembersInjector.injectRepository(instance, singletonCImpl.provideSubscriptionRepositoryProvider.get());
      return instance;
    }

    private InfoActivity injectInfoActivity2(InfoActivity instance) {
      InfoActivity_MembersInjector.injectRepository(instance, singletonCImpl.provideSubscriptionRepositoryProvider.get());
      return instance;
    }

    private MainActivity injectMainActivity2(MainActivity instance) {
      // MainActivity is the only activity here that also receives the preferences manager; both
      // values are the shared singletons.
      MainActivity_MembersInjector.injectPrefs(instance, singletonCImpl.providePreferencesManagerProvider.get());
      MainActivity_MembersInjector.injectRepository(instance, singletonCImpl.provideSubscriptionRepositoryProvider.get());
      return instance;
    }

    private SubscriptionActivity injectSubscriptionActivity2(SubscriptionActivity instance) {
      SubscriptionActivity_MembersInjector.injectRepository(instance, singletonCImpl.provideSubscriptionRepositoryProvider.get());
      return instance;
    }
  }

  // One instance per view-model component; it holds providers for the two view models this app
  // declares.
  private static final class ViewModelCImpl extends VpnSecureApp_HiltComponents.ViewModelC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    private Provider<MainViewModel> mainViewModelProvider;

    private Provider<SubscriptionViewModel> subscriptionViewModelProvider;

    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;

      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      // These providers are not wrapped in DoubleCheck, so each get() constructs a new view model;
      // keeping one per owner is left to the view-model store. Both view models read the same
      // singleton repository and preferences manager.
      this.mainViewModelProvider = MainViewModel_Factory.create(singletonCImpl.provideSubscriptionRepositoryProvider, singletonCImpl.providePreferencesManagerProvider);
      this.subscriptionViewModelProvider = SubscriptionViewModel_Factory.create(singletonCImpl.provideSubscriptionRepositoryProvider, singletonCImpl.providePreferencesManagerProvider);
    }

    @Override
    public Map<String, Provider<ViewModel>> getHiltViewModelMap() {
      // Keys are fully qualified class names; the raw casts let the typed providers sit in a map
      // of Provider<ViewModel>.
      return MapBuilder.<String, Provider<ViewModel>>newMapBuilder(2).put("com.mivano.ui.MainViewModel", ((Provider) mainViewModelProvider)).put("com.mivano.ui.SubscriptionViewModel", ((Provider) subscriptionViewModelProvider)).build();
    }

    @Override
    public Map<String, Object> getHiltViewModelAssistedMap() {
      // No view model here takes assisted arguments, so this map is always empty.
      return Collections.<String, Object>emptyMap();
    }
  }

  // Parent of the per-activity components; it holds the retained lifecycle and hands each activity
  // a builder parented to itself.
  private static final class ActivityRetainedCImpl extends VpnSecureApp_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // DoubleCheck makes the retained lifecycle a single instance for this component.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.create());
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Every activity component built from here shares this retained component as its parent.
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }
  }

  private static final class ServiceCImpl extends VpnSecureApp_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;
    }
  }

  // Root component: it owns the three application-wide providers that every child component reads.
  private static final class SingletonCImpl extends VpnSecureApp_HiltComponents.SingletonC {
    private final ApplicationContextModule applicationContextModule;

    private final SingletonCImpl singletonCImpl = this;

    private Provider<ApiService> provideApiServiceProvider;

    private Provider<PreferencesManager> providePreferencesManagerProvider;

    private Provider<SubscriptionRepository> provideSubscriptionRepositoryProvider;

    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // Order matters: the repository provider on the last line takes the two providers assigned
      // before it, and assigning it first would hand it null references.
      this.provideApiServiceProvider = DoubleCheck.provider(AppModule_ProvideApiServiceFactory.create());
      // The preferences manager receives the application context, obtained from the module passed
      // to the builder.
      this.providePreferencesManagerProvider = DoubleCheck.provider(AppModule_ProvidePreferencesManagerFactory.create(ApplicationContextModule_ProvideContextFactory.create(applicationContextModuleParam)));
      // DoubleCheck caches the first repository built, so every later get() returns that same
      // object.
      this.provideSubscriptionRepositoryProvider = DoubleCheck.provider(AppModule_ProvideSubscriptionRepositoryFactory.create(provideApiServiceProvider, providePreferencesManagerProvider));
    }

    @Override
    public void injectVpnSecureApp(VpnSecureApp vpnSecureApp) {
      // VpnSecureApp declares no injected members, so there is nothing to set.
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      // Returns an empty set, so no module contributes a value to this flag.
      return Collections.<Boolean>emptySet();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // A new retained-component builder on each call, all parented to this singleton component.
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder(singletonCImpl);
    }
  }
}
