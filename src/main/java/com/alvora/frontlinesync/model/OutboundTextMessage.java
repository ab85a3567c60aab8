/*
 * Tracks an outgoing SMS as a Sugar ORM record, from creation through status updates and send
 * attempts. Both constructors start it queued. The full constructor also zeroes the attempt count,
 * clears the sync flag and records the dispatch id. updateOutboundTextMessage changes the status
 * and stamps the update time together. The Renderable methods show the formatted destination, the
 * body and the creation time.
 */
package com.alvora.frontlinesync.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.face.Renderable;
import com.alvora.frontlinesync.util.DeliveryStatus;
import com.alvora.frontlinesync.util.PhoneNumberUtils;

import java.util.Date;

public class OutboundTextMessage extends SugarRecord<OutboundTextMessage> implements Renderable {
    /**
     * Has no initializer, so the no-argument constructor sets QUEUED explicitly; otherwise it
     * would start at 0.
     */
    @Expose
    private int deliveryStatus;

    @Expose
    private int dispatchId;

    /**
     * Boxed so it can be null, which it stays until setErrorCode is called.
     */
    @Expose
    private Integer errorCode;

    private String destinationNumber;
    private String text;
    /**
     * Null until setUri is called.
     */
    private String uri;
    private long smsCreationTimestamp;
    /**
     * Written only through setLastStatusUpdateTimestamp, so it stays 0 until the first update.
     */
    private long lastStatusUpdateTimestamp;
    private int attemptCount;

    // whether the delivery status of this text message has been synced with core
    private boolean statusInSyncWithCore = false;

    public OutboundTextMessage() {
        deliveryStatus = DeliveryStatus.QUEUED;
    }

    public OutboundTextMessage(Date smsCreationDate, String destinationNumber, String text, int dispatchId) {
        this(smsCreationDate.getTime(), destinationNumber, text, dispatchId);
    }

    public OutboundTextMessage(long smsCreationTimestamp, String destinationNumber, String text, int dispatchId) {
        this.smsCreationTimestamp = smsCreationTimestamp;
        this.destinationNumber = destinationNumber;
        this.text = text;
        this.deliveryStatus = DeliveryStatus.QUEUED;
        this.attemptCount = 0;
        this.statusInSyncWithCore = false;
        this.dispatchId = dispatchId;
    }

    public String getDestinationNumber() {
        return destinationNumber;
    }

    @Override
    public String getText() {
        return text;
    }

    /**
     * Returns the int status as text, the same value getStatus returns, e.g. 1 becomes "1".
     */
    public String getDeliveryStatus() {
        return deliveryStatus + "";
    }

    public String getUri() {
        return uri;
    }

    /**
     * Stamps the current time before replacing the status, so every status change made here also
     * moves the update timestamp.
     */
    public void updateOutboundTextMessage(int deliveryStatus) {
        setLastStatusUpdateTimestamp(new Date());
        this.deliveryStatus = deliveryStatus;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setLastStatusUpdateTimestamp(Date lastStatusUpdateTimestamp) {
        // Stores only the milliseconds; a null Date throws NullPointerException.
        this.lastStatusUpdateTimestamp = lastStatusUpdateTimestamp.getTime();
    }

    @Override
    public String getNumber(Context context) {
        return PhoneNumberUtils.getInternationalPhoneNumber(context, this.destinationNumber, true);
    }

    @Override
    public Date getDate() {
        return getCreatedDate();
    }

    public Date getCreatedDate() {
        return new Date(smsCreationTimestamp);
    }

    @Override
    public String getStatus() {
        return deliveryStatus + "";
    }

    @Override
    public long getUniqueId() {
        // The creation time in milliseconds doubles as the id.
        return smsCreationTimestamp;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    public boolean isStatusInSyncWithCore() {
        return statusInSyncWithCore;
    }

    public void setStatusInSyncWithCore(boolean statusInSyncWithCore) {
        this.statusInSyncWithCore = statusInSyncWithCore;
    }

    public int getDispatchId() {
        return dispatchId;
    }

    public void setDispatchId(int dispatchId) {
        this.dispatchId = dispatchId;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public int getIconType() {
        return R.drawable.sendsms;
    }
}
