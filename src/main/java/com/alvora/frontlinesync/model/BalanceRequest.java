/*
 * Persists a balance request as a Sugar ORM record and exposes it through the Renderable
 * accessors. The creation time is stamped when the object is built and serves as both its display
 * date and its unique id. The delivery status starts as queued and changes only through its
 * setter.
 */
package com.alvora.frontlinesync.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.face.Renderable;
import com.alvora.frontlinesync.util.DeliveryStatus;

import java.util.Date;

public class BalanceRequest extends SugarRecord<BalanceRequest> implements Renderable {

    @Expose
    private int deliveryStatus = DeliveryStatus.QUEUED;

    private long requestCreationTimestamp;
    /**
     * Stays 0 until setStkSubmissionTime is called.
     */
    private long stkSubmissionTime;

    public BalanceRequest() {
        // Current wall-clock time in milliseconds since the epoch.
        this.requestCreationTimestamp = new Date().getTime();
    }

    public int getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(int deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public long getRequestCreationTimestamp() {
        return requestCreationTimestamp;
    }

    public void setRequestCreationTimestamp(long requestCreationTimestamp) {
        this.requestCreationTimestamp = requestCreationTimestamp;
    }

    public long getStkSubmissionTime() {
        return stkSubmissionTime;
    }

    public void setStkSubmissionTime(long stkSubmissionTime) {
        this.stkSubmissionTime = stkSubmissionTime;
    }

    @Override
    public Date getDate() {
        return getBalanceRequestCreationDate();
    }

    @Override
    public String getStatus() {
        // The int status is returned as decimal text, e.g. 3 becomes "3".
        return deliveryStatus + "";
    }

    @Override
    public long getUniqueId() {
        return requestCreationTimestamp;
    }

    @Override
    public String getText() {
        return "balance request";
    }

    @Override
    public String getNumber(Context context) {
        // No counterparty number applies, so an empty string is returned rather than null.
        return "";
    }

    public Date getBalanceRequestCreationDate() {
        return new Date(requestCreationTimestamp);
    }

    @Override
    public int getIconType() {
        return R.drawable.sendpayment;
    }
}
