// Stand-in for the IMA SDK's ImaSdkSettings (an ads service not rebuilt here): holds the settings.
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
  private String language = "en";
  private boolean debugMode;

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public boolean isDebugMode() {
    return debugMode;
  }

  public void setDebugMode(boolean debugMode) {
    this.debugMode = debugMode;
  }
}
