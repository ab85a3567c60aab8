/*
 * Lets an item report whether it may be retried.
 */
package com.alvora.frontlinesync.face;

public interface ManuallyRetriable {
    boolean isRetriable();
}
