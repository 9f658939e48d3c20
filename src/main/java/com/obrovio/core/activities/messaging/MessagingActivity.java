/*
 * Lists every locally stored message as one line of text and opens the tapped one in
 * MessageDetailActivity. onCreate registers a local receiver for the new, update and delete
 * actions. It then starts a SynchroThread that syncs from the server and afterwards reloads the
 * list on the UI thread. mItems and the adapter rows are kept in the same order, so a clicked
 * position also indexes the item passed to the detail screen.
 */
package com.obrovio.core.activities.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.MessagingManager;

import java.util.ArrayList;

/**
 * The launcher screen: downloads users, categories and inbox headers, then lists the local
 * messages of every box and reloads them when a message is sent, updated or deleted.
 */
public class MessagingActivity extends FragmentActivity {

    /**
     * Any of these three local broadcasts reloads the list from the database; the receiver ignores
     * the extras.
     */
    public static final String ACTION_NEW_MESSAGE = "com.obrovio.core.ACTION_NEW_MESSAGE";
    public static final String ACTION_UPDATE_MESSAGE = "com.obrovio.core.ACTION_UPDATE_MESSAGE";
    public static final String ACTION_DELETE_MESSAGE = "com.obrovio.core.ACTION_DELETE_MESSAGE";
    public static final String EXTRA_MESSAGE_ID = "message_id";

    /**
     * loadMessages replaces this list. Its order must match the adapter's rows, because the click
     * handler indexes it by row position.
     */
    ArrayList<MessageWithCategoryItem> mItems = new ArrayList<>();
    ArrayAdapter<String> mAdapter;

    /**
     * Registered in onCreate and unregistered in onDestroy. LocalBroadcastManager delivers on the
     * main thread, so loadMessages can change the adapter directly.
     */
    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent detail = new Intent(MessagingActivity.this, MessageDetailActivity.class);
                // The position indexes mItems rather than the adapter's strings, so the detail
                // screen receives the whole row.
                detail.putExtra(MessageDetailActivity.EXTRA_MESSAGE_WITH_CATEGORY, mItems.get(position));
                startActivity(detail);
            }
        });
        setContentView(listView);

        IntentFilter filter = new IntentFilter(ACTION_NEW_MESSAGE);
        filter.addAction(ACTION_UPDATE_MESSAGE);
        filter.addAction(ACTION_DELETE_MESSAGE);
        // The receiver is registered before the download starts, so a broadcast sent during the
        // sync still reloads the list.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
        downloadMessages();
    }

    @Override
    protected void onDestroy() {
        // This must pair with the registration in onCreate, otherwise the manager keeps a
        // reference to the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_messaging, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new_message) {
            startActivity(new Intent(this, NewMessageActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Must run on the main thread because it changes the adapter. Each row reads as box, sender
     * full name (or the raw source) and subject, joined as "BOX - name: subject".
     */
    private void loadMessages() {
        mItems = Global.getDatabaseManager().getMessageList();
        mAdapter.clear();
        for (MessageWithCategoryItem item : mItems) {
            mAdapter.add(item.getBoxType() + " - " + item.getUserName() + ": " + item.getSubject());
        }
    }

    private void downloadMessages() {
        new SynchroThread() {
            @Override
            public void doRun() {
                try {
                    MessagingManager.downloadUsersCategoriesAndHeaders();
                }
                catch (Exception e) {
                    // The server can't be reached: the list shows the local copy.
                    Log.w("MessagingActivity", e);
                }
                // The list is reloaded on the UI thread after the sync ends, whether it succeeded
                // or not.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadMessages();
                    }
                });
            }
        }.start();
    }
}
