package com.obrovio.core.activities.messaging;

/**
 * Told, on the SynchroThread's own thread, how its work ended.
 */
public interface SynchroThreadListener {

    void onSuccess(Object... results);

    void onError(Exception e);
}
