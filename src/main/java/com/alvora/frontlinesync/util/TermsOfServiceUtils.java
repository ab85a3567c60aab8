/*
 * Decides whether to post the terms-of-service notification, using two boolean preferences that
 * PreferenceUtils reads with a default of false. A previous decline suppresses the notification
 * outright. Otherwise it is posted through UiUtils only while acceptance is still unrecorded, so
 * callers can invoke it repeatedly and it stops once acceptance is saved.
 */
package com.alvora.frontlinesync.util;

import android.content.Context;

import com.alvora.frontlinesync.R;

import java.util.Date;

import org.apache.log4j.Logger;

public class TermsOfServiceUtils {
    private static final Logger log = Logger.getLogger(TermsOfServiceUtils.class);
    public static final String TERMS_OF_SERVICE_ACCEPTED = "terms.of.service.accepted";
    public static final String TERMS_OF_SERVICE_LAUNCH_SOURCE = "terms.of.service.launch.source";
    public static final String APP_DISABLED_BY_TOS = "app.disabled.by.tos";
    public static final String USER_DECLINED_TERMS_OF_SERVICE_BEFORE = "user.declined.terms.of.service.before";

    public static void showTermsOfServiceNotification(Context context) {
        log.info("isTermsOfServiceAccepted="+isTermsOfServiceAccepted(context) + " userHasDeclinedTermsOfServiceBefore="+userHasDeclinedTermsOfServiceBefore(context));
        // The decline check comes first, so a user who declined once never gets the notification
        // again, even though acceptance is still false.
        if (userHasDeclinedTermsOfServiceBefore(context)) {
            log.info("not creating TOS notification since TOS has been declined before");
            return;
        }
        log.info("ENTRY and EXIT");
        if (!isTermsOfServiceAccepted(context)) {
            UiUtils.showDismissableTOSNotification(context, context.getString(R.string.terms_of_service_notification));
            log.info("showing TOS notification at " + new Date());
        }
    }

    public static boolean isTermsOfServiceAccepted(Context context) {
        return PreferenceUtils.getBoolean(context, TERMS_OF_SERVICE_ACCEPTED, false);
    }

    public static boolean userHasDeclinedTermsOfServiceBefore(Context context) {
        return PreferenceUtils.getBoolean(context, USER_DECLINED_TERMS_OF_SERVICE_BEFORE, false);
    }
}
