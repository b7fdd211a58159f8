package com.netease.cloudmusic.module.transfer.common;

/**
 * Polled by long transfers (hashing, uploads, downloads) between steps.
 */
public interface CancelSignal {
    boolean isCancelled();
}
