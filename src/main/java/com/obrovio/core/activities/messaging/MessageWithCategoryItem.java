/*
 * Carries one row of the message list from the database query to the detail screen. The Cursor
 * constructor reads columns by position, so it depends on the column order of getMessageList's
 * SELECT. writeToParcel and the Parcel constructor must handle the same fields in the same order,
 * with the box passed as its enum name.
 */
package com.obrovio.core.activities.messaging;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.obrovio.sqliteprovider.connectors.MessagingConnector;

/**
 * A message of the list with its category and sender, as DatabaseManager.getMessageList reads it.
 */
public class MessageWithCategoryItem implements Parcelable {

    private long mId;
    private String mSubject;
    private long mCategoryId;
    private String mCategoryName;
    private String mCategoryColor;
    private MessagingConnector.BoxType mBoxType;
    private String mUserName;
    private String mSource;
    private String mTimestamp;

    /**
     * Positions 0 to 8 follow getMessageList's SELECT: id, subject, category id, category name,
     * color, box, sender name, source, timestamp. valueOf throws IllegalArgumentException on box
     * text that is not a BoxType name, and NullPointerException on a null box.
     */
    public MessageWithCategoryItem(Cursor cursor) {
        mId = cursor.getLong(0);
        mSubject = cursor.getString(1);
        mCategoryId = cursor.getLong(2);
        mCategoryName = cursor.getString(3);
        mCategoryColor = cursor.getString(4);
        mBoxType = MessagingConnector.BoxType.valueOf(cursor.getString(5));
        mUserName = cursor.getString(6);
        mSource = cursor.getString(7);
        mTimestamp = cursor.getString(8);
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Changing one order without the
     * other shifts every later field.
     */
    private MessageWithCategoryItem(Parcel in) {
        mId = in.readLong();
        mSubject = in.readString();
        mCategoryId = in.readLong();
        mCategoryName = in.readString();
        mCategoryColor = in.readString();
        mBoxType = MessagingConnector.BoxType.valueOf(in.readString());
        mUserName = in.readString();
        mSource = in.readString();
        mTimestamp = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mId);
        out.writeString(mSubject);
        out.writeLong(mCategoryId);
        out.writeString(mCategoryName);
        out.writeString(mCategoryColor);
        // The box is written as its name so the Parcel constructor can rebuild it with valueOf.
        // mBoxType must not be null here, or name() throws.
        out.writeString(mBoxType.name());
        out.writeString(mUserName);
        out.writeString(mSource);
        out.writeString(mTimestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this so Android can rebuild the item from the intent extra when the detail
     * screen starts.
     */
    public static final Creator<MessageWithCategoryItem> CREATOR = new Creator<MessageWithCategoryItem>() {
        @Override
        public MessageWithCategoryItem createFromParcel(Parcel in) {
            return new MessageWithCategoryItem(in);
        }

        @Override
        public MessageWithCategoryItem[] newArray(int size) {
            return new MessageWithCategoryItem[size];
        }
    };

    public long getId() {
        return mId;
    }

    public String getSubject() {
        return mSubject;
    }

    public long getCategoryId() {
        return mCategoryId;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public String getCategoryColor() {
        return mCategoryColor;
    }

    public MessagingConnector.BoxType getBoxType() {
        return mBoxType;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getSource() {
        return mSource;
    }

    public String getTimestamp() {
        return mTimestamp;
    }
}
