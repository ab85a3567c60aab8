/*
 * Declares an empty class with no fields or methods.
 */
package com.alvora.frontlinesync.util;

public class DeliveryReports {
}
