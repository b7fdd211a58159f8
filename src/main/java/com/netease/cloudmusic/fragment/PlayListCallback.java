/*
 * Declares seven callbacks that a playlist view reports through: item moves, played songs,
 * identifier selection, check changes, data refreshes, and position and index changes.
 */
package com.netease.cloudmusic.fragment;

import com.netease.cloudmusic.meta.virtual.Identifier;

import java.util.HashSet;

public interface PlayListCallback {

	public void onItemUpdated(long itemId, int position, int newPosition, int type);

	public void onSongPlayed(long songId);

	public void onIdentifiersSelected(int position, HashSet<Identifier> identifiers);

	public void onCheckedChange(boolean isChecked);

	public void onDataRefresh();

	public void onPositionChanged(int position);

	public void onIndexSelected(int index);
}
