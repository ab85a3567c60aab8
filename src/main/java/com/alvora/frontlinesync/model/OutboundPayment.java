/*
 * Persists a payment to a recipient as a Sugar ORM record, holding the amount, a payment id, a
 * delivery status that starts at queued, and timestamps for creation and stk submission. The Date
 * and no-time constructors chain into the four-argument one, with the creation time defaulting to
 * now. The Renderable methods show the formatted recipient, use the creation time as both date and
 * id, and render the amount as text.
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

public class OutboundPayment extends SugarRecord<OutboundPayment> implements Renderable {

    @Expose
    private String recipient;

    @Expose
    private long paymentId;

    @Expose
    private long amount;

    @Expose
    private int deliveryStatus = DeliveryStatus.QUEUED;

    private long paymentCreationTimestamp;
    /**
     * Stays 0 until setStkSubmissionTime is called.
     */
    private long stkSubmissionTime;

    // whether the delivery status of this payment has been synced with core
    private boolean statusInSyncWithCore = false;

    /**
     * Leaves every field at its default, so the creation timestamp is 0, getDate returns the
     * epoch, and recipient is null.
     */
    public OutboundPayment() {}

    public OutboundPayment(String recipient, long paymentId, long amount, long paymentCreationTimestamp) {
        this.recipient = recipient;
        this.paymentId = paymentId;
        this.amount = amount;
        this.paymentCreationTimestamp = paymentCreationTimestamp;
    }

    public OutboundPayment(String recipient, long paymentId, long amount, Date paymentCreationTime) {
        // Keeps only the millisecond value of the given Date.
        this(recipient, paymentId, amount, paymentCreationTime.getTime());
    }

    public OutboundPayment(String recipient, long paymentId, long amount) {
        // Stamps the current time in milliseconds as the creation timestamp.
        this(recipient, paymentId, amount, new Date().getTime());
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public long getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(long paymentId) {
        this.paymentId = paymentId;
    }

    public int getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(int deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public long getPaymentCreationTimestamp() {
        return paymentCreationTimestamp;
    }

    public void setPaymentCreationTimestamp(long paymentCreationTimestamp) {
        this.paymentCreationTimestamp = paymentCreationTimestamp;
    }

    public long getStkSubmissionTime() {
        return stkSubmissionTime;
    }

    public void setStkSubmissionTime(long stkSubmissionTime) {
        this.stkSubmissionTime = stkSubmissionTime;
    }

    public boolean isStatusInSyncWithCore() {
        return statusInSyncWithCore;
    }

    public void setStatusInSyncWithCore(boolean statusInSyncWithCore) {
        this.statusInSyncWithCore = statusInSyncWithCore;
    }

    @Override
    public String getNumber(Context context) {
        return PhoneNumberUtils.getInternationalPhoneNumber(context, this.recipient, true);
    }

    @Override
    public Date getDate() {
        return getPaymentCreationDate();
    }

    @Override
    public String getStatus() {
        // Status is reported as decimal text, e.g. 2 becomes "2".
        return deliveryStatus + "";
    }

    @Override
    public long getUniqueId() {
        return paymentCreationTimestamp;
    }

    @Override
    public String getText() {
        // The amount is shown as plain digits without currency or decimal formatting, e.g. 1500
        // becomes "1500".
        return amount + "";
    }

    public Date getPaymentCreationDate() {
        return new Date(paymentCreationTimestamp);
    }

    @Override
    public int getIconType() {
        return R.drawable.sendpayment;
    }
}
