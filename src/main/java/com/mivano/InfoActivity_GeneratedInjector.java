/*
 * Declares a Hilt entry point, installed in the activity component, through which that component
 * injects the fields of an InfoActivity instance.
 */
package com.mivano;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = InfoActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface InfoActivity_GeneratedInjector {
  void injectInfoActivity(InfoActivity infoActivity);
}
