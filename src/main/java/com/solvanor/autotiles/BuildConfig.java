package com.solvanor.autotiles;

public final class BuildConfig {
  public final static Boolean FULL_VERSION = false;
}
