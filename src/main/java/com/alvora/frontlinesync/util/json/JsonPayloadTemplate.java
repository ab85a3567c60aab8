package com.alvora.frontlinesync.util.json;

import java.util.List;

/**
 * Payload in JSON format holding messages, outbound payments, configuration and extras
 */
public class JsonPayloadTemplate {
    /**
     * List and object fields stay null, not empty, when left unset.
     */
    public List<JsonMessage> messages;
    public List<JsonPayment> outboundPayments;
    public JsonConfig config;
    public JsonExtras extras; // ad hoc info (see class JsonExtras)
}
