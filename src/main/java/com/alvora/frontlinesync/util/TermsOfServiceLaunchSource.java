package com.alvora.frontlinesync.util;

/**
 * Deterministically reflect source of TOS launch
 *
 * @see com.alvora.frontlinesync.activity.TermsOfServiceActivity
 * @see UiUtils#showDismissableTOSNotification(android.content.Context, String)
 */
public enum TermsOfServiceLaunchSource {
    /**
     * Passed to TermsOfServiceActivity as a string extra under TERMS_OF_SERVICE_LAUNCH_SOURCE;
     * UiUtils sets NOTIFICATION.
     */
    NOTIFICATION, SPLASH_SCREEN, LOGIN, SETTINGS
}
