package ch.miretec.ilp.android.base;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ch.miretec.ilp.android.base";
  public static final String BUILD_TYPE = "release";
  // Field from build type: release
  public static final String APP_AUTH_REDIRECT_SCHEMA = "ch.miretec.ilp.android.application.${appName}:/oauth2redirect";
}
