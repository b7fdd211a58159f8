"""Part of the stand-in API server (not the real service): calls that a canned info record or a generic misc answer
used to stand in for: the signed-in user's school, the count of artists to recommend to the user, a resource's authors in
its comments, a program's counters, a song's copyright notice, a playlist's high-quality mark, the push token's
binding, the share picture of a local music upgrade, the carrier proxy's secret, the replacements for a
recommendation the user dislikes, and the ad of each slot that a screen shows.
"""
import time

# a recommendation entry's request type (MainPagerRcmdAdapter) -> the resource it names and the entry's own type
DISLIKE_KINDS = {1: ('playlist', 0), 2: ('radio', 1), 3: ('album', 3), 6: ('mv', 5)}
# what an entry of each kind shows as its cover
COVER_KEYS = ('picUrl', 'coverUrl', 'image', 'cover')


class Lookups:
    """Mixin of Api: handlers <resource>_<action>(params)."""

    # ---- the signed-in user's school (the profile shows it; the school chooser sets it)
    def school_mine(self, params):
        """[school name, school id] of the signed-in user; null when the user chose none."""
        user = self.signed_in()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        school = self.find('school', user.get('schoolId')) if user.get('schoolId') else None
        return {'code': 200, 'data': [school['name'], school['id']] if school else None}

    def school_choose(self, params):
        """Sets the signed-in user's school, with the place (lat, lng) it was chosen at."""
        user = self.signed_in()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        school = self.find('school', params.get('schoolId'))
        if school is None:
            return {'code': 404, 'message': 'school %s not found' % params.get('schoolId')}
        user.update(schoolId=school['id'], schoolLat=params.get('lat'), schoolLng=params.get('lng'))
        return {'code': 200, 'data': True, 'changed': True}

    # ---- My Music's "my artists" row: whether there are artists to recommend (MyArtistActivity's has_recommend)
    def artist_recommendcount(self, params):
        """How many artists the signed-in user (or the guest) has not collected yet, which the recommendation screen offers."""
        user = self.user or self.guest_user()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        collected = {str(i) for i in self.related_targets(user, 'subscribe', 'artist')}
        return {'code': 200, 'data': len([a for a in self.coll('artist')[0] if str(a['id']) not in collected])}

    # ---- comments: whose comments show the author label
    def resource_authors(self, params):
        """The user ids of the accounts of the artists who made a song (resourceType 4), an album (3) or an MV (5)."""
        kind = {4: 'song', 3: 'album', 5: 'mv'}.get(self.num(params, 'resourceType', 0))
        if kind is None:
            return {'code': 400, 'message': 'no authors for resource type %s' % params.get('resourceType')}
        item = self.find(kind, params.get('resourceId'))
        if item is None:
            return {'code': 404, 'message': '%s %s not found' % (kind, params.get('resourceId'))}
        artists = {str(a.get('id')) for a in item.get('artists', [])} | {str(item.get('artistId'))}
        return {'code': 200, 'data': [u['userId'] for u in self.coll('user')[0] if str(u.get('artistId')) in artists]}

    # ---- a program's counters as the player shows them
    def resource_counts(self, params):
        """[comments, likes, liked by the signed-in user (1) or not (0), listeners, the radio's subscribers] of a
        program (resourceType 1); its comments are those of its thread (1_<id>)."""
        if self.num(params, 'resourceType', 0) != 1:
            return {'code': 400, 'message': 'no counts for resource type %s' % params.get('resourceType')}
        program = self.find('program', params.get('resourceId'))
        if program is None:
            return {'code': 404, 'message': 'program %s not found' % params.get('resourceId')}
        thread = '1_%s' % program['id']
        comments = len([c for c in self.coll('comment')[0] if self.same_thread(c.get('threadId'), thread)])
        liked = 1 if self.user and self.related(self.user, 'like', 'program', program['id']) else 0
        radio = self.find('radio', program.get('radioId')) or {}
        return {'code': 200, 'data': [comments, int(program.get('likedCount', 0)), liked, int(program.get('listenerCount', 0)),
                                      int(radio.get('subCount', 0))]}

    # ---- why a song may not be played
    def song_copyrighttoast(self, params):
        """The notice of a song taken off for its copyright (its privilege says toast); '' for a song that has none."""
        song = self.find('song', params.get('songId'))
        if song is None:
            return {'code': 404, 'message': 'song %s not found' % params.get('songId')}
        return {'code': 200, 'data': song.get('copyrightToast', '')}

    # ---- a high-quality playlist, which its owner may not change
    def playlist_removehighquality(self, params):
        """Takes the high-quality mark off the signed-in user's own playlist."""
        if self.signed_in() is None:
            return {'code': 301, 'message': 'login needed'}
        playlist = self.find('playlist', params.get('playlistId'))
        if playlist is None:
            return {'code': 404, 'message': 'playlist %s not found' % params.get('playlistId')}
        if playlist.get('userId') != self.user:
            return {'code': 403, 'message': 'not your playlist'}
        if not playlist.get('highQuality'):
            return {'code': 200, 'data': False}
        playlist['highQuality'] = False
        return {'code': 200, 'data': True, 'changed': True}

    # ---- the push service's token, bound to the signed-in user
    def push_bind(self, params):
        if self.signed_in() is None:
            return {'code': 301, 'message': 'login needed'}
        if not params.get('pushToken'):
            return {'code': 400, 'message': 'pushToken needed'}
        bindings = self.store.data.setdefault('pushbindings', [])
        bindings[:] = [b for b in bindings if b['pushToken'] != params['pushToken']]
        bindings.append({'pushToken': params['pushToken'], 'client': params.get('client'), 'userId': self.user})
        return {'code': 200, 'data': True, 'changed': True}

    def push_unbind(self, params):
        """Unbinds the token from the user its session key (userId_deviceId) names, who may have signed out since."""
        owner = str(params.get('sessionKey') or '').split('_')[0]
        bindings = self.store.data.setdefault('pushbindings', [])
        kept = [b for b in bindings if not (b['pushToken'] == params.get('pushToken') and str(b['userId']) == owner)]
        if len(kept) == len(bindings):
            return {'code': 404, 'message': 'no such binding'}
        bindings[:] = kept
        return {'code': 200, 'data': True, 'changed': True}

    # ---- the share picture of a local music upgrade
    def upgrade_shareimage(self, params):
        """The picture that tells how many songs were upgraded and how much better they sound (percent: the new files'
        size against the old, 100 to 900)."""
        count, percent = self.num(params, 'upgradedCount', 0), self.num(params, 'percent', -1)
        if count <= 0 or not 100 <= percent <= 900:
            return {'code': 400, 'message': 'bad upgradedCount or percent'}
        return {'code': 200, 'data': '/img/upgrade_%d_%d.png' % (count, percent)}

    # ---- the carrier's data plan proxy
    def datapackage_unicomauth(self, params):
        """The secret of the carrier's proxy that a data plan goes through: no carrier's proxy is reachable from here, so
        there is none ('' leaves the app's secret as it was)."""
        return {'code': 200, 'data': ''}

    # ---- "not interested": the user dislikes a recommendation and gets another in its place
    def dislike(self, resource, item_id, alg):
        # the signed-in user's dislikes, or the guest user's
        self.store.data.setdefault('dislikes', []).append({'userId': self.user or self.guest_user(), 'resource': resource, 'targetId': item_id, 'alg': alg,
                                                           'time': int(time.time() * 1000)})

    def disliked(self, resource):
        return {str(d['targetId']) for d in self.store.data.get('dislikes', []) if d['userId'] == (self.user or self.guest_user()) and d['resource'] == resource}

    def song_dislike(self, params):
        """The daily songs without the disliked one: the songs the user (or the guest) may play and did not dislike."""
        if (self.user or self.guest_user()) is None:
            return {'code': 301, 'message': 'login needed'}
        if self.find('song', params.get('songId')) is None:
            return {'code': 404, 'message': 'song %s not found' % params.get('songId')}
        self.dislike('song', params['songId'], params.get('alg'))
        gone = self.disliked('song')
        return {'code': 200, 'data': [s for s in self.coll('song')[0] if str(s['id']) not in gone and self.privilege(s)['playMaxLevel'] > 0],
                'changed': True}

    def rcmd_dislike(self, params):
        """The entry that takes a disliked recommendation's place: another item of its kind (requestType) that is neither
        shown (shownIds) nor disliked; '' when there is none left."""
        resource, entry_type = DISLIKE_KINDS.get(self.num(params, 'requestType', 0), (None, None))
        if resource is None:
            return {'code': 400, 'message': 'unknown request type %s' % params.get('requestType')}
        if self.signed_in() is None:
            return {'code': 301, 'message': 'login needed'}
        self.dislike(resource, params.get('entryId'), params.get('alg'))
        skip = self.disliked(resource) | set(self.ids({'ids': params.get('shownIds')})) | {str(params.get('entryId'))}
        key = self.coll(resource)[1]
        # a playlist with more of the songs the user played lately (recentSongIds) comes first
        recent = set(self.ids({'ids': params.get('recentSongIds')}))
        found = sorted([i for i in self.coll(resource)[0] if str(i[key]) not in skip],
                       key=lambda i: -len(recent & {str(s) for s in i.get('songIds', [])}))
        other = found[0] if found else None
        if other is None:
            return {'code': 200, 'data': '', 'changed': True}
        entry = {'_type': 'MainPagerRcmdGridEntry', 'id': other[key], 'type': entry_type, 'name': other.get('name'),
                 'picUrl': next((other[k] for k in COVER_KEYS if other.get(k)), ''), 'copywriter': other.get('description', other.get('desc', '')),
                 'canDislike': True, 'alg': params.get('alg')}
        return {'code': 200, 'data': entry, 'changed': True}

    # ---- ads: the one ad of each slot that a screen asks for (AdCache.loadAd)
    def ad_list(self, params):
        """The ads asked for by name (<slot>_<resource id>, as AdCache.buildKey writes it), each under its name: the ad of
        that slot (its type) shown now, positioned at the name; a slot with no ad now is left out."""
        now = int(time.time() * 1000)
        found = {}
        for name in self.ids({'ids': params.get('names')}):
            for ad in self.coll('ad')[0]:
                if str(ad.get('type')) == name.split('_')[0] and int(ad['startTime']) <= now < int(ad['endTime']):
                    found[name] = dict(ad, position=name)
        return {'code': 200, 'data': found}
