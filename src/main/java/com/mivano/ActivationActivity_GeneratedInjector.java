package com.mivano;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn(ActivityComponent.class)
@OriginatingElement(
    topLevelClass = ActivationActivity.class
)
@GeneratedEntryPoint
public interface ActivationActivity_GeneratedInjector {
  /**
   * Called from the activity's inject(), which casts its component to this interface.
   */
  void injectActivationActivity(ActivationActivity activationActivity);
}
