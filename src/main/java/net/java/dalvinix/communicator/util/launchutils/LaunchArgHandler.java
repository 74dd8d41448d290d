/*
 * Hands out one shared instance whose getPackageName reads the system property on every call. A
 * value set after startup, as the tests set it, is therefore seen, and the result is null when the
 * property is unset.
 */
package net.java.dalvinix.communicator.util.launchutils;

/**
 * What the program was launched with.
 */
public class LaunchArgHandler {
    /**
     * The system property that holds the package name, beside
     * <tt>sip-communicator.version</tt>.
     */
    public static final String PROPERTY_PACKAGE_NAME = "sip-communicator.packagename";

    private static final LaunchArgHandler sInstance = new LaunchArgHandler();

    public static LaunchArgHandler getInstance() {
        return sInstance;
    }

    /**
     * @return the package name the program was launched with
     */
    public String getPackageName() {
        return System.getProperty(PROPERTY_PACKAGE_NAME);
    }
}
