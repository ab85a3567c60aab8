/*
 * Adds two payment-only status codes to DeliveryStatus and checks whether a payment may move from
 * one status to another.
 */
package com.alvora.frontlinesync.util;

import java.util.ArrayList;
import java.util.List;

public class PaymentDeliveryStatus extends DeliveryStatus {
    public static final int SENT_TO_NETWORK = 47;
    public static final int SUBMITTED_TO_STK = 46;

    /**
     * A fresh list of allowed next states is built for the current state, and the result is
     * whether newStatus is in it. Example: QUEUED to ATTEMPTING is true, while QUEUED to
     * SENT_TO_NETWORK is false. A status moving to itself is never allowed.
     */
    public static boolean isValidTransition(int currentStatus, int newStatus) {
        List<Integer> validStates = new ArrayList<>();

        if (currentStatus == QUEUED) {
            validStates.add(ATTEMPTING);
        }

        if (currentStatus == ATTEMPTING) {
            // A busy STK hands the payment back to the queue.
            validStates.add(QUEUED);
            validStates.add(SUBMITTED_TO_STK);
            validStates.add(SENT_TO_NETWORK);
            validStates.add(FAILED);
        }

        // Once submitted to STK, a payment can only go on to the network or fail. SENT_TO_NETWORK,
        // SENT and FAILED have no listed next states, so every change away from them returns
        // false.
        if (currentStatus == SUBMITTED_TO_STK) {
            validStates.add(SENT_TO_NETWORK);
            validStates.add(FAILED);
        }

        return validStates.contains(newStatus);
    }
}
