// Part of the Google Play services client stand-in: the outcome of a call.
package com.google.android.gms.common.api;

public final class Status {

    public static final int SUCCESS = 0;
    public static final int INTERRUPTED = 14;
    public static final int CANCELED = 16;

    private final int mCode;

    public Status(int code) {
        mCode = code;
    }

    public Status getStatus() {
        return this;
    }

    /**
     * Only 0 succeeds here; the real Status also counts negative codes as success.
     */
    public boolean isSuccess() {
        return mCode == SUCCESS;
    }

    public boolean isInterrupted() {
        return mCode == INTERRUPTED;
    }

    public boolean isCanceled() {
        return mCode == CANCELED;
    }

    @Override
    public String toString() {
        return "Status{code=" + mCode + "}";
    }
}
