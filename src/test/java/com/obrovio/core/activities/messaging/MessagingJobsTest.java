/*
 * Runs the app's screens under Robolectric. Rows go straight into the local database through put,
 * or a python server process is started on a free port and given the server URL setting. Each test
 * drives activities with start, openFromList and menu clicks, then checks views, toasts, database
 * rows and server answers. finishBackgroundWork follows every step that may start a SynchroThread,
 * because results reach the UI only as work posted to the main looper. tearDown closes the shared
 * database and stops any server process.
 */
package com.obrovio.core.activities.messaging;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.applus.MyApplication;
import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs from its start: on messages put in the local database, and against the
 * messaging server's stand-in (stubs/messaging_server.py) where a job reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {

    /**
     * Rows are written with single quotes and unquoted keys, which org.json's lenient parser
     * accepts.
     */
    static final String CARL = "{compoundUser:'carl.moss@acme',fullUserName:'Carl Moss',client:'acme'}";
    static final String ANNA = "{compoundUser:'anna.berg@acme',fullUserName:'Anna Berg',client:'acme'}";
    /**
     * FROM_CARL has no closing brace, so each test appends body, box or an overriding id and then
     * closes it.
     */
    static final String FROM_CARL = "{id:7,msgId:1,subject:'RE: Lunch',source:'carl.moss@acme',"
            + "destination:'anna.berg@acme',client:'acme',mimeType:'text/plain',type:'Text',"
            + "timestamp:'14/03/2026 09:05:30.000',category:2";

    /**
     * Set only by startServer. It stays null in tests that use the database alone, and openCompose
     * checks this to choose the expected picker items.
     */
    Process mServer;
    String mServerUrl;
    /**
     * The list screen opened by openFromList, kept so delete tests can check its adapter
     * afterwards.
     */
    MessagingActivity mList;
    /**
     * Filled by the receiver that listenFor registers.
     */
    ArrayList<Intent> mBroadcasts = new ArrayList<>();

    @After
    public void tearDown() {
        // Closes the DatabaseManager that Global shares, so the next test opens it again.
        Global.getDatabaseManager().close();
        if (mServer != null) {
            mServer.destroy();
        }
    }

    @Test
    public void appStartsAtTheLauncher() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        // Resolves to an activity only if the manifest marks one as the launcher; start then
        // checks that it is MessagingActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MessagingActivity list = start(MessagingActivity.class, launch);
        // The texts must already be loaded from assets, although this test calls no initialize
        // method.
        assertEquals("Reply", LanguageManager.getText("ReplyKey"));
        // No rows were put, so the list starts empty.
        assertTrue(Global.getDatabaseManager().getMessageList().isEmpty());
        assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.action_new_message).isVisible());
    }

    @Test
    public void detailShowsTheMessageInTheLanguagesMask() throws Exception {
        // Category 2 matches FROM_CARL's category, so the detail can show its name and color.
        put("categories", "{id:2,name:'Urgent',color:'E53935'}");
        put("users", CARL);
        put("messages", FROM_CARL + ",body:'See you at noon',box:'INBOX'}");
        MessageDetailActivity detail = openFromList(0);
        assertEquals("Urgent", text(detail, R.id.text_category));
        // The stored hex text E53935 is expected as an opaque color, with alpha FF in front.
        assertEquals(0xFFE53935, ((ColorDrawable) detail.findViewById(R.id.view_category).getBackground()).getColor());
        assertEquals("RE: Lunch", text(detail, R.id.text_subject));
        assertEquals("RE: Lunch", detail.getTitle().toString());
        assertEquals("Carl Moss", text(detail, R.id.text_source));
        // The expected text is the stored timestamp with day and month swapped and seconds and
        // milliseconds dropped.
        assertEquals("03/14/2026 09:05", text(detail, R.id.text_date));
        assertEquals("See you at noon", text(detail, R.id.text_body));
        Menu menu = shadowOf(detail).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_reply).isVisible());
        assertEquals("Forward", menu.findItem(R.id.action_forward).getTitle().toString());
    }

    @Test
    public void replyAndForwardPrefixTheSubjectOnce() throws Exception {
        put("users", CARL);
        put("users", ANNA);
        put("messages", FROM_CARL + ",body:'See you at noon',box:'INBOX'}");
        // As after a rotation: the rebuilt screen still handles its menu.
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, openFromList(0).getIntent()).setup().recreate().get();
        finishBackgroundWork();
        shadowOf(detail).clickMenuItem(R.id.action_reply);
        Intent reply = shadowOf(detail).getNextStartedActivity();
        // The subject already starts with "RE: ", so the reply keeps it unchanged; the forward
        // adds "FW: " in front of the whole subject.
        assertEquals("RE: Lunch", reply.getStringExtra(NewMessageActivity.EXTRA_SUBJECT));
        assertEquals(2L, reply.getLongExtra(NewMessageActivity.EXTRA_CATEGORY, 0));
        NewMessageActivity compose = start(NewMessageActivity.class, reply);
        TextView to = compose.findViewById(R.id.edit_to);
        // For a reply, the recipient field shows the sender's full name from the users table and
        // cannot be edited.
        assertEquals("Carl Moss", to.getText().toString());
        assertFalse(to.isEnabled());

        // The detail screen is still alive after the compose screen started, so forward is clicked
        // on the same screen.
        shadowOf(detail).clickMenuItem(R.id.action_forward);
        Intent forward = shadowOf(detail).getNextStartedActivity();
        assertEquals("FW: RE: Lunch", forward.getStringExtra(NewMessageActivity.EXTRA_SUBJECT));
        assertEquals("See you at noon", forward.getStringExtra(NewMessageActivity.EXTRA_BODY));
        assertEquals(2L, forward.getLongExtra(NewMessageActivity.EXTRA_CATEGORY, 0));
    }

    @Test
    public void deletingAnOutboxMessageRemovesItLocally() throws Exception {
        put("messages", FROM_CARL + ",body:'b',box:'OUTBOX'}");
        MessageDetailActivity detail = openFromList(0);
        Menu menu = shadowOf(detail).getOptionsMenu();
        // An outbox message offers neither reply nor forward.
        assertFalse(menu.findItem(R.id.action_reply).isVisible() || menu.findItem(R.id.action_forward).isVisible());
        deleteWithConfirm(detail);
        // No server runs in this test; the expected result is the local row gone, a toast, and the
        // detail screen finishing.
        assertNull(Global.getDatabaseManager().getMessageById("7"));
        assertEquals("Message deleted", ShadowToast.getTextOfLatestToast());
        // The list screen opened earlier is expected to have reloaded to zero rows.
        assertEquals(0, mList.mAdapter.getCount());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void composeAsksForEveryField() throws Exception {
        put("users", CARL);
        put("users", ANNA);
        NewMessageActivity compose = openCompose();
        // Closes the recipient picker that opens with the screen, so the fields can be filled by
        // hand.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((TextView) compose.findViewById(R.id.edit_subject)).setText("Lunch");
        // Only the subject is filled, so the send is rejected with the fill-in toast.
        shadowOf(compose).clickMenuItem(R.id.action_send);
        assertEquals("Fill in the recipient, the subject and the message", ShadowToast.getTextOfLatestToast());
        // A name typed, not picked, names no recipient.
        ((TextView) compose.findViewById(R.id.edit_to)).setText("Carl Moss");
        ((TextView) compose.findViewById(R.id.edit_body)).setText("See you");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        finishBackgroundWork();
        // Text typed into the recipient field counts as no recipient, even when it matches a
        // user's full name.
        assertEquals("Fill in the recipient, the subject and the message", ShadowToast.getTextOfLatestToast());
        // A rejected send leaves the compose screen open.
        assertFalse(compose.isFinishing());
    }

    @Test
    public void listShowsTheServersMessagesAndReloadsOnBroadcast() throws Exception {
        startServer();
        // Files FROM_CARL in the server-side inbox before the app starts, so the list's first sync
        // brings it in as a header.
        call("POST", "messages?box=INBOX", FROM_CARL + ",body:'See you at noon'}");
        MessagingActivity list = start(MessagingActivity.class, null);
        // loadMessages builds the row from the box, the sender's full name from the synced users,
        // and the subject.
        assertEquals("INBOX - Carl Moss: RE: Lunch", list.mAdapter.getItem(0));
        // The test puts no categories, so the category name must come from the server's sync.
        assertEquals("Urgent", Global.getDatabaseManager().getMessageList().get(0).getCategoryName());
        // The sync stores headers only, so the body stays null until the message is opened.
        assertNull(Global.getDatabaseManager().getMessageById("7").getBody());
        // An OUTBOX row with id 8 is added directly; the broadcast then reloads the list, giving
        // two rows.
        put("messages", FROM_CARL + ",id:8,body:'b',box:'OUTBOX'}");
        LocalBroadcastManager.getInstance(list).sendBroadcast(new Intent(MessagingActivity.ACTION_NEW_MESSAGE));
        // LocalBroadcastManager delivers through the main looper, which finishBackgroundWork
        // idles.
        finishBackgroundWork();
        assertEquals(2, list.mAdapter.getCount());
    }

    @Test
    public void openingAHeaderDownloadsItsBody() throws Exception {
        startServer();
        call("POST", "messages?box=INBOX", FROM_CARL + ",body:'See you at noon'}");
        // Registered before the detail opens, so the update broadcast sent while it loads is
        // caught.
        listenFor(MessagingActivity.ACTION_UPDATE_MESSAGE);
        MessageDetailActivity detail = openFromList(0);
        // Opening a header fetches the body from the server and stores it in the local row.
        assertEquals("See you at noon", text(detail, R.id.text_body));
        assertEquals("See you at noon", Global.getDatabaseManager().getMessageById("7").getBody());
        assertEquals(7L, mBroadcasts.get(0).getLongExtra(MessagingActivity.EXTRA_MESSAGE_ID, 0));
    }

    @Test
    public void deletingFromTheInboxRemovesItForTheReceiver() throws Exception {
        startServer();
        call("POST", "messages?box=INBOX", FROM_CARL + ",body:'b'}");
        deleteWithConfirm(openFromList(0));
        // The receiver's sync no longer contains the subject, so the server deleted the message on
        // the receiver's side.
        assertFalse(call("GET", "sync?user=anna.berg@acme", null).contains("Lunch"));
        assertNull(Global.getDatabaseManager().getMessageById("7"));
        assertEquals(0, mList.mAdapter.getCount());
    }

    @Test
    public void sentMessageReachesTheRecipientAndIsDeletedForTheSenderOnly() throws Exception {
        startServer();
        NewMessageActivity compose = send();
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        assertTrue(compose.isFinishing());
        // This text check depends on the server writing a space after each colon in its JSON.
        assertTrue(call("GET", "sync?user=carl.moss@acme", null).contains("\"subject\": \"Lunch\""));
        MessageDetailActivity sent = openFromList(0);
        // After the server accepts the message, the local copy is a SENTBOX row and the only row
        // in the list.
        assertEquals(MessagingConnector.BoxType.SENTBOX, Global.getDatabaseManager().getMessageList().get(0).getBoxType());
        // The new message has no category, so the detail's category text is the empty fallback.
        assertEquals("", text(sent, R.id.text_category));
        Menu menu = shadowOf(sent).getOptionsMenu();
        // A sent message can be forwarded but not replied to.
        assertTrue(menu.findItem(R.id.action_forward).isVisible() && !menu.findItem(R.id.action_reply).isVisible());
        deleteWithConfirm(sent);
        assertTrue(Global.getDatabaseManager().getMessageList().isEmpty());
        // Deleting on the sender's side leaves the recipient's copy on the server.
        assertTrue(call("GET", "sync?user=carl.moss@acme", null).contains("Lunch"));
    }

    @Test
    public void withTheServerStoppedTheMessageStaysInTheOutbox() throws Exception {
        startServer();
        start(MessagingActivity.class, null);
        mServer.destroy();
        // Waits for the process to end, so the send afterwards finds no server listening.
        mServer.waitFor();
        NewMessageActivity compose = send();
        // sendMessage writes the OUTBOX row before the POST, so a failed request leaves the row
        // there.
        assertEquals("The message could not be sent; it stays in the outbox", ShadowToast.getTextOfLatestToast());
        assertEquals(MessagingConnector.BoxType.OUTBOX, Global.getDatabaseManager().getMessageList().get(0).getBoxType());
    }

    /** Opens the compose screen from the list's menu: the recipient picker shows. */
    private NewMessageActivity openCompose() throws Exception {
        MessagingActivity list = start(MessagingActivity.class, null);
        shadowOf(list).clickMenuItem(R.id.action_new_message);
        NewMessageActivity compose = start(NewMessageActivity.class, shadowOf(list).getNextStartedActivity());
        // Both CARL and ANNA are put, yet only one name is expected without a server, so the
        // picker leaves one of them out. With a server running, a second name from the synced
        // users follows.
        assertEquals("[Carl Moss" + (mServer == null ? "]" : ", Dina Ruiz]"),
                Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        return compose;
    }

    /** Sends "Lunch" to the first user the picker offers. */
    private NewMessageActivity send() throws Exception {
        NewMessageActivity compose = openCompose();
        // Picks the first offered recipient.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((TextView) compose.findViewById(R.id.edit_subject)).setText("Lunch");
        ((TextView) compose.findViewById(R.id.edit_body)).setText("See you");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        finishBackgroundWork();
        return compose;
    }

    private void startServer() throws Exception {
        // Binding port 0 reserves a free port; closing the socket frees it again for the server
        // process.
        ServerSocket socket = new ServerSocket(0);
        mServerUrl = "http://localhost:" + socket.getLocalPort() + "/";
        socket.close();
        mServer = new ProcessBuilder("python3", "stubs/messaging_server.py", mServerUrl.replaceAll("\\D", ""))
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks until the server prints its first line. That line must start with "listening", so
        // no request is made before the server accepts connections.
        assertTrue(new BufferedReader(new InputStreamReader(mServer.getInputStream())).readLine().startsWith("listening"));
        // commit writes the setting synchronously, so Global.getServerUrl reads the new URL on the
        // next request.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", mServerUrl).commit();
    }

    /** Calls the stand-in as another user's app would. */
    private String call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(mServerUrl + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            // Rewrites the lenient test JSON as strict JSON before sending it.
            connection.getOutputStream().write(new JSONObject(body).toString().getBytes("UTF-8"));
        }
        // The \A delimiter matches only at the start of input, so next returns the whole body.
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Opens the list's item at the position in the detail screen, as a tap does. */
    private MessageDetailActivity openFromList(int position) throws Exception {
        mList = start(MessagingActivity.class, null);
        // MessagingActivity sets a bare ListView as its content, so the ListView is the content
        // frame's first child.
        ListView listView = (ListView) ((ViewGroup) mList.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(listView).performItemClick(position);
        // start fails unless the tap launched MessageDetailActivity.
        return start(MessageDetailActivity.class, shadowOf(mList).getNextStartedActivity());
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        if (intent != null) {
            // Fails when the intent targets a different activity from the one being started.
            assertEquals(type.getName(), intent.getComponent().getClassName());
        }
        // setup runs create, start, resume and visible, so fragments and the options menu exist
        // before any assertion.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        finishBackgroundWork();
        return activity;
    }

    private void deleteWithConfirm(MessageDetailActivity detail) throws Exception {
        shadowOf(detail).clickMenuItem(R.id.action_delete);
        // Confirms the delete dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishBackgroundWork();
    }

    /** Waits for every SynchroThread, running what they hand to the main thread, until none is left. */
    private static void finishBackgroundWork() throws InterruptedException {
        // Each pass idles the main looper, which may start new SynchroThreads, then joins every
        // live one. The loop repeats until a pass finds none, and a last idle runs what the final
        // threads posted.
        boolean running = true;
        while (running) {
            running = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof SynchroThread) {
                    // A finished thread drops out of getAllStackTraces, so once nothing new
                    // starts, a pass finds no SynchroThread and the loop ends.
                    thread.join();
                    running = true;
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void put(String table, String row) throws Exception {
        // Replaces any row with the same key and writes directly, without the server.
        Global.getDatabaseManager().insert(table, new JSONObject(row), SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void listenFor(String action) {
        // Registered on the application context, so broadcasts sent from any screen reach it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, new IntentFilter(action));
    }
}
