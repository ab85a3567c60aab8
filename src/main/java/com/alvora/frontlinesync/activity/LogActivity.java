/*
 * Lists every recorded missed call, inbound and outbound text, outbound payment and balance
 * request in one sorted list. The user can send an eligible entry back for upload by tapping it.
 * Each resume rebuilds the list from the database and creates a new adapter; while the screen is
 * resumed, a refresh broadcast re-queries the tables and hands the new list to the adapter. The
 * click handler indexes into renderableList, so that list must match what the adapter shows, and
 * refreshUi keeps the two in step.
 */
package com.alvora.frontlinesync.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.arrayadapter.RenderableArrayAdapter;
import com.alvora.frontlinesync.comparator.RenderableComparator;
import com.alvora.frontlinesync.face.ManuallyRetriable;
import com.alvora.frontlinesync.face.Renderable;
import com.alvora.frontlinesync.model.BalanceRequest;
import com.alvora.frontlinesync.model.InboundTextMessage;
import com.alvora.frontlinesync.model.MissedCall;
import com.alvora.frontlinesync.model.OutboundPayment;
import com.alvora.frontlinesync.model.OutboundTextMessage;
import com.alvora.frontlinesync.util.MissedCallUtils;
import com.alvora.frontlinesync.util.TextMessageUtils;
import com.alvora.frontlinesync.util.UploadStatus;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.log4j.Logger;

public class LogActivity extends Activity {

    private final Logger log = Logger.getLogger(LogActivity.class);

    ArrayList<Renderable> renderableList;
    ListView renderableListView;
    RenderableArrayAdapter renderableArrayAdapter;
    LinearLayout emptyStateLinearLayout;

    /**
     * Action that makes this screen re-query its tables; the receiver for it is registered only
     * between onResume and onPause.
     */
    public static String REFRESH_UI_BROADCAST = "com.alvora.frontlinesync.broadcast.refresh.ui";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
    }

    @Override
    public void onResume() {
        log.info("Resuming");
        super.onResume();
        // The list view and adapter must exist before the receiver can fire, because refreshUi
        // calls renderableArrayAdapter.
        initialiseLogActivityView();
        registerUiUpdateRequestReceiver();
        // Queries the tables again right after the setup above, then hands the fresh list to the
        // adapter.
        refreshUi();
    }

    @Override
    protected void onPause() {
        log.info("Pausing");
        super.onPause();
        unregisterReceiver(uiUpdateRequestReceiver);
    }

    private BroadcastReceiver uiUpdateRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUi();
        }
    };

    /**
     * updateRenderableList assigns a new list object, so the adapter must be handed that new list,
     * and visibility is decided from the new contents.
     */
    private void refreshUi() {
        updateRenderableList();
        toggleLayoutVisibility();
        renderableArrayAdapter.refresh(renderableList);
    }

    private void registerUiUpdateRequestReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(REFRESH_UI_BROADCAST);
        registerReceiver(uiUpdateRequestReceiver, intentFilter);
    }

    private void initialiseLogActivityView() {
        renderableList = new ArrayList<Renderable>();
        updateRenderableList();
        renderableListView = (ListView) findViewById(R.id.missed_call_list);
        renderableArrayAdapter = new RenderableArrayAdapter(this, R.layout.renderable_item_row, renderableList);
        renderableListView.setAdapter(renderableArrayAdapter);
        renderableListView.setOnItemClickListener(getOnRenderableItemClickListener());
        renderableArrayAdapter.notifyDataSetChanged();

        emptyStateLinearLayout = (LinearLayout) findViewById(R.id.empty_state);

        toggleLayoutVisibility();
    }

    private void toggleLayoutVisibility() {
        // An empty list swaps the list view for the empty-state layout, and a non-empty list swaps
        // them back.
        if (!renderableList.isEmpty()) {
            renderableListView.setVisibility(View.VISIBLE);
            emptyStateLinearLayout.setVisibility(View.GONE);
        } else {
            renderableListView.setVisibility(View.GONE);
            emptyStateLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    private AdapterView.OnItemClickListener getOnRenderableItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int position, long id) {
                // The position indexes renderableList, which refreshUi also handed to the adapter,
                // so rows and entries stay aligned.
                Renderable renderable = renderableList.get(position);
                // Only entries that implement ManuallyRetriable and report themselves as retriable
                // open the retry dialog; other taps do nothing.
                if (renderable instanceof ManuallyRetriable && ((ManuallyRetriable) renderable).isRetriable()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LogActivity.this);
                    builder.setMessage(R.string.retry_upload_label);
                    builder.setPositiveButton(R.string.yes_label,
                            retryUploadingClickListener(renderable));
                    builder.setNegativeButton(R.string.cancel,
                            doNotRetryUploadingClickListener());
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        };
    }

    private void updateRenderableList() {
        // Each query returns rows newest first, but the final order comes from
        // RenderableComparator below.
        ArrayList<Renderable> renderables = new ArrayList<Renderable>();
        ArrayList<MissedCall> missedCalls = (ArrayList<MissedCall>) MissedCall.findWithQuery(MissedCall.class,
                "select * from missed_call order by call_timestamp desc");
        ArrayList<InboundTextMessage> inboundSmses = (ArrayList<InboundTextMessage>) InboundTextMessage.findWithQuery(InboundTextMessage.class,
                "select * from inbound_text_message order by sms_timestamp desc");
        ArrayList<OutboundTextMessage> outboundSmses = (ArrayList<OutboundTextMessage>) OutboundTextMessage.findWithQuery(OutboundTextMessage.class,
                "select * from outbound_text_message order by sms_creation_timestamp desc");
        ArrayList<OutboundPayment> outboundPayments = (ArrayList<OutboundPayment>) OutboundPayment.findWithQuery(OutboundPayment.class,
                "select * from outbound_payment order by payment_creation_timestamp desc");
        ArrayList<BalanceRequest> balanceRequests = (ArrayList<BalanceRequest>) BalanceRequest.findWithQuery(BalanceRequest.class,
                "select * from balance_request order by request_creation_timestamp desc");

        // The order of these additions matters only for ties. Collections.sort is stable, so
        // entries that compare equal keep this order: balance requests, payments, missed calls,
        // inbound texts, then outbound texts.
        renderables.addAll(balanceRequests);
        renderables.addAll(outboundPayments);
        renderables.addAll(missedCalls);
        renderables.addAll(inboundSmses);
        renderables.addAll(outboundSmses);

        Collections.sort(renderables, new RenderableComparator());

        // A new list object is assigned rather than the old one being cleared, so callers must
        // pass renderableList to the adapter again.
        renderableList = renderables;
    }

    private boolean isMissedCallOrInboundTextMessage(Renderable renderable) {
        return (renderable instanceof InboundTextMessage) || (renderable instanceof MissedCall);
    }

    private DialogInterface.OnClickListener retryUploadingClickListener(final Renderable renderable) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Marks the item PENDING through its util class. Only missed calls and inbound
                // texts are changed here; any other retriable type just leads to the refresh
                // below.
                if (renderable instanceof MissedCall) {
                    MissedCall missedCall = (MissedCall) renderable;
                    MissedCallUtils.updateMissedCallStatus(missedCall, UploadStatus.PENDING);
                }

                if (renderable instanceof InboundTextMessage) {
                    InboundTextMessage inboundTextMessage = (InboundTextMessage) renderable;
                    TextMessageUtils.updateInboundTextMessageStatus(inboundTextMessage, UploadStatus.PENDING);
                }
                // Redraws at once so the changed status is visible without waiting for a
                // broadcast.
                refreshUi();
            }
        };
    }

    private DialogInterface.OnClickListener doNotRetryUploadingClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only closes the dialog; the entry keeps its status.
                dialog.cancel();
            }
        };
    }
}
