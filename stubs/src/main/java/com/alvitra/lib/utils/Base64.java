package com.alvitra.lib.utils;

/** Stand-in for the AlviTra fabric's Base64 helper, over the JDK's. */
public final class Base64 {
    private Base64() {
    }

    public static byte[] decode(String encoded) {
        return java.util.Base64.getMimeDecoder().decode(encoded);
    }
}
