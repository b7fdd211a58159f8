package com.netease.cloudmusic.session;

/** The signed-in user's session of SessionManager under the name the song data calls it by. */
public class UserSession extends SessionManager {
}
