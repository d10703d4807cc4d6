package de.mireria.iptvplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "de.nordwerk.iptvplayer.solo";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "mobileSolo";
  public static final int VERSION_CODE = 152;
  public static final String VERSION_NAME = "3.71.21-solo";
  public static final String FLAVOR_backend = "solo";
  public static final String DEVICE_SLOT = "mobile";
  public static final String FLAVOR_device = "mobile";
}
