/*
 * Loads the native library dave_dlopen_hack and exposes its dlopentest method.
 */
package com.gartavio.sorcery;

public class DaveDlopenHack {
    static {
        System.loadLibrary("dave_dlopen_hack");
    }
    public static native String dlopentest(String filename);
}
