"""Part of the stand-in API server (not the real service): calls that a generic info or list answer used to stand in
for: each user's notify and privacy settings, the hot search words, the new-features subject, the songs of each
user's cloud drive, the comment count that the players show, the signed-in user's own profile, and what the app
reports in the background (hearing logs, phone contacts, bug reports, log files and their write errors, installed apps).
"""
import base64
import hashlib
import json
import time

from services import earned_rewards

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
        """The user's cloud songs, the latest first; the page tells how many there are (longValue), the space they take
        and the quota (bytes), and no upgrade sign."""
        if self.signed_in() is None:
            return {'code': 301, 'message': 'login needed'}
        songs = sorted(self.cloud_songs(), key=lambda s: -int(s.get('addTime', 0)))
        reply = self.page(songs, params)
        used = sum(int(s.get('size', 0)) for s in songs)
        reply['page'].update({'object': [used, self.store.data['info'].get('cloudQuota', 10 * 1024 ** 3)], 'intValue': 0, 'longValue': len(songs)})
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

    def user_avatar(self, params):
        """The signed-in user's new avatar (the profile editor's), kept as an image and set on the user: its address."""
        return self.set_user_image(params, 'avatar', 'avatarUrl')

    def user_background(self, params):
        """The signed-in user's new profile background, kept as an image and set on the user: its address."""
        return self.set_user_image(params, 'background', 'profileBgUrl')

    def set_user_image(self, params, key, field):
        user = self.signed_in()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        body = self.upload_bytes(params, key)
        if body is None:
            return {'code': 400, 'message': 'no picture'}
        user[field] = '/img/%d.jpg' % self.keep_image(body)
        return {'code': 200, 'data': user[field], 'changed': True}

    # ---- what the app reports in the background: each kept in the store as the request names it
    def reward_giftshare(self, params):
        """The share card of the thank-you gift giftId, as GratitudeByVideoFragment reads it: its words (*num* standing for
        how often the item was rewarded), that count, the artist and item, which kind of item (a song or a program) and
        its id, and the picture; the gift's thanks when it has no share words."""
        if self.user is None:
            return {'code': 301, 'message': 'login needed'}
        gift = next((g for g in self.store.data.get('rewardgifts', []) if str(g['giftId']) == str(params.get('giftId'))), None)
        reward = next((r for r in self.coll('reward')[0] if gift and r['itemId'] == gift['itemId']
                       and r.get('rewardType') == gift['rewardType']), None)
        if reward is None:
            return {'code': 404, 'message': 'no gift %s' % params.get('giftId')}
        return {'code': 200, 'data': {'text': gift.get('shareText') or gift.get('thanksWord', ''), 'num': int(reward.get('rewardCount', 0)),
                                      'artistName': gift['artistName'], 'itemName': gift['itemName'], 'songType': gift['rewardType'] == 1,
                                      'djType': gift['rewardType'] == 2, 'resourceId': gift['itemId'], 'pic': gift.get('artistPicUrl')}}

    def hearing_report(self, params, end):
        """A hearing log of a played source (PlaylistPlayer's HearingLogTask): its source id and how the hearing ended."""
        if self.num(params, 'sourceId', 0) <= 0:
            return {'code': 400, 'message': 'no source'}
        self.store.data.setdefault('hearings', []).append({'sourceId': self.num(params, 'sourceId', 0), 'end': end,
                                                           'userId': self.user, 'time': int(time.time() * 1000)})
        return {'code': 200, 'data': True, 'changed': True}

    def hearing_interrupt(self, params):
        return self.hearing_report(params, 'interrupt')

    def hearing_ui(self, params):
        return self.hearing_report(params, 'ui')

    def hearing_playend(self, params):
        return self.hearing_report(params, 'playend')

    def contact_upload(self, params):
        """The signed-in user's phone contacts (InviteFriendEntry), kept as the user's own; the count kept."""
        user = self.signed_in()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        user['contacts'] = self.listed(params.get('contacts'))
        return {'code': 200, 'data': len(user['contacts']), 'changed': True}

    @staticmethod
    def listed(value):
        """A list sent as JSON (or already read from the request's JSON params)."""
        return json.loads(value or '[]') if isinstance(value, str) else value or []

    def upload_bytes(self, params, key):
        """The bytes sent under key (Base64 in the request), None when none or not Base64."""
        try:
            return base64.b64decode(params.get(key) or '', validate=True) or None
        except ValueError:
            return None

    def picture_upload(self, params):
        """A picture of a post (ShareStatusTask), kept in the images and served back at /img/<id>.jpg: the stored image's
        ids (the original and its square and oblong crops, one image here) and its format, as LyricsSource reads them."""
        body = self.upload_bytes(params, 'picture')
        if body is None:
            return {'code': 400, 'message': 'no picture'}
        kind = 'png' if body.startswith(b'\x89PNG') else 'jpg'
        key = self.keep_image(body, name=params.get('name') or '', size=len(body), md5=hashlib.md5(body).hexdigest(), format=kind)
        return {'code': 200, 'data': {'originId': key, 'squareId': key, 'rectangleId': key, 'format': kind}, 'changed': True}

    def reward_income(self, params):
        """Whether the signed-in user's artist (a musician's account names its artistId) has been rewarded, and what the
        user earned from paid rewards (none is paid here), as MainActivity reads it."""
        user = self.signed_in()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        rewarded = [r for r in self.coll('reward')[0] if user.get('artistId') and r.get('rewardArtistId') == user['artistId']]
        return {'code': 200, 'data': {'reward': bool(rewarded), 'rewardMoney': earned_rewards(self.store, self.user)}}

    def bugreport_upload(self, params):
        """A bug report (the feedback page's text or BugReporter's zipped report), kept with its sender; its id."""
        body = self.upload_bytes(params, 'report')
        if body is None:
            return {'code': 400, 'message': 'empty report'}
        report = {'id': self.store.new_id(), 'userId': self.user, 'size': len(body), 'md5': hashlib.md5(body).hexdigest(),
                  'time': int(time.time() * 1000)}
        self.store.data.setdefault('bugreports', []).append(report)
        return {'code': 200, 'data': report['id'], 'changed': True}

    def log_upload(self, params):
        """A zipped log file of LogWriter with the token it was written under; a body that is no zip is refused."""
        body = self.upload_bytes(params, 'log')
        if body is None or not body.startswith(b'PK'):
            return {'code': 400, 'message': 'not a zipped log'}
        log = {'id': self.store.new_id(), 'userId': self.user, 'token': params.get('token') or '', 'size': len(body),
               'md5': hashlib.md5(body).hexdigest(), 'time': int(time.time() * 1000)}
        self.store.data['logs'].append(log)
        return {'code': 200, 'data': log['id'], 'changed': True}

    def log_writeerror(self, params):
        """LogWriter's failure to write its log: the error's message and its detail (pid, seq, log mode, whether HTTP-DNS's)."""
        self.store.data['logs'].append({'id': self.store.new_id(), 'userId': self.user, 'error': params.get('message') or '',
                                        'detail': params.get('detail') or '', 'time': int(time.time() * 1000)})
        return {'code': 200, 'data': True, 'changed': True}

    def device_rom(self, params):
        """The ROM that the app runs on (LoadingActivity): its maker and whether it is MIUI, kept per user; the makers that
        the user's devices have reported."""
        roms = self.store.data.setdefault('roms', {}).setdefault(str(self.user or 0), [])
        rom = {'manufacturer': params.get('manufacturer') or '', 'miui': str(params.get('miui')).lower() == 'true'}
        if rom not in roms:
            roms.append(rom)
        return {'code': 200, 'data': sorted({r['manufacturer'] for r in roms}), 'changed': True}

    def device_packages(self, params):
        """The names of the apps installed beside this one (LoadingActivity's InstalledPackagesTask), the latest kept per user."""
        names = self.listed(params.get('packageNames'))
        self.store.data.setdefault('packages', {})[str(self.user or 0)] = names
        return {'code': 200, 'data': len(names), 'changed': True}
