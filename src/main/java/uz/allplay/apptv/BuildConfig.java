package uz.allplay.apptv;

/** Build constants (what the Android Gradle plugin would generate). */
public final class BuildConfig {
    public static final String FLAVOR = "standard";
}
