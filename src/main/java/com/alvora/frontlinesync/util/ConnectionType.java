/*
 * Enumerates the three kinds of connection the app can be set up with.
 */
package com.alvora.frontlinesync.util;

public enum ConnectionType {
    DESKTOP, CLOUD, FRONTLINELOCAL
}
