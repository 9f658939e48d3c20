package com.obrovio.core.managers;

import android.database.sqlite.SQLiteDatabase;

import com.obrovio.core.globals.Global;
import com.obrovio.data.services.messages.Message;
import com.obrovio.sqliteprovider.DatabaseManager;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Talks to the messaging server over HTTP and JSON at the server URL setting, and keeps the local
 * database in step with what it answers. Every call blocks: run it off the UI thread.
 */
public class MessagingManager {

    /**
     * Stores the server's users and categories and the current user's inbox headers (no body).
     */
    public static void downloadUsersCategoriesAndHeaders() throws IOException, JSONException {
        String user = URLEncoder.encode(Global.getCurrentUser().getCompoundUser(), "UTF-8");
        JSONObject sync = new JSONObject(request("GET", "sync?user=" + user, null));
        insertAll("users", sync.getJSONArray("users"), SQLiteDatabase.CONFLICT_REPLACE);
        insertAll("categories", sync.getJSONArray("categories"), SQLiteDatabase.CONFLICT_REPLACE);
        JSONArray headers = sync.getJSONArray("messages");
        for (int i = 0; i < headers.length(); i++) {
            // A header must not replace a message whose body is already stored.
            Global.getDatabaseManager().insertMessage(Message.fromJson(headers.getJSONObject(i)),
                    MessagingConnector.BoxType.INBOX, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    private static void insertAll(String table, JSONArray rows, int conflictAlgorithm) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            Global.getDatabaseManager().insert(table, rows.getJSONObject(i), conflictAlgorithm);
        }
    }

    public static Message downloadAndInsertMessage(String id) throws IOException, JSONException {
        Message message = Message.fromJson(new JSONObject(request("GET", "messages/" + id, null)));
        Global.getDatabaseManager().insertMessage(message, MessagingConnector.BoxType.INBOX,
                SQLiteDatabase.CONFLICT_REPLACE);
        return message;
    }

    public static void deleteReceiverMessage(Message message) throws IOException {
        deleteMessage(message, "receiver");
    }

    public static void deleteSenderMessage(Message message) throws IOException {
        deleteMessage(message, "sender");
    }

    private static void deleteMessage(Message message, String side) throws IOException {
        request("DELETE", "messages/" + message.getId() + "?as=" + side, null);
        Global.getDatabaseManager().deleteMessageById(String.valueOf(message.getId()));
    }

    /**
     * Files the message in the recipient's box on the server. The local copy waits in the outbox
     * and becomes a sent message once the server has taken it.
     */
    public static void sendMessage(Message message, MessagingConnector.BoxType box) throws IOException, JSONException {
        DatabaseManager database = Global.getDatabaseManager();
        database.insertMessage(message, MessagingConnector.BoxType.OUTBOX, SQLiteDatabase.CONFLICT_REPLACE);
        request("POST", "messages?box=" + box.name(), message.toJson().toString());
        database.insertMessage(message, MessagingConnector.BoxType.SENTBOX, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static String request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Global.getServerUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException(method + " " + path + ": HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            String response = scanner.hasNext() ? scanner.next() : "";
            in.close();
            return response;
        }
        finally {
            connection.disconnect();
        }
    }
}
