"""Part of the stand-in API server (not the real service): calls that a generic info or list answer used to stand in
for: each user's notify and privacy settings, the hot search words, the new-features subject, the songs of each
user's cloud drive, the comment count that the players show, and the signed-in user's own profile.
"""
import json

# the notify and privacy settings of a user who has changed none (the settings screen's preference keys): who may
# share to me / see my social info / see what I listen to (option numbers), and the notice switches
DEFAULT_SETTINGS = {'shareSetting': 0, 'socialSetting': 1, 'hearSongSetting': 0, 'allowSubscriptionNotify': True,
                    'allowPlayListSharedNotify': True, 'allowDJRadioSubscriptionNotify': True, 'allowLikedNotify': False,
                    'allowNewFollowerNotify': True, 'allowOfflineNotify': True, 'peopleNearbyCanSeeMe': True,
                    'allowTrackRcmd': True}

# what makes a profile complete, and the points that completing it earns once
PROFILE_KEYS = ('nickname', 'signature', 'gender', 'province', 'city', 'birthday')
PROFILE_POINTS = 5

# the search page's type code of each kind of item a hot word can name
SEARCH_TYPES = {'song': 1, 'playlist': 1000, 'mv': 1004}


class Calls:
    # ---- notify and privacy settings, kept per user
    def user_settings(self):
        saved = self.store.data.setdefault('settings', {}).get(str(self.user), {})
        return dict(DEFAULT_SETTINGS, **saved)

    def setting_info(self, params):
        # a signed-out user has no settings of their own and reads the defaults
        return {'code': 200, 'data': self.user_settings() if self.user else dict(DEFAULT_SETTINGS)}

    def setting_update(self, params):
        if self.user is None:
            return {'code': 301, 'message': 'login needed'}
        settings = self.user_settings()
        for key, value in params.items():
            # the app leaves out what it does not change; the option numbers are ints, the rest switches
            if key not in DEFAULT_SETTINGS or value in (None, ''):
                continue
            if isinstance(DEFAULT_SETTINGS[key], bool):
                settings[key] = value in (True, 'true', '1')
            else:
                try:
                    settings[key] = int(value)
                except (TypeError, ValueError):
                    return {'code': 400, 'message': 'bad value of ' + key}
        self.store.data.setdefault('settings', {})[str(self.user)] = settings
        return {'code': 200, 'data': True, 'changed': True}

    # ---- hot search words
    def search_hot(self, params):
        """The ten most played songs, playlists and MVs, each named by its name and the search tab of its kind (keyType);
        alg tells what made it hot."""
        plays = {}
        for listen in self.store.data.get('listens', []):
            plays[listen.get('songId')] = plays.get(listen.get('songId'), 0) + int(listen.get('allCount', 0))
        rows = [(plays.get(s['id'], 0), s.get('musicName'), 'song') for s in self.coll('song')[0]]
        rows += [(int(i.get('playCount', 0)), i.get('name'), kind) for kind in ('playlist', 'mv') for i in self.coll(kind)[0]]
        hot = sorted([r for r in rows if r[0] > 0 and r[1]], key=lambda r: -r[0])[:10]
        return {'code': 200, 'data': [{'hotWord': name, 'keyType': SEARCH_TYPES[kind], 'alg': 'plays'} for _, name, kind in hot]}

    # ---- subjects
    def subject_newfeatures(self, params):
        """The id of the latest subject that tells the app's new features (0: none)."""
        features = [s for s in self.coll('subject')[0] if s.get('features')]
        latest = max(features, key=lambda s: int(s.get('publishTime', 0)), default={})
        return {'code': 200, 'data': latest.get('id', 0)}

    # ---- the cloud drive's songs, each user's own (cloud/check and cloud/submit in services.py put them there)
    def cloud_songs(self):
        return [s for s in self.store.data.setdefault('cloudsongs', []) if s.get('userId') == self.user]

    def cloud_list(self, params):
        """The user's cloud songs, the latest first; the page tells the space they take and the quota (bytes), and no
        upgrade sign."""
        if self.signed_in() is None:
            return {'code': 301, 'message': 'login needed'}
        songs = sorted(self.cloud_songs(), key=lambda s: -int(s.get('addTime', 0)))
        reply = self.page(songs, params)
        used = sum(int(s.get('size', 0)) for s in songs)
        reply['page'].update({'object': [used, self.store.data['info'].get('cloudQuota', 10 * 1024 ** 3)], 'intValue': 0})
        return reply

    def cloud_delete(self, params):
        """Takes the songs named by songIds out of the user's cloud; false when none of them is there."""
        if self.signed_in() is None:
            return {'code': 301, 'message': 'login needed'}
        try:
            wanted = {str(i) for i in json.loads(params.get('songIds') or '[]')}
        except ValueError:
            return {'code': 400, 'message': 'songIds is not a JSON array'}
        gone = [s for s in self.cloud_songs() if str(s['id']) in wanted]
        for song in gone:
            self.store.data['cloudsongs'].remove(song)
        return dict({'code': 200, 'data': bool(gone)}, **({'changed': True} if gone else {}))

    # ---- what the players and the song menu show of a song or program
    def resource_status(self, params):
        """[colour ring, comment count] of a resource (resourceType 4 a song, 1 a program), -1 for what was not asked.
        The colour ring is a carrier's ring-back tone, which no song has here (0); the count is of the comments in the
        resource's thread (such as 4_101)."""
        thread = '%s_%s' % (params.get('resourceType'), params.get('resourceId'))
        count = len([c for c in self.coll('comment')[0] if self.same_thread(c.get('threadId'), thread)])
        asked = lambda key: params.get(key) in (True, 'true')
        return {'code': 200, 'data': [0 if asked('colorRing') else -1, count if asked('commentCount') else -1]}

    # ---- the signed-in user's own profile: 505 for a nickname another user has
    def user_profile(self, params):
        user = self.signed_in()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        nickname = str(params.get('nickname') or '').strip()
        if not nickname:
            return {'code': 400, 'message': 'nickname needed'}
        if any(u is not user and u.get('nickname') == nickname for u in self.coll('user')[0]):
            return {'code': 505, 'message': 'nickname taken'}
        complete = lambda: all(user.get(k) not in (None, '', 0, '0') for k in PROFILE_KEYS)
        was_complete = complete()
        user.update(nickname=nickname, signature=str(params.get('signature') or ''))
        for key in ('gender', 'province', 'city', 'birthday'):
            user[key] = self.num(params, key, user.get(key, 0))
        points = 0
        if complete() and not was_complete and not user.get('profilePointsEarned'):
            points = PROFILE_POINTS
            user['profilePointsEarned'] = True
            point = user.setdefault('userPoint', {'status': 0, 'balance': 0})
            point['balance'] = int(point.get('balance', 0)) + points
        return {'code': 200, 'changed': True, 'page': {'intValue': points}}
