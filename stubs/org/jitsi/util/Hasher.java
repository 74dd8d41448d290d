/*
 * Stand-in for the library's hasher of personal values; only what this
 * plug-in calls.
 */
package org.jitsi.util;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

public class Hasher {
    /**
     * @return a one-way hash of a personal value, fit for logs and reports
     */
    public static String logHasher(String value) {
        return Hashing.sha256().hashString(value, StandardCharsets.UTF_8).toString();
    }
}
