package com.alvora.frontlinesync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The phone's SMS inbox or call log as the test fills it: a query answers the rows whose date is
 * after the last selection argument, newest first, as both of the app's queries ask.
 */
class PhoneProvider extends ContentProvider {

    private final String[] columns;
    private final int dateColumn;
    private final List<Object[]> rows = new ArrayList<>();
    /** The cursor of the last query, for the test to see that the app closed it. */
    Cursor answered;

    private PhoneProvider(String authority, String[] columns) {
        this.columns = columns;
        this.dateColumn = java.util.Arrays.asList(columns).indexOf("date");
        ShadowContentResolver.registerProviderInternal(authority, this);
    }

    static PhoneProvider smsInbox() {
        return new PhoneProvider("sms", new String[]{"address", "date", "body"});
    }

    static PhoneProvider callLog() {
        return new PhoneProvider("call_log", new String[]{"number", "date", "type", "new"});
    }

    PhoneProvider add(Object... row) {
        rows.add(row);
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        long since = Long.parseLong(selectionArgs[selectionArgs.length - 1]);
        MatrixCursor cursor = new MatrixCursor(columns);
        rows.stream().filter(row -> ((Number) row[dateColumn]).longValue() > since)
                .sorted(Comparator.comparingLong(row -> -((Number) row[dateColumn]).longValue()))
                .forEach(cursor::addRow);
        answered = cursor;
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
