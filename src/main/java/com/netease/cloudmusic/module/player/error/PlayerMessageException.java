/*
 * ApiException2 subtype for player errors, built from a message that is passed straight to the
 * superclass.
 */
package com.netease.cloudmusic.module.player.error;

import com.netease.cloudmusic.exception.ApiException2;

public class PlayerMessageException extends ApiException2 {
    public PlayerMessageException(String msg) {
        super(msg);
    }
}
