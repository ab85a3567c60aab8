package com.alvora.frontlinesync.util;

/**
 *
 * Class which defines different upload status values for sms and missed calls that get synced
 *
 */
public class UploadStatus {
    /**
     * These values are saved on message rows, so changing one leaves existing rows with the old
     * string.
     */
    public static final String PENDING = "pending";
    public static final String FAILED = "failed";
    public static final String SUCCESS = "success";
    public static final String IN_PROGRESS = "in.progress";
}
