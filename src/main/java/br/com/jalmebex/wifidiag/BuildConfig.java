package br.com.jalmebex.wifidiag;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.jalmebex.wifidiag";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 23034389;
  public static final String VERSION_NAME = "20260924112629";
}
