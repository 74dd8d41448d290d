/*
 * Stand-in for the program's decoder of hidden configuration values. It
 * decodes nothing: the stored value is handed on as it is, so a value set
 * plainly in the configuration is used.
 */
package net.java.dalvinix.communicator.plugin.mixpanel;

public class SecurityUtils {
    public static String decrypt(String value, byte[] password, byte[] salt) {
        return value;
    }
}
