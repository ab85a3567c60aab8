package com.alvora.frontlinesync.util.json;

/**
 * One outbound payment in JSON format
 */
public class JsonPayment {
	public String recipient;
	public long amount;
	public long paymentId;
	
	@Override
	public String toString() {
		// String concatenation prints "null" for a missing recipient instead of throwing.
		return "[" + "to: " + recipient + " amount: " + amount + " id: " + paymentId + "]"; 
	}
}
