package com.alvora.frontlinesync.util.json;

/**
 * One message in JSON format
 */
public class JsonMessage {
	/**
	 * dispatchId is a primitive, so an unset value reads 0.
	 */
	public int dispatchId;
	public String to;
	public String message;
}
