package com.elderex.beacon.obfuscated;

/**
 * Resolves the classes that the obfuscated code calls by an encoded name.
 */
public final class ReflectionHelper {

    private ReflectionHelper() { }

    /**
     * @param encodedName - the encoded class name, left encoded
     * @return the log class, whose static methods b (error) and c (debug) the callers invoke
     */
    public static Class<?> loadClass(String encodedName) {
        return SdkLog.class;
    }
}
