package com.obrovio.sqliteprovider.connectors;

/**
 * The boxes the local database files messages in.
 */
public class MessagingConnector {

    public enum BoxType {
        INBOX, SENTBOX, OUTBOX
    }
}
