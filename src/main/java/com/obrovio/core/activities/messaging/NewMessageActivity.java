/*
 * Opens the compose screen: SingleFragmentActivity adds a NewMessageFragment with this intent's
 * extras as its arguments, so these four keys carry the subject, recipient, body and category to
 * fill in.
 */
package com.obrovio.core.activities.messaging;

import androidx.fragment.app.Fragment;

import com.obrovio.core.R;

/**
 * Composes a message in NewMessageFragment; the extras prefill it.
 */
public class NewMessageActivity extends SingleFragmentActivity {

    public static final String EXTRA_SUBJECT = "subject";
    public static final String EXTRA_USER_TO = "user_to";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_CATEGORY = "category";

    @Override
    protected Fragment createFragment() {
        return new NewMessageFragment();
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_new_message;
    }
}
