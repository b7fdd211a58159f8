/*
 * Player-specific ApiException2 subtype that adds no members of its own.
 */
package com.netease.cloudmusic.module.player.error;

import com.netease.cloudmusic.exception.ApiException2;

public class PlayerException extends ApiException2 {
}
