package com.obrovio.core.activities.messaging;

/**
 * A background thread whose doRun reports its outcome to the listener through success or error.
 */
public abstract class SynchroThread extends Thread {

    private SynchroThreadListener mListener;

    public abstract void doRun();

    @Override
    public void run() {
        doRun();
    }

    public void setSynchroThreadListener(SynchroThreadListener listener) {
        mListener = listener;
    }

    protected void success(Object... results) {
        if (mListener != null) {
            mListener.onSuccess(results);
        }
    }

    protected void error(Exception e) {
        if (mListener != null) {
            mListener.onError(e);
        }
    }
}
