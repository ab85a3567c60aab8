package com.alvora.frontlinesync.util.json;

/**
 * One element of the user connections returned in JSON format
 */
public class JsonConnection {
    /**
     * Left unset, id reads 0 and isNew reads false.
     */
    public int id;
    public boolean isNew;
    public String name;
    public String secret;
}
