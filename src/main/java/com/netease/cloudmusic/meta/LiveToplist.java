/*
 * Pairs two ranked lists for a live show, one of users and one of artists. Both stay null until
 * set and are returned as the same list objects.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;
import java.util.List;

public class LiveToplist implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<UserLive> users;
    private List<ArtistLive> artists;

    public List<UserLive> getUsers() {
        return users;
    }

    public List<ArtistLive> getArtists() {
        return artists;
    }

    public void setUsers(List<UserLive> users) {
        this.users = users;
    }

    public void setArtists(List<ArtistLive> artists) {
        this.artists = artists;
    }
}
