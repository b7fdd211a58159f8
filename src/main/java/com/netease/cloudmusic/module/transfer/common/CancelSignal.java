package com.netease.cloudmusic.module.transfer.common;

/**
 * Polled by long transfers (hashing, uploads, downloads) between steps.
 */
public interface CancelSignal {
    default boolean isCancelled() {
        return shouldCancel();
    }

    /** isCancelled under the name the message page's signal answers; a signal implements one of the two. */
    default boolean shouldCancel() {
        return false;
    }
}
