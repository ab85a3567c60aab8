/*
 * Records a missed call as a Sugar ORM entry holding the caller's number, the call time and an
 * upload status that starts as pending. The Renderable accessors show it with no text and a
 * formatted number. isRetriable applies the same rule as the inbound text message: the call must
 * be older than one day and its upload status must be failed.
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

public class MissedCall extends SugarRecord<MissedCall> implements Renderable, ManuallyRetriable {

    @Expose
    private long callTimestamp;

    @Expose
    private String fromNumber;

    private String uploadStatus;

    public MissedCall() {
        uploadStatus = UploadStatus.PENDING;
    }

    public MissedCall(Date callDate, String fromNumber) {
        this(callDate.getTime(), fromNumber);
    }

    public MissedCall(long callTimestamp, String fromNumber) {
        this.callTimestamp = callTimestamp;
        this.fromNumber = fromNumber;
        uploadStatus = UploadStatus.PENDING;
    }

    public Date getCallDate() {
        return new Date(callTimestamp);
    }

    public void setCallDate(Date callDate) {
        // Only the millisecond value is kept, not the Date object.
        this.callTimestamp = callDate.getTime();
    }

    /**
     * Boxes the primitive timestamp into a Long. getUniqueId unboxes it again, so the id equals
     * the call time in milliseconds.
     */
    public Long getCallTimestamp() {
        return callTimestamp;
    }

    public void setCallTimestamp(Long callTimestamp) {
        // A null argument throws NullPointerException when it is unboxed into the primitive field.
        this.callTimestamp = callTimestamp;
    }

    @Override
    public String getText() {
        // A missed call carries no body, so null is returned; text renderers must handle that.
        return null;
    }

    @Override
    public String getNumber(Context context) {
        return PhoneNumberUtils.getInternationalPhoneNumber(context, fromNumber, true);
    }

    @Override
    public Date getDate() {
        return getCallDate();
    }

    public void setFromNumber(String fromNumber) {
        this.fromNumber = fromNumber;
    }

    @Override
    public String getStatus() {
        return uploadStatus;
    }

    @Override
    public long getUniqueId() {
        return getCallTimestamp();
    }

    public void setUploadStatus(String uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    @Override
    public String toString() {
        return "MissedCall{" +
                "callTimestamp=" + callTimestamp +
                ", fromNumber='" + fromNumber + '\'' +
                ", uploadStatus='" + uploadStatus + '\'' +
                '}';
    }

    @Override
    public boolean isRetriable() {
        // Cutoff is now minus one calendar day, e.g. a call at 09:00 two days ago falls before a
        // cutoff of 10:00 yesterday.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Date oneDayAgo = cal.getTime();
        // Both conditions must hold: older than the cutoff and upload status FAILED.
        return getDate().before(oneDayAgo) && getStatus().equals(UploadStatus.FAILED);
    }

    @Override
    public int getIconType() {
        return R.drawable.missedcalls;
    }
}
