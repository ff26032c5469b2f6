package com.dalrito.elevator_system;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
