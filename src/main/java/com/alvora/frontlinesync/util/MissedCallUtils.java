/*
 * Reads missed calls from the system call log and updates the upload status of stored MissedCall
 * records. getMissedCallsSince turns matching call-log rows into MissedCall objects with the call
 * time and an internationalized phone number. The status updates re-load each record by id before
 * saving.
 */
package com.alvora.frontlinesync.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.alvora.frontlinesync.model.MissedCall;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MissedCallUtils {

    public static List<MissedCall> getMissedCallsSince(Date date, Context context) {
        // Matches rows of the missed type still flagged NEW (the "1" argument) with a date
        // strictly after the given time, so a call logged at exactly that millisecond is excluded.
        String filter = CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ? AND " + CallLog.Calls.DATE + " > ?";
        Cursor cursor = context.getContentResolver().
                query(CallLog.Calls.CONTENT_URI, null, filter,
                        new String[]{Integer.toString(CallLog.Calls.MISSED_TYPE),
                                "1", date.getTime() + ""},
                        CallLog.Calls.DEFAULT_SORT_ORDER);

        List<MissedCall> missedCalls = new ArrayList<>();
        // A null cursor or one with no rows gives an empty list, and the cursor is closed when
        // present.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return missedCalls;
        }
        cursor.moveToFirst();
        do {
            // The DATE column holds epoch milliseconds as text here, so it is parsed with
            // Long.parseLong. For example "1700000000000" becomes that instant.
            Date callDate = new Date(Long.parseLong(getValue(cursor, CallLog.Calls.DATE)));
            String number = getInternationalizedPhoneNumber(context, getValue(cursor, CallLog.Calls.NUMBER));
            missedCalls.add(new MissedCall(callDate, number));
        } while (cursor.moveToNext());
        cursor.close();
        return missedCalls;
    }


    private static String getValue(Cursor cursor, String key) {
        // getColumnIndex is used without a check. The two columns read here, DATE and NUMBER, are
        // both standard call-log columns.
        return cursor.getString(cursor.getColumnIndex(key));
    }

    private static String getInternationalizedPhoneNumber(Context context, String unformatedNumber) {
        // The false flag is passed straight to PhoneNumberUtils.getInternationalPhoneNumber.
        return PhoneNumberUtils.getInternationalPhoneNumber(context, unformatedNumber, false);
    }

    public static void updateMissedCallStatuses(List<MissedCall> missedCalls, String status) {
        for (MissedCall missedCall : missedCalls) {
            updateMissedCallStatus(missedCall, status);
        }
    }

    public static void updateMissedCallStatus(MissedCall missedCall, String status) {
        // Loads a fresh copy by id so that only the status changes on the stored record, not any
        // other fields of the object passed in.
        MissedCall tmpMissedCall = MissedCall.findById(MissedCall.class, missedCall.getId());
        tmpMissedCall.setUploadStatus(status);
        tmpMissedCall.save();
    }

}
