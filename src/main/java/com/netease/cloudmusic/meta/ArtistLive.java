/*
 * Artist entry with a team number and a vote count, built by copying selected fields from an
 * existing Artist.
 */
package com.netease.cloudmusic.meta;

public class ArtistLive extends Artist{


    private static final long serialVersionUID = 2651256047651794279L;

    private int votedCount;

    private int team;

    public ArtistLive(Artist artist, int team){

        // Only name, subscription, id, alias, image, translations and brief description are
        // copied; other fields such as desc, topMusics and accountId stay at their defaults, and
        // votedCount starts at 0.
        setName(artist.getName());
        setSubscribed(artist.isSubscribed());
        setId(artist.getId());
        setAlias(artist.getAlias());
        setImageUrl(artist.getImageUrl());
        setTransNamesNew(artist.getTransNamesNew());
        setBriefDesc(artist.getBriefDesc());

        this.team = team;
    }

    public int getVotedCount() {
        return votedCount;
    }

    public void setVotedCount(int votedCount) {
        this.votedCount = votedCount;
    }

    public int getTeam() {
        return team;
    }

    public void setTeam(int team) {
        this.team = team;
    }
}
