/*
 * Shared numeric error codes: a generic exception and a record marked as stale.
 */
package com.alvora.frontlinesync.util.json;

public class CustomErrorCode {
    public static Integer GENERIC_EXCEPTION = 100;

    public static Integer MARKED_AS_STALE = 200;
}
