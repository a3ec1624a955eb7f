// Stand-in for the IMA SDK's ImaSdkFactory (an ads service not rebuilt here): only makes settings.
package com.google.ads.interactivemedia.v3.api;

public final class ImaSdkFactory {
  private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

  public static ImaSdkFactory getInstance() {
    return INSTANCE;
  }

  public ImaSdkSettings createImaSdkSettings() {
    return new ImaSdkSettings();
  }
}
