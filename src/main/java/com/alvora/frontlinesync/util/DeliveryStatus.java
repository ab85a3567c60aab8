/*
 * Integer codes for message and payment states. The values are not consecutive, so code should
 * compare against the constants rather than order them.
 */
package com.alvora.frontlinesync.util;

public class DeliveryStatus {
    public static final int FAILED = 5;
    public static final int IN_PROGRESS = 4;
    public static final int SENT = 2;
    public static final int QUEUED = 99;
    public static final int ATTEMPTING =  90;
}
