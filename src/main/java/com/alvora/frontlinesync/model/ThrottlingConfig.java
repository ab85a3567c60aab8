/*
 * Defines the selectable message-throttling settings, each a message count per interval in
 * minutes, and builds their display text from string resources. The static list offers no
 * throttling, 30 messages per 30 minutes, and 50 per 30 minutes.
 */
package com.alvora.frontlinesync.model;

import android.content.Context;

import com.alvora.frontlinesync.R;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

public class ThrottlingConfig {
    /**
     * Built with Arrays.asList, so the list has a fixed size: entries can be replaced but not
     * added or removed.
     */
    public static final List<ThrottlingConfig> options = Arrays.asList(
            new ThrottlingConfig(null, null),
            new ThrottlingConfig(30, 30),
            new ThrottlingConfig(50, 30)
    );

    Integer numberOfMessages;
    Integer intervalInMinutes;

    public Integer getNumberOfMessages() {
        return numberOfMessages;
    }

    public Integer getIntervalInMinutes() {
        return intervalInMinutes;
    }

    public String getDisplayText(Context context) {
        // With both values null, the no_throttling string is returned. Otherwise five parts are
        // joined with spaces, e.g. the 30/30 option gives "30 <messages label> 30 <minutes label>
        // <android_4_point_4_point_1_and_above text>". The counts are passed as strings so
        // MessageFormat prints them without locale number grouping.
        return throttlingIsOff() ? context.getResources().getString(R.string.no_throttling) :
                MessageFormat.format("{0} {1} {2} {3} {4}",
                        numberOfMessages.toString(),
                        getString(context, R.string.throttling_messages_label),
                        intervalInMinutes.toString(),
                        getString(context, R.string.throttling_minutes_label),
                        isThrottlingForBelowAndroid4()
                                ? getString(context, R.string.below_android_4_point_4_point_1)
                                : getString(context, R.string.android_4_point_4_point_1_and_above)
                );
    }

    public ThrottlingConfig(Integer numberOfMessages, Integer intervalInMinutes) {
        this.numberOfMessages = numberOfMessages;
        this.intervalInMinutes = intervalInMinutes;
    }

    private boolean throttlingIsOff() {
        return numberOfMessages == null && intervalInMinutes == null;
    }

    private String getString(Context context, final int resId) {
        return context.getResources().getString(resId);
    }

    private boolean isThrottlingForBelowAndroid4() {
        // Unboxes the count and compares it with 50, so among the listed options only the
        // 50-per-30 entry picks the below_android_4_point_4_point_1 label.
        return numberOfMessages == 50;
    }
}
