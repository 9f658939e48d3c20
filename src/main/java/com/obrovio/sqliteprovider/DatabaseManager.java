/*
 * Keeps messages, users and categories in one SQLite file and converts between JSON objects and
 * rows. Every write goes through insert, which maps each JSON key to the column of the same name.
 * Reads rebuild Message objects through Message.fromJson, or build list rows as
 * MessageWithCategoryItem.
 */
package com.obrovio.sqliteprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obrovio.core.activities.messaging.MessageWithCategoryItem;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The local copy of the messaging data: messages with their box (inbox headers have no body
 * until opened), users and categories. Columns are named as the server's JSON keys.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    public DatabaseManager(Context context) {
        super(context, "messaging.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The server's message id is the primary key. CONFLICT_IGNORE therefore keeps an existing
        // row, while CONFLICT_REPLACE overwrites the whole row, box included.
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, msgId INTEGER, subject TEXT, body TEXT,"
                + " source TEXT, destination TEXT, client TEXT, mimeType TEXT, type TEXT, timestamp TEXT,"
                + " category INTEGER, box TEXT)");
        // compoundUser is the value that messages.source is joined on in getMessageList.
        db.execSQL("CREATE TABLE users (compoundUser TEXT PRIMARY KEY, fullUserName TEXT, client TEXT)");
        db.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY, name TEXT, color TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores a row whose JSON keys are the table's columns.
     */
    public void insert(String table, JSONObject row, int conflictAlgorithm) {
        ContentValues values = new ContentValues();
        Iterator<String> keys = row.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every value is stored as text. SQLite's INTEGER affinity turns numeric text such as
            // "7" back into 7, which the id lookups and joins depend on.
            values.put(key, row.optString(key));
        }
        getWritableDatabase().insertWithOnConflict(table, null, values, conflictAlgorithm);
    }

    public void insertMessage(Message message, MessagingConnector.BoxType box, int conflictAlgorithm) throws JSONException {
        insert("messages", message.toJson().put("box", box.name()), conflictAlgorithm);
    }

    public Message getMessageById(String id) {
        // The id is bound as text; INTEGER affinity turns "7" into 7 for the comparison, so the
        // row is found.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM messages WHERE id = ?", new String[]{id});
        Map<String, String> row = null;
        if (cursor.moveToFirst()) {
            row = new HashMap<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Null columns are left out, so fromJson sees them as absent; an inbox header's
                // body, for example, comes back as null.
                if (!cursor.isNull(i)) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        }
        cursor.close();
        // An empty result gives null. Numbers arrive as strings in the map, and optLong still
        // parses them.
        return row == null ? null : Message.fromJson(new JSONObject(row));
    }

    public void deleteMessageById(String id) {
        getWritableDatabase().delete("messages", "id = ?", new String[]{id});
    }

    public ArrayList<UserContract> getUserList() {
        ArrayList<UserContract> users = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT compoundUser, fullUserName, client FROM users ORDER BY fullUserName", null);
        while (cursor.moveToNext()) {
            users.add(new UserContract(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();
        return users;
    }

    /**
     * Every box's messages, newest first, each with its category (grey and unnamed when it has
     * none) and its sender's full name.
     */
    public ArrayList<MessageWithCategoryItem> getMessageList() {
        ArrayList<MessageWithCategoryItem> items = new ArrayList<>();
        // This column order is what MessageWithCategoryItem's cursor constructor reads by
        // position. The left joins keep messages that have no category or user row: the name falls
        // back to '', the color to 9E9E9E and the sender name to the raw source. Ordering by id
        // descending puts the highest id first.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT m.id, m.subject, m.category,"
                + " IFNULL(c.name, ''), IFNULL(c.color, '9E9E9E'), m.box, IFNULL(u.fullUserName, m.source),"
                + " m.source, m.timestamp FROM messages m LEFT JOIN categories c ON c.id = m.category"
                + " LEFT JOIN users u ON u.compoundUser = m.source ORDER BY m.id DESC", null);
        while (cursor.moveToNext()) {
            items.add(new MessageWithCategoryItem(cursor));
        }
        cursor.close();
        return items;
    }
}
