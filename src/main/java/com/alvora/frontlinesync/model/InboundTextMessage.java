/*
 * Stores a received SMS as a Sugar ORM record with its sender, body and receive time, plus an
 * upload status that begins as pending. The Renderable methods present it, formatting the sender
 * through PhoneNumberUtils. isRetriable combines the receive time with the status to decide
 * whether a manual retry is offered.
 */
package com.alvora.frontlinesync.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.face.ManuallyRetriable;
import com.alvora.frontlinesync.face.Renderable;
import com.alvora.frontlinesync.util.PhoneNumberUtils;
import com.alvora.frontlinesync.util.UploadStatus;

import java.util.Calendar;
import java.util.Date;

public class InboundTextMessage extends SugarRecord<InboundTextMessage> implements Renderable, ManuallyRetriable {

    @Expose
    private long smsTimestamp;

    @Expose
    private String fromNumber;

    @Expose
    private String text;

    private String uploadStatus;

    public InboundTextMessage() {
        uploadStatus = UploadStatus.PENDING;
    }

    public InboundTextMessage(Date smsDate, String fromNumber, String text) {
        // Keeps only the millisecond value of the Date.
        this(smsDate.getTime(), fromNumber, text);
    }

    public InboundTextMessage(long smsTimestamp, String fromNumber, String text) {
        this.smsTimestamp = smsTimestamp;
        this.fromNumber = fromNumber;
        this.text = text;
        uploadStatus = UploadStatus.PENDING;
    }

    @Override
    public String getText() {
        return text;
    }

    public Date getReceivedDate() {
        return new Date(smsTimestamp);
    }

    public void setUploadStatus(String uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    @Override
    public String getNumber(Context context) {
        return PhoneNumberUtils.getInternationalPhoneNumber(context, fromNumber, true);
    }

    @Override
    public Date getDate() {
        return new Date(smsTimestamp);
    }

    @Override
    public String getStatus() {
        return uploadStatus;
    }

    @Override
    public long getUniqueId() {
        // The receive time in milliseconds doubles as the id.
        return smsTimestamp;
    }

    @Override
    public String toString() {
        return "InboundTextMessage{" +
                "smsTimestamp=" + smsTimestamp +
                ", fromNumber='" + fromNumber + '\'' +
                ", text='" + text + '\'' +
                ", uploadStatus='" + uploadStatus + '\'' +
                '}';
    }

    @Override
    public boolean isRetriable() {
        // Builds the cutoff by subtracting one calendar day from now in the default time zone,
        // e.g. at 10:00 today the cutoff is 10:00 yesterday.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Date oneDayAgo = cal.getTime();
        // True only when the message is older than that cutoff and its upload status equals
        // FAILED. A failed message received an hour ago is not retriable, and neither is a pending
        // one from last week.
        return getDate().before(oneDayAgo) && getStatus().equals(UploadStatus.FAILED);
    }

    @Override
    public int getIconType() {
        return R.drawable.uploadsms;
    }
}
