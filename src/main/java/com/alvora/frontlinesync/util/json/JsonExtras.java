package com.alvora.frontlinesync.util.json;

/**
 * Ad hoc data received in JSON format
 */
public class JsonExtras {
	/**
	 * Stays false unless the payload sets it to true.
	 */
	public boolean balanceRequested;
}
