/*
 * Composes and sends a new message, with the subject, body, recipient and category optionally
 * prefilled from the fragment arguments. onStart loads the local user list on a worker thread,
 * removes the current user, and builds a name array whose indices match the list. It then either
 * locks the recipient field to a recipient passed in or opens a picker. Sending checks that a
 * recipient was picked and that all three fields hold text. It then builds a Message from the
 * current user to the picked user, sends it in the background under a progress dialog and
 * broadcasts a new-message action. The activity finishes after the send attempt whether it
 * succeeded or not.
 */
package com.obrovio.core.activities.messaging;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.utils.DateTime;

import java.util.ArrayList;

public class NewMessageFragment extends Fragment {

    /**
     * Recipient chosen in the picker or matched from mPredefinedUser. It stays null until then,
     * which blocks sending.
     */
    UserContract mSelectedUser;
    ArrayList<UserContract> mUserList;
    EditText mEditUser;
    EditText mEditSubject;
    EditText mEditBody;
    /**
     * Compound user id of a recipient passed in, or empty when none was given.
     */
    String mPredefinedUser;
    /**
     * Display names at the same indices as mUserList, so a picker index maps straight back to a
     * user.
     */
    String[] mUsers;
    String mSubject = "";
    String mBody = "";
    /**
     * Category id for the new message, or -1 when the arguments carry none.
     */
    long mCategory = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_new_message, container, false);

        initScreen(rootView);

        return rootView;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // With null args the defaults above stay in place; missing keys fall back to empty text or
        // -1.
        if(args != null) {
            mSubject = args.getString(NewMessageActivity.EXTRA_SUBJECT, "");
            mPredefinedUser = args.getString(NewMessageActivity.EXTRA_USER_TO, "");
            mBody = args.getString(NewMessageActivity.EXTRA_BODY, "");
            mCategory = args.getLong(NewMessageActivity.EXTRA_CATEGORY, -1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so without a predefined recipient the picker opens again each time
        // the screen starts.
        loadUsers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_send) {
            // Sends only when every field is filled and a recipient is selected; otherwise a toast
            // asks for the missing input.
            if(areAllMessageFieldsComplete()) {
                sendMessage();
            }
            else {
                showIncompleteMessageFields();
            }
        }
        return true;
    }

    private void initScreen(View view){
        mEditUser = view.findViewById(R.id.edit_to);
        mEditSubject = view.findViewById(R.id.edit_subject);
        mEditBody = view.findViewById(R.id.edit_body);

        // Tapping the recipient field always opens the picker, while gaining focus opens it only
        // when no recipient was passed in.
        mEditUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUsersList();
            }
        });

        mEditUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(TextUtils.isEmpty(mPredefinedUser) && hasFocus){
                    showUsersList();
                }
            }
        });

        mEditUser.setHint(LanguageManager.getText("MessageDestiny"));
        mEditSubject.setText(mSubject);
        mEditSubject.setHint(LanguageManager.getText("MessageSubject"));
        mEditBody.setText(mBody);
        mEditBody.setHint(LanguageManager.getText("MessageBody"));
        // Keeps focus off the recipient field, whose focus listener would otherwise open the
        // picker before the user list has loaded.
        mEditSubject.requestFocus();
    }

    private String[] getUsersNames(ArrayList<UserContract> list){
        int size = list.size();

        String[] users = new String[size];

        // Fills names in list order, so index i of the array and of the list refer to the same
        // user.
        for(int i = 0; i < size; i++){
            UserContract user = list.get(i);
            users[i] = user.getFullUserName();
        }

        return users;
    }

    private ArrayList<String> getUsersList(ArrayList<UserContract> list){

        ArrayList<String> users = new ArrayList<>();

        for(UserContract user : list){
            users.add(user.getFullUserName());
        }

        return users;
    }

    private ArrayList<UserContract> retrieveUsers(){
        // Users come from the local database and are read on the loading worker thread.
        return Global.getDatabaseManager(getLifecycleActivity().getApplicationContext()).getUserList();
    }

    private Message compoundMessage(UserContract destinationUser, String subject, String body){
        UserContract user = Global.getCurrentUser();
        Message message = new Message();

        // The current time in milliseconds serves as the message id.
        message.setId(System.currentTimeMillis());
        message.setBody(body);
        // Destination and client come from the picked user; the source comes from the current
        // user.
        message.setDestination(destinationUser.getCompoundUser());
        message.setMimeType("text/plain");
        message.setClient(destinationUser.getClient());
        message.setMsgId(1L);
        message.setSource(user.getCompoundUser());
        message.setSubject(subject);
        message.setType(Message.MessageType.Text);
        // Adds milliseconds to the current time so the timestamp matches the format that the
        // detail screen parses.
        message.setTimestamp(DateTime.convertDateTime(DateTime.getAMPlusDateTime(), "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm:ss.SSS"));
        message.setCategory(mCategory);
        return message;
    }

    private void showUsersList(){
        AlertDialog.Builder dialog = UIHelper.createDialog(getLifecycleActivity());
        dialog.setTitle(LanguageManager.getText("MessageDestiny"))
                .setItems(mUsers, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes mUsers and mUserList alike, since both were built in the
                        // same order.
                        mEditUser.setText(mUsers[which]);
                        mSelectedUser = mUserList.get(which);
                        // Moves on to the subject once a recipient is set.
                        mEditSubject.requestFocus();
                    }
                });
        dialog.create().show();
    }

    private void checkPredefinedUser(){
        // Only the first user whose compound user equals the passed id is used. The field is then
        // disabled so the recipient cannot change, and focus jumps to the body. With no match, the
        // field stays editable and no recipient is selected here.
        if(!TextUtils.isEmpty(mPredefinedUser)){
            for(int i = 0; i < mUserList.size(); i++){
                if(mUserList.get(i).getCompoundUser().equals(mPredefinedUser)){
                    mEditUser.setText(mUserList.get(i).getFullUserName());
                    mEditUser.setEnabled(false);
                    mSelectedUser = mUserList.get(i);
                    mEditBody.requestFocus();
                    break;
                }
            }
        }
    }

    private void showIncompleteMessageFields(){
        Toast.makeText(getContext(), LanguageManager.getText("IncompleteMessageFields"), Toast.LENGTH_SHORT).show();
    }

    private boolean areAllMessageFieldsComplete(){
        // The recipient must be picked from the list, as typed text names no user. Text made only
        // of spaces also counts as filled in.
        return mSelectedUser != null && isEditTextNotEmpty(mEditUser) && isEditTextNotEmpty(mEditSubject) && isEditTextNotEmpty(mEditBody);
    }

    private boolean isEditTextNotEmpty(EditText editText){
        return editText.getText().length() > 0;
    }

    private void sendNewMessageBroadcast(){
        Intent newMessageIntent = new Intent(MessagingActivity.ACTION_NEW_MESSAGE);
        // Local broadcast with no extras.
        LocalBroadcastManager.getInstance(getLifecycleActivity()).sendBroadcast(newMessageIntent);
    }

    private void removeCurrentUser(ArrayList<UserContract> list){
        // Removes only the first entry matching the current user and then stops, so the index
        // shift after remove never matters. The list is changed in place, which keeps the current
        // user out of the picker.
        String currentUser = Global.getCurrentUser().getCompoundUser();
        for(int i = 0; i < list.size(); i++){
            UserContract user = list.get(i);
            if(currentUser.equals(user.getCompoundUser())){
                list.remove(i);
                break;
            }
        }
    }

///////////////////////// Async tasks /////////////////////////

    private void loadUsers(){
        SynchroThread loadUsersThread = new SynchroThread() {
            @Override
            public void doRun() {
                try {
                    ArrayList<UserContract> list = retrieveUsers();
                    // The current user is removed before the names are built, so names and list
                    // stay aligned.
                    removeCurrentUser(list);
                    success(list);
                }
                catch(Exception e){
                    error(e);
                }
            }
        };

        loadUsersThread.setSynchroThreadListener(mLoadUsersListener);
        loadUsersThread.start();
    }

    SynchroThreadListener mLoadUsersListener = new SynchroThreadListener() {
        @Override
        public void onSuccess(Object... results) {
            // Unchecked cast of the list passed to success in loadUsers.
            mUserList = (ArrayList<UserContract>) results[0];
            mUsers = getUsersNames(mUserList);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The predefined recipient is matched first, so the picker opens only when
                    // none was passed in.
                    checkPredefinedUser();
                    if(TextUtils.isEmpty(mPredefinedUser)){
                        showUsersList();
                    }
                }
            });
        }

        @Override
        public void onError(Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getLifecycleActivity().getApplicationContext(), "error", Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    private void sendMessage(){
        // The dialog is shown before the thread starts and is dismissed by either listener
        // callback.
        UIHelper.showProgressDialog(getLifecycleActivity(), LanguageManager.getText("SendingMessage"), "");
        SynchroThread sendMessageThread = new SynchroThread() {
            @Override
            public void doRun() {
                try {
                    // Field texts are read on the worker thread just before the message is built.
                    String subject = mEditSubject.getText().toString();
                    String body = mEditBody.getText().toString();
                    Message message = compoundMessage(mSelectedUser, subject, body);
                    // The message is sent with INBOX as the box type.
                    MessagingManager.sendMessage(message, MessagingConnector.BoxType.INBOX);
                    success();
                }
                catch (Exception e){
                    error(e);
                }
                // Sits outside the try, so the new-message broadcast goes out after both success
                // and failure.
                sendNewMessageBroadcast();
            }
        };

        sendMessageThread.setSynchroThreadListener(mSendMessageListener);
        sendMessageThread.start();
    }

    SynchroThreadListener mSendMessageListener = new SynchroThreadListener() {
        @Override
        public void onSuccess(Object... results) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before showing the toast and finishing the
                    // activity.
                    UIHelper.dismissProgressDialog();
                    Toast.makeText(getLifecycleActivity().getApplicationContext(), LanguageManager.getText("MessageSent"), Toast.LENGTH_SHORT).show();
                    getLifecycleActivity().finish();
                }
            });
        }

        @Override
        public void onError(Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIHelper.dismissProgressDialog();
                    Toast.makeText(getLifecycleActivity().getApplicationContext(), LanguageManager.getText("CannotSendMessage"), Toast.LENGTH_SHORT).show();
                    // The screen closes on failure too, with the message kept in the outbox.
                    getLifecycleActivity().finish();
                }
            });
        }
    };

    private FragmentActivity getLifecycleActivity() {
        // May return null once the fragment is detached.
        return getActivity();
    }

    private void runOnUiThread(Runnable action) {
        // Work posted after the fragment has lost its activity is dropped.
        if (getLifecycleActivity() != null) {
            getLifecycleActivity().runOnUiThread(action);
        }
    }
}
