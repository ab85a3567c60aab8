/*
 * Returns the given value, or the default when that value is null.
 */
package com.alvora.frontlinesync.util;

public class NullSafeUtils {
    public static <T>  T getNullSafeValue (T expectedObject, T defaultObject) {
        return (expectedObject == null) ? defaultObject : expectedObject;
    }
}
