/*
 * Gives the process one LifecycleOwner, moved to STARTED when the constant is created and never
 * advanced here, so observers bound to it stay active.
 */
package com.meltevia.wenote.widget;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public enum AppLifecycleOwner implements LifecycleOwner {
  INSTANCE;

  private final LifecycleRegistry registry;

  AppLifecycleOwner() {
    registry = new LifecycleRegistry(this);
    registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
  }

  @Override
  public Lifecycle getLifecycle(){
    return registry;
  }
}
