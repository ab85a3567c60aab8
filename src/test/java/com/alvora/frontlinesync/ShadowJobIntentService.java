package com.alvora.frontlinesync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * On SDK 35 Robolectric's JobScheduler drops the work JobIntentService enqueues; this keeps each
 * enqueued service and intent so that TestSupport.runEnqueuedWork can run them as the system would.
 */
@Implements(JobIntentService.class)
public class ShadowJobIntentService {

    private static final Deque<Intent> enqueued = new ArrayDeque<>();
    private static Context owner;

    /** What the current test's application enqueued and nobody ran yet, oldest first. */
    static synchronized Deque<Intent> enqueued() {
        if (owner != RuntimeEnvironment.getApplication()) {
            enqueued.clear();
            owner = RuntimeEnvironment.getApplication();
        }
        return enqueued;
    }

    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        enqueued().add(new Intent(work).setComponent(component));
    }
}
