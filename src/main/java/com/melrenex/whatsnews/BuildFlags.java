/*
 * Build type enum plus one process-wide mutable flag, drilledDown.
 */
package com.melrenex.whatsnews;

public class BuildFlags {
    public enum BuildType {
        DEV_BUILD,
        RELEASE_BUILD,
    }

    public static boolean drilledDown = false;
}
