/*
 * Prints to standard output only while the static debug flag is set.
 */
package com.sample.server;

class DebugLogger {
    static boolean _debug = false;
    public static void println(Object o) {
        if (_debug)
            System.out.println(o);
    }

    public static void println() {
        if (_debug)
            System.out.println();
    }
}
