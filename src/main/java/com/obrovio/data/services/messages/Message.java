/*
 * Holds one message and converts it to and from JSON. The same JSON object, plus a box key,
 * becomes a messages row through DatabaseManager.insert, and getMessageById turns a row back into
 * a Message through fromJson. On read, an absent id or msgId becomes 0, an absent category becomes
 * -1 and absent strings become null.
 */
package com.obrovio.data.services.messages;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message as the messaging server and the local database hold it; its JSON keys and database
 * columns are the field names.
 */
public class Message {

    public enum MessageType {
        Text
    }

    private long mId;
    private Long mMsgId;
    private String mSubject;
    private String mBody;
    private String mSource;
    private String mDestination;
    private String mClient;
    private String mMimeType;
    private MessageType mType;
    private String mTimestamp;
    /**
     * -1 when the message has no category. getMessageList's left join then finds no category row
     * and shows the empty name and default color.
     */
    private long mCategory = -1;

    public static Message fromJson(JSONObject json) {
        Message message = new Message();
        message.mId = json.optLong("id");
        message.mMsgId = json.optLong("msgId");
        message.mSubject = getString(json, "subject");
        message.mBody = getString(json, "body");
        message.mSource = getString(json, "source");
        message.mDestination = getString(json, "destination");
        message.mClient = getString(json, "client");
        message.mMimeType = getString(json, "mimeType");
        // type must hold a MessageType name such as Text. A missing key gives an empty string, and
        // valueOf("") throws IllegalArgumentException.
        message.mType = MessageType.valueOf(json.optString("type"));
        message.mTimestamp = getString(json, "timestamp");
        message.mCategory = json.optLong("category", -1);
        return message;
    }

    private static String getString(JSONObject json, String key) {
        // isNull is true both for an absent key and for JSON null, so either case yields a Java
        // null instead of the empty string optString would return for an absent key.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * In org.json, put with a null value removes the key, so null fields are left out of the row
     * that insert writes. mType must be set, or name() throws NullPointerException.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", mId).put("msgId", mMsgId).put("subject", mSubject)
                .put("body", mBody).put("source", mSource).put("destination", mDestination)
                .put("client", mClient).put("mimeType", mMimeType).put("type", mType.name())
                .put("timestamp", mTimestamp).put("category", mCategory);
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setMsgId(Long msgId) {
        mMsgId = msgId;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public void setDestination(String destination) {
        mDestination = destination;
    }

    public void setClient(String client) {
        mClient = client;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public void setType(MessageType type) {
        mType = type;
    }

    public void setTimestamp(String timestamp) {
        mTimestamp = timestamp;
    }

    public void setCategory(long category) {
        mCategory = category;
    }
}
