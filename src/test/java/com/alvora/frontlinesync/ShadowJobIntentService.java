package com.alvora.frontlinesync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * On SDK 35 Robolectric's JobScheduler drops the work JobIntentService enqueues; this keeps each
 * enqueued service and intent so that TestSupport.runEnqueuedWork can run them as the system would.
 */
@Implements(JobIntentService.class)
public class ShadowJobIntentService {

    static final Deque<Intent> enqueued = new ArrayDeque<>();

    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        enqueued.add(new Intent(work).setComponent(component));
    }

    @Resetter
    public static void reset() {
        enqueued.clear();
    }
}
