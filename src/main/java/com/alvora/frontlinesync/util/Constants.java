/*
 * Holds shared string keys for the stored sync state and for the broadcast sent when that state is
 * toggled.
 */
package com.alvora.frontlinesync.util;

public class Constants {


    public  class SyncState{
        public static final String APP_SYNC_STATE = "app_sync_state";
        /**
         * Only the key is declared here. What is stored under it is decided by callers.
         */
        public static final String SYNC_DISABLE_TIME= "sync_disable_time";
    }

    public class BroadCasts {
        public static final String APP_SYNC_STATE_TOGGLED = "app_sync_state_toggled";
    }
}
