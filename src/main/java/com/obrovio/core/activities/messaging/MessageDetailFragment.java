/*
 * Shows one stored message, loads its body off the UI thread, and offers reply, forward and delete
 * depending on which box the message came from. The message header arrives as a parcel in the
 * fragment arguments and fills the header views when the view is created. onStart then looks up
 * the body in the local database; when the body is absent, a second background task downloads and
 * stores the message, and the lookup runs again. Reply and forward open NewMessageActivity with
 * prefilled extras. Delete asks for confirmation, removes the message in the background, sends a
 * local broadcast and finishes the activity. View updates from background results go through
 * runOnUiThread, which drops the work once the fragment has no activity.
 */
package com.obrovio.core.activities.messaging;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.MessagingManager;
import com.obrovio.core.util.UIHelper;
import com.obrovio.data.services.messages.Message;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.utils.DateTime;

public class MessageDetailFragment extends Fragment {

    /**
     * Body view, kept after initScreen so that loadBodyText can fill it later and openForward can
     * copy its text.
     */
    TextView mBodyText;
    /**
     * Message header taken from the arguments. initScreen, onStart and the menu actions all
     * dereference it, so the arguments must be set before the view is created.
     */
    MessageWithCategoryItem mItem;
    /**
     * Starts as INBOX and is replaced by the item's box type in initScreen. It decides both which
     * menu entries show and which delete call runs.
     */
    MessagingConnector.BoxType mBoxType = MessagingConnector.BoxType.INBOX;

    public MessageDetailFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected of this fragment are
        // not called.
        setHasOptionsMenu(true);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // The parcel is read here rather than in onCreate, so args must not be null and must carry
        // the message under this key.
        mItem = args.getParcelable(MessageDetailActivity.EXTRA_MESSAGE_WITH_CATEGORY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The layout is inflated without being attached, then initScreen fills the header from
        // mItem.
        View rootView = inflater.inflate(R.layout.fragment_message_detail, container, false);

        initScreen(rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so coming back to the screen reads the body from the database
        // again.
        loadBody(mItem.getId());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only adjusts the titles and visibility of entries already in the menu. INBOX shows reply
        // and forward, SENTBOX shows forward only, and any other box shows neither.
        MenuItem replyItem = menu.findItem(R.id.action_reply);
        MenuItem forwardItem = menu.findItem(R.id.action_forward);

        if(mBoxType == MessagingConnector.BoxType.INBOX){
            replyItem.setTitle(LanguageManager.getText("ReplyKey"));
            forwardItem.setTitle(LanguageManager.getText("ForwardKey"));
        }
        else if(mBoxType == MessagingConnector.BoxType.SENTBOX){
            forwardItem.setTitle(LanguageManager.getText("ForwardKey"));
            replyItem.setVisible(false);
        }
        else {
            replyItem.setVisible(false);
            forwardItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_reply) {
            openReply();
        }
        else if (item.getItemId() == R.id.action_delete) {
            // Nothing is deleted until the confirmation dialog's OK button is pressed.
            beginDeleteMessage(mItem.getId());
        }
        else if (item.getItemId() == R.id.action_forward) {
            openForward();
        }
        // Returns true for every item, including ones not handled here.
        return true;
    }

    private void initScreen(View view){
        View categoryView = view.findViewById(R.id.view_category);
        TextView textCategory = view.findViewById(R.id.text_category);
        TextView textSubject = view.findViewById(R.id.text_subject);
        TextView textSource = view.findViewById(R.id.text_source);
        TextView textDate = view.findViewById(R.id.text_date);
        mBodyText = view.findViewById(R.id.text_body);

        // The stored colour has no leading hash, so FF8800 becomes #FF8800. Color.parseColor
        // throws IllegalArgumentException if the result is not a valid colour string.
        categoryView.setBackgroundColor(Color.parseColor("#" + mItem.getCategoryColor()));
        textCategory.setText(mItem.getCategoryName());
        textSubject.setText(mItem.getSubject());
        getLifecycleActivity().setTitle(mItem.getSubject());

        // onCreateOptionsMenu and deleteMessage read mBoxType, so from here on it reflects the
        // message shown.
        mBoxType = mItem.getBoxType();
        textSource.setText(mItem.getUserName());
        textDate.setText(getDateString(mItem.getTimestamp()));
    }

    /**
     * Must run on the UI thread. hideProgress needs getView, so this only works while the view
     * exists.
     */
    private void loadBodyText(String body){
        mBodyText.setText(body);
        mBodyText.setVisibility(View.VISIBLE);
        hideProgress();
    }

    private String getDateString(String dateTime){
        // Stored timestamps use the fixed pattern dd/MM/yyyy HH:mm:ss.SSS, the same pattern
        // NewMessageFragment writes when composing. The output follows the language's date mask.
        return DateTime.convertDateTime(dateTime, "dd/MM/yyyy HH:mm:ss.SSS", LanguageManager.getDateTimeMask());
    }

    private Message retrieveMessage(long id){
        // Looks up the message in the local database by its id as a string, so 42 becomes "42".
        return Global.getDatabaseManager(getLifecycleActivity().getApplicationContext()).getMessageById(String.valueOf(id));
    }

    private void hideProgress(){
        ProgressBar progressBar = getView().findViewById(R.id.progress_load_message);
        progressBar.setVisibility(View.GONE);
    }

    private void beginDeleteMessage(final long messageId){

        // OK runs deleteMessage with the id captured here; Cancel only closes the dialog.
        showConfirmDialog(LanguageManager.getText("DeleteMessageQuestion"), LanguageManager.getText("DeleteMessageTitle"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteMessage(messageId);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    private void showConfirmDialog(String message, String title, final DialogInterface.OnClickListener positiveCallback, final DialogInterface.OnClickListener negativeCallback){
        UIHelper.createConfirmDialog(getLifecycleActivity(), message, title,
                LanguageManager.getText("OK"), positiveCallback, LanguageManager.getText("Cancel"), negativeCallback).show();
    }

    private void openReply(){
        Intent replyIntent = new Intent(getLifecycleActivity(), NewMessageActivity.class);
        String subject = mItem.getSubject();
        // The prefix is added only once, so replying to a reply keeps a single prefix: with prefix
        // P, Hello becomes P Hello, while P Hello stays as it is. The check includes no space, so
        // a subject like PHello also counts as prefixed.
        if(!subject.startsWith(LanguageManager.getText("ReplayAbreviation"))){
            subject = LanguageManager.getText("ReplayAbreviation") + " " + subject;
        }

        replyIntent.putExtra(NewMessageActivity.EXTRA_SUBJECT, subject);
        // Passes the sender's id as the recipient. NewMessageFragment matches it against each
        // user's compound user and locks the recipient field when it finds a match.
        replyIntent.putExtra(NewMessageActivity.EXTRA_USER_TO, mItem.getSource());
        // Keeps the reply in the original message's category.
        replyIntent.putExtra(NewMessageActivity.EXTRA_CATEGORY, mItem.getCategoryId());
        getLifecycleActivity().startActivity(replyIntent);
    }

    private void openForward(){
        Intent forwardIntent = new Intent(getLifecycleActivity(), NewMessageActivity.class);
        String subject = mItem.getSubject();
        // Same single-prefix rule as openReply, using the forward prefix.
        if(!subject.startsWith(LanguageManager.getText("ForwardAbreviation"))){
            subject = LanguageManager.getText("ForwardAbreviation") + " " + subject;
        }

        forwardIntent.putExtra(NewMessageActivity.EXTRA_SUBJECT, subject);
        // Copies the text currently displayed, so the body is included only after loadBodyText has
        // filled the view. No recipient is passed, so the new message screen asks for one.
        forwardIntent.putExtra(NewMessageActivity.EXTRA_BODY, mBodyText.getText().toString());
        forwardIntent.putExtra(NewMessageActivity.EXTRA_CATEGORY, mItem.getCategoryId());
        getLifecycleActivity().startActivity(forwardIntent);
    }

    private void sendUpdateMessageBroadcast(long messageId){
        // Local broadcast carrying the message id, sent after a downloaded message has been
        // stored.
        Intent updateMessageIntent = new Intent(MessagingActivity.ACTION_UPDATE_MESSAGE);
        updateMessageIntent.putExtra(MessagingActivity.EXTRA_MESSAGE_ID, messageId);
        LocalBroadcastManager.getInstance(getLifecycleActivity()).sendBroadcast(updateMessageIntent);
    }

    private void sendDeleteMessageBroadcast(long messageId){
        // Local broadcast carrying the deleted message's id, sent just before the activity closes.
        Intent deleteMessageIntent = new Intent(MessagingActivity.ACTION_DELETE_MESSAGE);
        deleteMessageIntent.putExtra(MessagingActivity.EXTRA_MESSAGE_ID, messageId);
        LocalBroadcastManager.getInstance(getLifecycleActivity()).sendBroadcast(deleteMessageIntent);
    }


    //////////////////////// Async tasks

    private void loadBody(final long messageId){
        // Reads the stored message on a worker thread. The body is then either shown directly or
        // handed off to downloadBody.
        SynchroThread loadBodyThread = new SynchroThread() {
            @Override
            public void doRun() {
                try {
                    final Message message = retrieveMessage(messageId);
                    final String body = message.getBody();
                    // A missing body means only the header is stored locally, so the full message
                    // is fetched in the background. Success waits for a body, so the progress bar
                    // stays until the download has stored it and loadBody runs again.
                    if(body == null) {
                        downloadBody(message.getId());
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadBodyText(body);
                            }
                        });
                        success(message);
                    }
                }
                catch(Exception e){
                    // Any exception from the lookup ends in mLoadBodyListener.onError, which shows
                    // the exception's message as a toast.
                    error(e);
                }
            }
        };

        loadBodyThread.setSynchroThreadListener(mLoadBodyListener);
        loadBodyThread.start();
    }

    SynchroThreadListener mLoadBodyListener = new SynchroThreadListener() {
        @Override
        public void onSuccess(Object... results) {
            // results[0] is the Message passed to success in loadBody.
            final Message message = (Message) results[0];
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadBodyText(message.getBody());
                }
            });
        }

        @Override
        public void onError(final Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the exception's own message text.
                    Toast.makeText(getLifecycleActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    private void downloadBody(final long messageId){

        SynchroThread downloadBodyThread = new SynchroThread() {
            @Override
            public void doRun() {
                try {
                    // Fetches the full message by id and stores it, so the following loadBody
                    // finds the body locally.
                    Message message = MessagingManager.downloadAndInsertMessage(String.valueOf(messageId));
                    success(message);
                }
                catch (Exception e){
                    error(e);
                }
            }
        };

        downloadBodyThread.setSynchroThreadListener(mDownloadBodyListener);
        downloadBodyThread.start();
    }

    SynchroThreadListener mDownloadBodyListener = new SynchroThreadListener() {
        @Override
        public void onSuccess(Object... results) {
            Message message = (Message) results[0];
            // Reloads the message from the database rather than using the returned one directly,
            // then broadcasts the update with the same id.
            loadBody(message.getId());
            sendUpdateMessageBroadcast(message.getId());
        }

        @Override
        public void onError(Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows a fixed localised text instead of the exception message; the progress
                    // bar stays visible.
                    Toast.makeText(getLifecycleActivity().getApplicationContext(), LanguageManager.getText("CannotDownloadContentMessage"), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    private void deleteMessage(final long messageId){

        SynchroThread deleteMessageThread = new SynchroThread() {
            @Override
            public void doRun() {
                try {
                    // Only the id is set on the Message handed to the delete calls.
                    Message message = new Message();
                    message.setId(messageId);

                    // The box type picks the delete call. INBOX and SENTBOX go through
                    // MessagingManager as receiver and sender deletes; OUTBOX is removed from the
                    // local database only.
                    if(mBoxType == MessagingConnector.BoxType.INBOX){
                        MessagingManager.deleteReceiverMessage(message);
                    }
                    else if(mBoxType == MessagingConnector.BoxType.SENTBOX){
                        MessagingManager.deleteSenderMessage(message);
                    }
                    else if(mBoxType == MessagingConnector.BoxType.OUTBOX){
                        Global.getDatabaseManager().deleteMessageById(String.valueOf(messageId));
                    }

                    success(message);
                }
                catch(Exception e){
                    error(e);
                }
            }
        };

        deleteMessageThread.setSynchroThreadListener(mDeleteMessageListener);
        deleteMessageThread.start();
    }

    SynchroThreadListener mDeleteMessageListener = new SynchroThreadListener() {
        @Override
        public void onSuccess(Object... results) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getLifecycleActivity(), LanguageManager.getText("MessageDeleted"), Toast.LENGTH_SHORT).show();
                    // mItem.getId() is the same id that beginDeleteMessage passed in.
                    sendDeleteMessageBroadcast(mItem.getId());
                    // Finishing closes the detail screen, so the deleted message is no longer
                    // shown.
                    getLifecycleActivity().finish();
                }
            });
        }

        @Override
        public void onError(Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The detail screen stays open after a failed delete.
                    Toast.makeText(getLifecycleActivity().getApplicationContext(), LanguageManager.getText("CannotDeleteMessage"), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    private FragmentActivity getLifecycleActivity() {
        // May return null once the fragment is detached.
        return getActivity();
    }

    private void runOnUiThread(Runnable action) {
        // Posted work is dropped when the fragment has no activity, so late thread results never
        // reach a missing activity.
        if (getLifecycleActivity() != null) {
            getLifecycleActivity().runOnUiThread(action);
        }
    }
}
