// Stands in for the installer runtime (no registry serves it): Base64 handed on to java.util.Base64.
package com.install4j.runtime.util;

public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /** Decodes text that may be broken into lines, as it is inside XML files. */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
