/*
 * Plain public-field holder for received settings: sync toggles, check interval, payment settings
 * and the missed-call flag.
 */
package com.alvora.frontlinesync.util.json;

/**
 * Selected configuration settings in JSON format
 */
public class JsonConfig {
	public boolean termsOfServiceAccepted;
	
	public boolean receiveEnabled;
    public boolean sendEnabled;
	public int checkInterval;

	public boolean enableMpesaPayments;
	public String mpesaPIN;

	public boolean missedCallEnabled;
}
