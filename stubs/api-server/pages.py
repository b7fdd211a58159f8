"""Part of the stand-in API server (not the real service): the Discover page's playlists of a tag
(PlaylistTagFragment), a page at a time, the first page of a tag ending with the tag's high-quality entrance; the
radios that the drive mode plays (CarModeRadioSource); and the rows of Discover's sections (MainPagerRcmdFragment).
"""

# the name the app gives the tag that stands for every playlist (its string playListAll)
ALL_TAG = '全部歌单'


class Pages:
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

    def radio_carmode(self, params):
        """The drive mode's radios: the first two radios that have programs, as radio1 and radio2, each the radio's first
        three programs (by their number, each carrying its radio) and radio1More / radio2More telling whether it has
        more; the source asks for the rest from offset 3 (program/list)."""
        reply = {}
        radios = [r for r in self.select('radio', {}) if self.select('program', {'radioId': r['radioId']})]
        for n, radio in enumerate(radios[:2], 1):
            programs = sorted(self.select('program', {'radioId': radio['radioId']}), key=lambda p: p.get('serial', 0))
            reply['radio%d' % n] = [dict(p, radio=radio, _type='Program') for p in programs[:3]]
            reply['radio%dMore' % n] = len(programs) > 3
        return {'code': 200, 'data': reply}

    def rcmd_list(self, params):
        """Discover's sections, rows of slots each under its section (titleType) and view type, an empty slot null: the
        stored rows, an MV's slot with its MV's plays; the exclusive releases of unique/list in rows of three (two tiles over a banner), each slot opening
        its resource (type, id); and the programs by their listeners in rows of three, each with its radio."""
        rows = [dict(r, mainPagerRcmdEntryList=[e and dict(e, playCount=(self.find('mv', e['id']) or {}).get('playCount', 0))
                                                for e in r['mainPagerRcmdEntryList']]) if r.get('titleType') == 'TYPE_RCMD_SELECTED_MV' else r
                for r in self.select('rcmd', {})]
        slots = [{'id': u['resourceId'], 'type': u['resourceType'], 'name': u.get('resourceName'), 'copywriter': u.get('resourceName'),
                  'picUrl': u.get('resourcePicUrl'), 'spicUrl': u.get('resourcePicUrl'), 'uniqueObject': u.get('uniqueObject')}
                 for u in self.select('unique', {})]
        rows += [{'titleType': 'TYPE_RCMD_UNIQUE', 'viewType': 1, 'mainPagerRcmdEntryList': slots[i:i + 3] + [None] * (3 - len(slots[i:i + 3]))}
                 for i in range(0, len(slots), 3)]
        programs = sorted(self.select('program', {}), key=lambda p: -int(p.get('listenerCount', 0)))
        slots = [{'id': p['id'], 'type': 1, 'name': p.get('name'), 'picUrl': p.get('coverUrl'), 'copywriter': p.get('introduction', ''),
                  'program': dict(p, radio=self.find('radio', p.get('radioId')))} for p in programs]
        rows += [{'titleType': 'TYPE_RCMD_RADIO', 'viewType': 4, 'mainPagerRcmdEntryList': slots[i:i + 3] + [None] * (3 - len(slots[i:i + 3]))}
                 for i in range(0, len(slots), 3)]
        return {'code': 200, 'data': rows}
