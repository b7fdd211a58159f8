"""Part of the stand-in API server (not the real service): the Discover page's playlists of a tag
(PlaylistTagFragment), a page at a time, the first page of a tag ending with the tag's high-quality entrance.
"""

# the name the app gives the tag that stands for every playlist (its string playListAll)
ALL_TAG = '全部歌单'


class TagPlaylists:
    """Mixin of Api: handlers <resource>_<action>(params)."""

    def playlist_tagged(self, params):
        """The playlists carrying the tag (every playlist for the "all" tag), the page at offset. While the app has
        not yet shown the tag's entrance (entranceLoaded false), the page ends with one more entry: the cover and name
        of the tag's first high-quality playlist, flagged hasMainPlaylistEntrance; a tag without one gets no entry."""
        tag = params.get('tag') or ''
        playlists = [p for p in self.select('playlist', {}) if tag == ALL_TAG or tag in p.get('tags', [])]
        reply = self.page(playlists, params)
        if params.get('entranceLoaded') not in (True, 'true'):
            best = [p for p in playlists if p.get('highQuality')]
            if best:
                reply['data'] = reply['data'] + [{'hasMainPlaylistEntrance': True, 'coverUrl': best[0].get('coverUrl'),
                                                  'name': best[0].get('name')}]
        return reply
