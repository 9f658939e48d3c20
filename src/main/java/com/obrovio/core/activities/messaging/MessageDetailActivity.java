/*
 * Shows one message from the list on its own screen: SingleFragmentActivity adds a
 * MessageDetailFragment, passes it this intent's extras as arguments, and inflates the detail
 * menu.
 */
package com.obrovio.core.activities.messaging;

import androidx.fragment.app.Fragment;

import com.obrovio.core.R;

/**
 * Shows the item passed under EXTRA_MESSAGE_WITH_CATEGORY in MessageDetailFragment.
 */
public class MessageDetailActivity extends SingleFragmentActivity {

    /**
     * The MessagingActivity list puts the tapped row's Parcelable item under this key.
     */
    public static final String EXTRA_MESSAGE_WITH_CATEGORY = "message_with_category";

    @Override
    protected Fragment createFragment() {
        return new MessageDetailFragment();
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_message_detail;
    }
}
