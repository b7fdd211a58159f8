"""Part of the stand-in API server (server.py): songs, playlists, artists, lyrics, programs and MVs.

A song's fee (0 free, 1 members only, 32 sold on its own) says what an unpaid user may do with it: a free song plays and
downloads at 320k, a fee song neither plays nor downloads (its url answers -110, unpaid). Nobody here has paid.
"""
import base64
import hashlib
import json
import struct
import time

from accounts import LIKE_POINTS

# the bit rate every free song plays and downloads at
FREE_LEVEL = 320000
# PlayList.SPECIAL_TYPE_STAR: the user's liked songs
STAR_PLAYLIST = 5
# the most songs a playlist holds
MAX_PLAYLIST_SONGS = 10000
# the most artists, and MVs, a user collects
MAX_COLLECTED_ARTISTS = 500
MAX_COLLECTED_MVS = 500
# a recording's frame that loud (its loudness byte, about 36 dB) holds the song; quieter ones are the room
LOUD_FRAME = 100
# the search's types: the collection each finds in and the model it is read as
SEARCH_TYPES = {1: ('song', 'SearchMusicInfo'), 10: ('album', 'Album'), 100: ('artist', 'Artist'), 1000: ('playlist', 'PlayList'),
                1002: ('user', 'Profile'), 1004: ('mv', 'MV'), 1009: ('program', 'Program')}
# the fields that name an item
NAMES = ('name', 'musicName', 'nickname')
# the name the app gives the tag that stands for every high-quality playlist (its string creamPlayListAll)
CREAM_ALL_TAG = '全部'
# the MV filter's groups, in the order the filter shows them, each with its values (the first: all)
MV_FILTERS = [('地区', ['全部地区', '内地', '港台', '欧美', '日本', '韩国']), ('类型', ['全部类型', '官方版', '现场版', '网易出品']),
              ('排序', ['最新', '最热'])]
# the new songs' area tabs (NewMusicFragment's areaType) and the artist area (1 华语, 2 欧美, 3 韩国, 4 日本) each lists
NEW_SONG_AREAS = {7: 1, 96: 2, 16: 3, 8: 4}
# the newest radios that a category's hot tab shows over its hot ones
NEW_RADIOS = 3
# how often (ms) the radio page asks how far its lockable program is from unlocking
UNLOCK_POLL_MS = 5000


def song_bytes(song_id, bitrate=128000):
    """The tone server.py serves as the song's file at the bit rate (16-bit samples, bitrate / 16 a second)."""
    import server
    return server.wav(song_id, rate=bitrate // 16)


def song_bitrates(song):
    """The bit rates the song's files are kept at, lowest first."""
    return sorted(int(b) for b in song.get('bitrates', [song.get('currentBitRate', 128000)]))


def song_file_url(song, bitrate):
    """The url of the song's file at the bit rate (server.py serves each)."""
    return song['url'] if bitrate == int(song.get('currentBitRate', 128000)) else '/song/%d-%d.wav' % (song['id'], bitrate)


def edits(a, b):
    """The fewest characters to insert, delete or replace to make a into b."""
    row = list(range(len(b) + 1))
    for i, ca in enumerate(a, 1):
        last, row[0] = row[0], i
        for j, cb in enumerate(b, 1):
            last, row[j] = row[j], min(row[j] + 1, row[j - 1] + 1, last + (ca != cb))
    return row[-1]


class Music:
    """Mixin of Api: the calls on songs, playlists, artists, lyrics, programs and MVs."""

    # ---- songs: privileges and urls
    def privilege(self, song):
        """What the signed-in user (unpaid) may do with song, as SongPrivilege.parse reads it."""
        fee = int(song.get('fee', 0))
        # a song taken off for its copyright (offlinestatus below 0) plays for no one; toast: the server has its notice
        level = 0 if fee or int(song.get('offlinestatus', 0)) < 0 else FREE_LEVEL
        return {'id': song['id'], 'fee': fee, 'payed': 0, 'offlinestatus': int(song.get('offlinestatus', 0)), 'playMaxLevel': level,
                'downMaxLevel': level, 'freeLevel': level, 'maxbr': song_bitrates(song)[-1], 'toast': bool(song.get('copyrightToast'))}

    def song_privilege(self, params):
        """The privileges of the songs that song/privilege names (by ids, a song id, or an album, artist or playlist id)."""
        reply = self.do_privilege('song', params)
        reply['data'] = [self.privilege(self.find('song', i['id'])) for i in reply['data']]
        return reply

    def song_url(self, params):
        """The play urls of the songs named by ids (0 stands for none), as SongUrlInfoCache reads them: code 200 with
        the file's url, bit rate, size, md5 and expiry, -110 for a fee song that was not paid, 404 for no such song."""
        result = []
        for song_id in self.ids(params):
            if song_id in ('0', ''):
                continue
            song = self.find('song', song_id)
            if song is None:
                result.append({'id': int(song_id), 'code': 404})
            elif self.privilege(song)['playMaxLevel'] <= 0:
                result.append({'id': song['id'], 'code': -110, 'fee': song.get('fee', 0), 'payed': 0})
            else:
                body = song_bytes(song['id'])
                result.append({'id': song['id'], 'code': 200, 'url': song['url'], 'br': song.get('currentBitRate', 128000),
                               'size': len(body), 'md5': hashlib.md5(body).hexdigest(), 'type': 'wav', 'fee': 0, 'payed': 0,
                               'expi': int(time.time() * 1000) + 20 * 60 * 1000})
        return {'code': 200, 'data': result}

    # ---- running FM
    @staticmethod
    def bpm_similar(bpm, target):
        """AsyncMusicQueue's rule: the same band of ten, or both at most 110, or both at least 180."""
        return (bpm <= 110 and target <= 110) or (bpm >= 180 and target >= 180) or bpm // 10 == target // 10

    def song_bpm(self, params):
        """The songs a user may play whose tempo (songBPM) suits the runner's target bpm."""
        target = self.num(params, 'bpm', 0)
        return {'code': 200, 'data': [s for s in self.coll('song')[0] if self.privilege(s)['playMaxLevel'] > 0
                                      and self.bpm_similar(int(s.get('songBPM', 0)), target)]}

    def song_sportoffline(self, params):
        """Songs for the running FM's offline cache: the playable ones it does not hold yet (heldIds), as many as fit
        under limit."""
        held = set(self.ids({'ids': params.get('heldIds')}))
        room = max(self.num(params, 'limit', 0) - len(held), 0)
        return {'code': 200, 'data': [s for s in self.coll('song')[0] if self.privilege(s)['playMaxLevel'] > 0
                                      and str(s['id']) not in held][:room]}

    def song_downloadurl(self, params):
        """The download url of a song at the bit rate br, as DownloadJob reads it: code 200 with the url, bit rate, size and
        md5 of its file kept at br, or at the best kept below br; -105 for a fee song that was not paid; 404 when no file
        is kept at or below br; no such song is not found."""
        song = self.find('song', params.get('songId'))
        if song is None:
            return {'code': 404, 'message': 'song %s not found' % params.get('songId')}
        if self.privilege(song)['downMaxLevel'] <= 0:
            return {'code': 200, 'data': {'code': -105, 'fee': song.get('fee', 0), 'payed': 0}}
        kept = [b for b in song_bitrates(song) if b <= self.num(params, 'br', 0)]
        if not kept:
            return {'code': 200, 'data': {'code': 404}}
        body = song_bytes(song['id'], kept[-1])
        return {'code': 200, 'data': {'code': 200, 'url': song_file_url(song, kept[-1]), 'br': kept[-1], 'size': len(body),
                                      'md5': hashlib.md5(body).hexdigest(), 'type': 'wav', 'fee': 0, 'payed': 0}}

    # ---- lyrics
    def lyric_detail(self, params):
        """The lyric of the song musicId, as LyricLoaderManager reads it: the text and its version when the stored version
        is newer than the one the app holds (version), else Lyric_Version_Not_Update. A song without a stored lyric has its
        name sung once; an unknown song is not collected."""
        music_id = self.num(params, 'musicId', 0)
        song = self.find('song', music_id)
        stored = self.find('lyric', music_id)
        if stored is None and song is None:
            return {'code': 200, 'data': {'musicId': music_id, 'lyricVersion': 0, 'lyricInfoType': 'Lyric_Not_Collected'}}
        if stored is None:
            stored = {'lyric': '[00:00.00]%s\n[00:00.50]%s' % (song['musicName'], song['musicName'])}
        version = int(stored.get('lyricVersion', 1))
        if version <= self.num(params, 'version', 0):
            return {'code': 200, 'data': {'musicId': music_id, 'lyricVersion': version, 'lyricInfoType': 'Lyric_Version_Not_Update'}}
        return {'code': 200, 'data': {'musicId': music_id, 'lyric': stored['lyric'], 'lyricVersion': version,
                                      'lyricInfoType': 'Lyric_Loaded_Or_Update'}}

    # ---- likes: the liked songs are the user's star playlist (specialType 5, 我喜欢的音乐), each also a like relation
    def star_playlist(self, user):
        """The user's star playlist, made when the user has none yet."""
        for item in self.coll('playlist')[0]:
            if item.get('userId') == user and item.get('specialType') == STAR_PLAYLIST:
                return item
        owner = self.find('user', user) or {}
        item = {'id': self.store.new_id(), 'name': '我喜欢的音乐', 'userId': user, 'specialType': STAR_PLAYLIST, 'songIds': [],
                'musicCount': 0, 'createUser': {'userId': 0 if owner.get('guest') else user, 'nickname': owner.get('nickname', '')},
                'tags': [], 'description': '',
                'subCount': 0, 'bookedCount': 0, 'playCount': 0, 'createTime': int(time.time() * 1000)}
        self.coll('playlist')[0].append(item)
        return item

    def star(self, user, song_id, on):
        """Likes (on) or unlikes the song for user; answers whether it changed. Each change is logged for the liked-id
        sync."""
        playlist = self.star_playlist(user)
        if (song_id in playlist['songIds']) == on:
            return False
        if on:
            playlist['songIds'].insert(0, song_id)
        else:
            playlist['songIds'].remove(song_id)
        playlist['musicCount'] = len(playlist['songIds'])
        self.relate(user, 'like', 'song', song_id, on)
        self.store.data.setdefault('starlog', []).append({'userId': user, 'songId': song_id, 'like': on, 'time': int(time.time() * 1000)})
        return True

    def song_star(self, params):
        """Like or unlike (like) a song from the player: 1 done, -2 already so; the page carries the liked id (longValue)
        and the points earned (intValue: the day's first like earns them; none for a guest, who likes into the guest
        user's star playlist)."""
        user = self.user or self.guest_user()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        song = self.find('song', params.get('songId'))
        if song is None:
            return {'code': 404, 'message': 'song %s not found' % params.get('songId')}
        like = params.get('like') in (True, 'true')
        changed = self.star(user, song['id'], like)
        points = self.daily_points(self.signed_in(), 'like', LIKE_POINTS) if changed and like and self.user else 0
        return {'code': 200, 'data': 1 if changed else -2, 'page': {'hasMore': False, 'longValue': song['id'], 'intValue': points},
                'changed': True}

    def song_like(self, params):
        """Like or unlike (like) the song the sport FM plays, as SportFmPlayList reads it: a PageValue with 200 (done) or
        -2 (already so), the liked id and the points earned (object); a guest likes into the guest user's star playlist."""
        user = self.user or self.guest_user()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        song = self.find('song', params.get('songId'))
        if song is None:
            return {'code': 404, 'message': 'song %s not found' % params.get('songId')}
        changed = self.star(user, song['id'], params.get('like') in (True, 'true'))
        return {'code': 200, 'data': {'intValue': 200 if changed else -2, 'longValue': song['id'], 'object': 0}, 'changed': True}

    def song_starred(self, params):
        """The ids of the songs the user (or the guest) likes."""
        user = self.user or self.guest_user()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        return {'code': 200, 'data': list(self.star_playlist(user)['songIds']), 'changed': True}

    def song_starsync(self, params):
        """The likes and unlikes of the user (or the guest) since the check point (a time in ms); without one (-1) the
        whole set is to be fetched."""
        user = self.user or self.guest_user()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        since = self.num(params, 'checkPoint', -1)
        if since <= 0:
            return {'code': 200, 'data': {'full': True, 'updates': [], 'deletes': []}}
        latest = {}
        for entry in self.store.data.get('starlog', []):
            if entry['userId'] == user and entry['time'] > since:
                latest[entry['songId']] = entry['like']
        return {'code': 200, 'data': {'full': False, 'updates': [i for i, on in latest.items() if on],
                                      'deletes': [i for i, on in latest.items() if not on]}}

    def song_versions(self, params):
        """A playlist's page of songs, as PlayListFragment reads it: the songs of ids whose cached version (versions, 0 none)
        is older than the stored one, and the privilege of each song named, by its id."""
        songs, privileges = [], {}
        for song_id, version in zip(self.ids({'ids': params.get('ids')}), self.ids({'ids': params.get('versions')})):
            song = self.find('song', song_id)
            if song is None:
                continue
            if int(version) <= 0 or int(version) < int(song.get('version', 0)):
                songs.append(song)
            privileges[str(song['id'])] = self.privilege(song)
        return {'code': 200, 'data': {'songs': songs, 'privileges': privileges}}

    # ---- playlists
    def playlist_create(self, params):
        """A new playlist of the signed-in user, or of the guest, named name (with its privacy); 400 when the user has one
        of that name."""
        user = self.user or self.guest_user()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        name = str(params.get('name') or '').strip()
        mine = [p for p in self.coll('playlist')[0] if p.get('userId') == user]
        if not name or any(p.get('name') == name for p in mine):
            return {'code': 400, 'message': 'a playlist of this name exists'}
        owner = self.find('user', user) or {}
        item = {'id': self.store.new_id(), 'name': name, 'userId': user, 'privacy': self.num(params, 'privacy', 0), 'specialType': 0,
                # a guest's creator is user 0, the guest's id in the app (GuestLoginTask)
                'createUser': {'userId': 0 if owner.get('guest') else user, 'nickname': owner.get('nickname', ''), 'avatarUrl': owner.get('avatarUrl')},
                'songIds': [], 'musicCount': 0, 'tags': [], 'description': '', 'subCount': 0, 'bookedCount': 0, 'playCount': 0,
                'createTime': int(time.time() * 1000)}
        self.coll('playlist')[0].append(item)
        return {'code': 200, 'data': item['id'], 'changed': True}

    def playlist_addsongs(self, params):
        """Adds songIds to the user's playlist playlistId, as AddMusicTask reads it: state the count added, -2 all there
        already, -3 no such playlist of the user's (or the guest's), -4 over the count; the ids added and, after a first
        add, the cover."""
        user = self.user or self.guest_user()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        playlist = self.find('playlist', params.get('playlistId'))
        if playlist is None or playlist.get('userId') != user:
            return {'code': 200, 'data': {'state': '-3'}}
        wanted = [int(i) for i in self.ids({'ids': params.get('songIds')}) if self.find('song', i) is not None]
        added = [i for i in dict.fromkeys(wanted) if i not in playlist['songIds']]
        if len(playlist['songIds']) + len(added) > MAX_PLAYLIST_SONGS:
            return {'code': 200, 'data': {'state': '-4'}}
        if not added:
            return {'code': 200, 'data': {'state': '-2'}}
        if playlist.get('specialType') == STAR_PLAYLIST:
            for song_id in reversed(added):
                self.star(user, song_id, True)
        else:
            playlist['songIds'][:0] = added
            playlist['musicCount'] = len(playlist['songIds'])
        reply = {'state': str(len(added)), 'streamIds': added}
        if params.get('firstAdd') in (True, 'true'):
            album = self.find('song', added[0])['album']
            playlist['coverUrl'], playlist['coverDocId'] = album['image'], album['imageDocId']
            reply['coverImgUrl'] = playlist['coverUrl']
        return {'code': 200, 'data': reply, 'changed': True}

    def playlist_removetracks(self, params):
        """Takes songIds out of the signed-in user's playlist playlistId, as PlayListFragment reads it: state 200 done, -1 no
        such playlist of the user's (or the guest's); a song taken out of the star playlist is no longer liked."""
        user = self.user or self.guest_user()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        playlist = self.find('playlist', params.get('playlistId'))
        if playlist is None or playlist.get('userId') != user:
            return {'code': 200, 'data': {'state': '-1'}}
        wanted = self.ids({'ids': params.get('songIds')})
        for song_id in [i for i in playlist['songIds'] if str(i) in wanted]:
            if playlist.get('specialType') == STAR_PLAYLIST:
                self.star(user, song_id, False)
            else:
                playlist['songIds'].remove(song_id)
        playlist['musicCount'] = len(playlist['songIds'])
        return {'code': 200, 'data': {'state': '200'}, 'changed': True}

    def playlist_mine(self, params):
        """My Music's playlists: the user's own (the star playlist first), then the collected ones, each with its creator;
        and the counts of the collected radios, artists and MVs."""
        user = self.user or self.guest_user()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        self.star_playlist(user)
        own = sorted([p for p in self.coll('playlist')[0] if p.get('userId') == user],
                     key=lambda p: p.get('specialType') != STAR_PLAYLIST)
        collected = [p for p in self.coll('playlist')[0] if p.get('userId') != user
                     and self.related(user, 'subscribe', 'playlist', p['id'])]
        playlists = [dict(p, musicCount=len(p.get('songIds', [])), subscribed=p in collected)
                     for p in self.page(own + collected, params)['data']]
        counts = {'radioCount': len(self.related_targets(self.user, 'subscribe', 'radio')),
                  'newProgramCount': sum(self.new_programs(r, max(r.get('seen', 0), r.get('listed', 0))) for r in self.radio_subscriptions()),
                  'artistCount': len(self.related_targets(self.user, 'subscribe', 'artist')),
                  'mvCount': len(self.related_targets(self.user, 'subscribe', 'mv'))}
        return {'code': 200, 'data': {'playlists': playlists, 'subscibeCount': counts}, 'changed': True}

    def playlist_user(self, params):
        """A user's playlists as the profile lists them: those userId created (the star playlist first), then those
        userId collected, each with its creator; the page's intValue is the count of all."""
        user = self.find('user', params.get('userId'))
        if user is None:
            return {'code': 404, 'message': 'user %s not found' % params.get('userId')}
        own = sorted([p for p in self.coll('playlist')[0] if p.get('userId') == user['userId']],
                     key=lambda p: p.get('specialType') != STAR_PLAYLIST)
        collected = [p for p in self.coll('playlist')[0] if p.get('userId') != user['userId']
                     and self.related(user['userId'], 'subscribe', 'playlist', p['id'])]
        return self.page([dict(p, musicCount=len(p.get('songIds', [])), createUser=self.find('user', p.get('userId')) or p.get('createUser'))
                          for p in own + collected], params)

    def playlist_highquality(self, params):
        """The high-quality playlists of the tag (every one for the "all" tag), newest first, the page before the playlist
        id given (before; -1 or 0 the first page), each with its first tag, its creator and its description; with
        withTags, the tags to choose from as the tag chooser reads them: "all" alone (viewType 2), then the catalogue's
        tags (those listed under the store's tag entries) in rows of four (viewType 1)."""
        tag = params.get('tag') or ''
        best = sorted([p for p in self.coll('playlist')[0] if p.get('highQuality')], key=lambda p: -p['id'])
        found = [dict(p, tag={'name': (p.get('tags') or [''])[0]}, copyWriter=p.get('description', ''),
                      createUser=self.find('user', p.get('userId')) or p.get('createUser'))
                 for p in best if tag == CREAM_ALL_TAG or tag in p.get('tags', [])]
        before = self.num(params, 'before', 0)
        reply = self.page([p for p in found if before <= 0 or p['id'] < before], {'limit': params.get('limit')})
        if params.get('withTags') in (True, 'true'):
            tags = [{'name': t} for t in dict.fromkeys(t['name'] for e in self.coll('tag')[0] for t in e.get('tags', []))]
            reply['tags'] = [{'viewType': 2, 'tags': [{'name': CREAM_ALL_TAG}]}] + [
                {'viewType': 1, 'tags': tags[i:i + 4]} for i in range(0, len(tags), 4)]
        return reply

    def toplist_list(self, params):
        """The charts as BillboardAdapter reads them, each with the names of its top three songs ("song - artist"),
        with no count (-1)."""
        charts = []
        for chart in self.coll('toplist')[0]:
            songs = [self.find('song', i) for i in chart.get('songIds', [])[:3]]
            charts.append(dict(chart, billboarNameTop3List=[['%s - %s' % (s['musicName'], '/'.join(a['name'] for a in s.get('artists', []))), -1]
                                                            for s in songs if s]))
        return {'code': 200, 'data': charts}

    def playlist_rename(self, params):
        return self.set_playlist_field(params, 'name')

    def playlist_updatedesc(self, params):
        return self.set_playlist_field(params, 'description')

    def playlist_updatetags(self, params):
        return self.set_playlist_field(params, 'tags')

    def set_playlist_field(self, params, field):
        """Sets the name, the description or the tags (a JSON list) of the signed-in user's playlist id; 404 when the user
        has no such playlist."""
        playlist = self.find('playlist', params.get('id'))
        if self.user is None or playlist is None or playlist.get('userId') != self.user:
            return {'code': 404, 'message': 'no such playlist of the user'}
        value = params.get(field)
        playlist[field] = json.loads(value or '[]') if field == 'tags' else str(value or '')
        return {'code': 200, 'data': True, 'changed': True}

    def playlist_cover(self, params):
        """The new cover of the signed-in user's playlist playlistId, kept as an image: its address; 404 when the user has
        no such playlist."""
        playlist = self.find('playlist', params.get('playlistId'))
        if self.user is None or playlist is None or playlist.get('userId') != self.user:
            return {'code': 404, 'message': 'no such playlist of the user'}
        body = self.upload_bytes(params, 'cover')
        if body is None:
            return {'code': 400, 'message': 'no picture'}
        key = self.keep_image(body)
        playlist.update(coverUrl='/img/%d.jpg' % key, coverDocId=key)
        return {'code': 200, 'data': playlist['coverUrl'], 'changed': True}

    # ---- artists
    def artist_row(self, artist):
        """An artist as the lists show it: with the counts of its albums, MVs and songs."""
        return dict(artist, imageUrl=artist.get('image'), albumCount=len([a for a in self.coll('album')[0] if a.get('artistId') == artist['id']]),
                    mvCount=len([m for m in self.coll('mv')[0] if m.get('artistId') == artist['id']]),
                    musicSize=len([s for s in self.coll('song')[0] if s.get('artistId') == artist['id']]))

    def collect(self, resource, wanted, on, limit):
        """Collects (on) or drops the items of resource named in wanted for the user, as the collect tasks
        (ArtistSubscribeTask, MvSubscribeTask) read it: 1 done, -2 already collected, -3 over the limit."""
        if self.user is None:
            return {'code': 301, 'message': 'login needed'}
        items = [self.find(resource, i) for i in wanted]
        if not wanted or not all(items):
            return {'code': 404, 'message': '%s not found' % resource}
        held = self.related_targets(self.user, 'subscribe', resource)
        if on and all(i['id'] in held for i in items):
            return {'code': 200, 'data': -2}
        if on and len(set(held) | {i['id'] for i in items}) > limit:
            return {'code': 200, 'data': -3}
        for item in items:
            if self.relate(self.user, 'subscribe', resource, item['id'], on):
                item['subCount'] = max(int(item.get('subCount', 0)) + (1 if on else -1), 0)
        return {'code': 200, 'data': 1, 'changed': True}

    def artist_subscribe(self, params, on=True):
        """Collects (on) or drops the artists artistId, artistIds or ids."""
        wanted = self.ids({'ids': params.get('artistIds') or params.get('ids')}) or [str(params.get('artistId'))]
        return self.collect('artist', wanted, on, MAX_COLLECTED_ARTISTS)

    def artist_unsubscribe(self, params):
        return self.artist_subscribe(params, False)

    def artist_sublist(self, params):
        """The artists the user collected, latest first, with their album and MV counts; the page's intValue is the
        count of all."""
        if self.user is None:
            return {'code': 301, 'message': 'login needed'}
        held = [self.find('artist', i) for i in self.related_targets(self.user, 'subscribe', 'artist')]
        return self.page([dict(self.artist_row(a), _type='GenericArtist') for a in held if a], params)

    def artist_songs(self, params):
        """The artist's songs (the artist page's all-songs list), a page of them."""
        artist = self.find('artist', params.get('artistId'))
        if artist is None:
            return {'code': 404, 'message': 'artist %s not found' % params.get('artistId')}
        return self.page([dict(s, _type='MusicInfo') for s in self.coll('song')[0] if s.get('artistId') == artist['id']], params)

    def artist_concerts(self, params):
        """The concerts of the artist that the store holds."""
        if self.find('artist', params.get('artistId')) is None:
            return {'code': 404, 'message': 'artist %s not found' % params.get('artistId')}
        return {'code': 200, 'data': [c for c in self.store.data.get('concerts', []) if str(c.get('artistId')) == str(params.get('artistId'))]}

    def artist_dynamic(self, params):
        """What the artist page loads beside the artist, as ArtistDetailFragment reads it: [1 when the signed-in user
        collected the artist, else 0; the artist's first concert by date, with the count of its concerts (moreCount),
        the user's like and whether the user has seen it (hasRead, set by concert/read), or null]."""
        artist = self.find('artist', params.get('artistId'))
        if artist is None:
            return {'code': 404, 'message': 'artist %s not found' % params.get('artistId')}
        concerts = sorted([c for c in self.store.data.get('concerts', []) if str(c.get('artistId')) == str(artist['id'])],
                          key=lambda c: c.get('formatTime', ''))
        concert = dict(concerts[0], _type='ConcertInfo', moreCount=len(concerts), liked=self.related(self.user, 'like', 'concert', concerts[0]['id']),
                       hasRead=self.related(self.user, 'read', 'concert', concerts[0]['id'])) if concerts else None
        return {'code': 200, 'data': [1 if self.related(self.user, 'subscribe', 'artist', artist['id']) else 0, concert]}

    def concert_read(self, params):
        """The signed-in user has seen the concerts of the artist artistId (the artist page's info tab): the artist page
        shows no badge for them any more."""
        if self.user is None:
            return {'code': 301, 'message': 'login needed'}
        if self.find('artist', params.get('artistId')) is None:
            return {'code': 404, 'message': 'artist %s not found' % params.get('artistId')}
        changed = [self.relate(self.user, 'read', 'concert', c['id']) for c in self.store.data.get('concerts', [])
                   if str(c.get('artistId')) == str(params.get('artistId'))]
        return {'code': 200, 'changed': any(changed)}

    def album_sections(self, params):
        """The artist's albums by the year they came out, newest first, as ArtistAlbumFragment's sectioned list reads
        them: a page of [year, [albums]] (offset, limit count albums); the page's intValue is the next page's offset and
        its object each year's [album count, null]."""
        artist = self.find('artist', params.get('artistId'))
        if artist is None:
            return {'code': 404, 'message': 'artist %s not found' % params.get('artistId')}
        albums = sorted([a for a in self.coll('album')[0] if a.get('artistId') == artist['id']], key=lambda a: -int(a.get('time', 0)))
        offset = max(self.num(params, 'offset', 0), 0)
        part = albums[offset:offset + (self.num(params, 'limit', 0) or len(albums))]
        sections, counts = [], {}
        for album in albums:
            year = str(self.album_month(album)[0])
            counts[year] = [counts.get(year, [0])[0] + 1, None]
            if album in part and (not sections or sections[-1][0] != year):
                sections.append([year, []])
            if album in part:
                sections[-1][1].append(album)
        return {'code': 200, 'data': sections, 'page': {'hasMore': offset + len(part) < len(albums), 'intValue': offset + len(part),
                                                        'object': counts}}

    def artist_mvs(self, params):
        """The artist's MVs, a page of them."""
        return self.page([m for m in self.coll('mv')[0] if str(m.get('artistId')) == str(params.get('artistId'))], params)

    def artist_infogroups(self, params):
        """The artist page's details as ArtistAdapter2 reads them: the intro (type 1: [heading, text] pairs, a null
        heading for the plain intro), then the subjects that name the artist (type 2)."""
        artist = self.find('artist', params.get('artistId'))
        if artist is None:
            return {'code': 404, 'message': 'artist not found'}
        groups = []
        intros = [[None, artist['briefDesc']]] if artist.get('briefDesc') else []
        intros += [list(i) for i in artist.get('intro', [])]
        if intros:
            groups.append({'type': 1, 'artistIntros': intros})
        subjects = [s for s in self.coll('subject')[0] if artist['name'] in s.get('title', '') + s.get('content', '')]
        if subjects:
            groups.append({'type': 2, 'relatedSubjects': subjects[:3], 'subjectCount': len(subjects)})
        return {'code': 200, 'data': groups}

    def artist_similar(self, params):
        """The other artists of the artist's area."""
        artist = self.find('artist', params.get('artistId'))
        if artist is None:
            return {'code': 404, 'message': 'artist not found'}
        return {'code': 200, 'data': [self.artist_row(a) for a in self.coll('artist')[0]
                                      if a['id'] != artist['id'] and a.get('area') == artist.get('area')]}

    def artist_score(self, artist):
        """An artist's heat: the plays of the playlists that hold its songs, and its collectors."""
        songs = {s['id'] for s in self.coll('song')[0] if s.get('artistId') == artist['id']}
        plays = sum(int(p.get('playCount', 0)) for p in self.coll('playlist')[0] if songs & set(p.get('songIds', [])))
        return plays + len(self.relating_users('subscribe', 'artist', artist['id']))

    def artist_toplist(self, params):
        """The artist chart of an area (chartType 1 华语, 2 欧美, 3 韩国, 4 日本), hottest first, as ArtistToplistAdapter
        reads its rows: profiles with the artist's name, id, picture and score; the page's longValue is when the charts
        were made, all areas together (the day of the store's newest album or song of an artist)."""
        area = self.num(params, 'chartType', 0)
        ranked = sorted([a for a in self.coll('artist')[0] if a.get('area') == area], key=lambda a: -self.artist_score(a))
        rows = [{'userId': 0, 'artistId': a['id'], 'artistName': a['name'], 'nickname': a['name'], 'avatarUrl': a.get('image'),
                 'score': self.artist_score(a), 'trackCount': 0} for a in ranked]
        reply = self.page(rows, params)
        days = [int(i.get('time', i.get('publishTime', 0))) for i in self.coll('album')[0] + self.coll('song')[0] if i.get('artistId')]
        reply['page']['longValue'] = max(days) if days else 0
        return reply

    def artist_category(self, params):
        """The artists of a category (area * 1000 + 1 male, 2 female, 3 group) whose name starts with the letter given
        as its char code (initial; -1 the hottest, 0 the names that start with no letter)."""
        category = self.num(params, 'category', 0)
        initial = self.num(params, 'initial', -1)
        found = [a for a in self.coll('artist')[0] if a.get('category') == category]
        if initial == -1:
            found.sort(key=lambda a: -self.artist_score(a))
        elif initial == 0:
            found = [a for a in found if not ('A' <= str(a.get('initial', '#')) <= 'Z')]
        else:
            found = [a for a in found if str(a.get('initial')) == chr(initial)]
        return self.page([self.artist_row(a) for a in found], params)

    # ---- albums
    def album_month(self, album):
        """The year and month an album came out."""
        published = time.localtime(int(album.get('time', 0)) / 1000)
        return published.tm_year, published.tm_mon

    def album_newest(self, params):
        """The new albums as NewAlbumsFragment lists them, from the month asked (year, month) back: for each of at most
        limit months that saw albums, its header (type 1) and rows of two of its albums (type 2; a lone album's row holds
        null beside it, the slot that NewAlbumsAdapter leaves empty), newest first; the page's object is the last month
        answered ([year, month]), from which the next page goes back."""
        asked = (self.num(params, 'year', 0), self.num(params, 'month', 0))
        albums = sorted([a for a in self.coll('album')[0] if self.album_month(a) <= asked], key=lambda a: -int(a.get('time', 0)))
        months = list(dict.fromkeys(self.album_month(a) for a in albums))
        shown = months[:self.num(params, 'limit', 0) or len(months)]
        entries = []
        for year, month in shown:
            held = [a for a in albums if self.album_month(a) == (year, month)]
            entries.append({'type': 1, 'yearInfo': str(year), 'monthInfo': '%d月' % month})
            entries += [{'type': 2, 'albumList': (held[i:i + 2] + [None])[:2]} for i in range(0, len(held), 2)]
        return {'code': 200, 'data': entries, 'page': {'hasMore': len(months) > len(shown), 'object': list(shown[-1] if shown else asked)}}

    def album_dynamic(self, params):
        """An album's counts as Album.setAlbumDynamicInfo reads them: [on sale, whether the signed-in user has a paid order
        of it, sold, comments, collectors, shares (the events that share it), sale type]."""
        album = self.find('album', params.get('albumId'))
        if album is None:
            return {'code': 404, 'message': 'album %s not found' % params.get('albumId')}
        thread = album.get('threadId', '3_%d' % album['id'])
        comments = len([c for c in self.coll('comment')[0] if self.same_thread(c.get('threadId'), thread)])
        shares = len([e for e in self.coll('event')[0] if isinstance(e.get('resource'), dict)
                      and e['resource'].get('_type') == 'Album' and e['resource'].get('id') == album['id']])
        paid = any(o.get('userId') == self.user and str(o.get('albumId')) == str(album['id']) and o['status'] == 'paid'
                   for o in self.store.data.get('orders', []))
        return {'code': 200, 'data': [1 if album.get('onSale') else 0, 1 if paid else 0, int(album.get('soldCount', 0)), comments,
                                      len(self.relating_users('subscribe', 'album', album['id'])), shares, int(album.get('saleType', 0))]}

    # ---- radio programs
    def program_detail(self, params):
        """A program as the player reads it: with its main song, its radio and the radio's DJ."""
        program = self.find('program', params.get('programId'))
        if program is None:
            return {'code': 404, 'message': 'program %s not found' % params.get('programId')}
        radio = dict(self.find('radio', program.get('radioId')) or {})
        dj = self.find('user', radio.get('userId'))
        return {'code': 200, 'data': dict(program, radio=radio or None, dj=dj or program.get('dj'))}

    def program_create(self, params):
        """A recorded program published on the signed-in DJ's own radio, its sound the file uploaded to the object store
        (fileId): the new program's id."""
        radio = self.find('radio', params.get('radioId'))
        if radio is None:
            return {'code': 404, 'message': 'radio %s not found' % params.get('radioId')}
        if self.user is None or radio.get('userId') != self.user:
            return {'code': 403, 'message': 'not your radio'}
        sound = next((o for o in self.store.data.get('nosobjects', []) if o['fileId'] == self.num(params, 'fileId', 0)
                      and o.get('complete') and o.get('userId') == self.user), None)
        if sound is None:
            return {'code': 404, 'message': 'file %s not uploaded' % params.get('fileId')}
        song_ids = params.get('songIds') or '[]'
        song_ids = json.loads(song_ids) if isinstance(song_ids, str) else song_ids
        programs = self.select('program', {'radioId': radio['radioId']})
        cover = self.num(params, 'coverDocId', 0)
        program = {'id': self.store.new_id(), 'name': params.get('name'), 'introduction': params.get('introduction') or '',
                   'radioId': radio['radioId'], 'coverUrl': '/img/%d.jpg' % cover if cover > 0 else radio.get('picUrl'),
                   'mainSong': {'id': self.store.new_id(), 'name': params.get('name'), 'fileId': sound['fileId'], 'size': sound['size'],
                                'md5': sound['md5'], 'url': '/nos/%s/%s' % (sound['bucket'], sound['object'])},
                   'likedCount': 0, 'liked': False, 'serial': 1 + max([p.get('serial', 0) for p in programs] or [0]),
                   'songIds': [int(i) for i in song_ids], 'dj': radio.get('dj'), 'listenerCount': 0,
                   'createTime': self.num(params, 'publishTime', 0) or int(time.time() * 1000)}
        self.store.data['programs'].append(program)
        radio['programCount'] = len(programs) + 1
        return {'code': 200, 'data': program['id'], 'changed': True}

    def program_update(self, params):
        """A published program's name, introduction and cover (coverDocId; 0 keeps the cover) changed by its radio's DJ."""
        program = self.find('program', params.get('programId'))
        if program is None:
            return {'code': 404, 'message': 'program %s not found' % params.get('programId')}
        radio = self.find('radio', program.get('radioId')) or {}
        if self.user is None or radio.get('userId') != self.user:
            return {'code': 403, 'message': 'not your program'}
        cover = self.num(params, 'coverDocId', 0)
        program.update({'name': params.get('name'), 'introduction': params.get('introduction') or '',
                        'coverUrl': '/img/%d.jpg' % cover if cover > 0 else program.get('coverUrl')})
        return {'code': 200, 'data': True, 'changed': True}

    def radio_create(self, params):
        """A radio applied for by the signed-in user, answered whole as ApplyForRadioFragment reads it; a radio of the
        same name is refused with 511 in the page, as the fragment checks."""
        if self.user is None:
            return {'code': 301, 'message': 'login needed'}
        if any(r.get('name') == params.get('name') for r in self.coll('radio')[0]):
            return {'code': 200, 'data': None, 'page': {'intValue': 511}}
        radio_id = self.do_create('radio', params)['data']
        # the category picked by its id, the cover by the id of the uploaded image
        category = [c for c in self.coll('radioCategories')[0] if str(c['id']) == str(params.get('categoryId'))]
        cover = self.num(params, 'coverDocId', 0)
        self.find('radio', radio_id).update(category=category[0]['name'] if category else None, picUrl='/img/%d.jpg' % cover if cover > 0 else None,
                                            dj=self.brief(self.user))
        return {'code': 200, 'data': dict(self.find('radio', radio_id), dj=self.find('user', self.user)), 'changed': True}

    def radio_mine(self, params):
        """My radios: those the user made (created) and those the user subscribed (subscribed), latest first, a subscribed
        one with its newest program's name and the count of its programs out since the user last looked at it."""
        if self.user is None:
            return {'code': 301, 'message': 'login needed'}
        held = [(self.find('radio', s['targetId']), s) for s in reversed(self.radio_subscriptions())]
        return {'code': 200, 'data': {'created': [r for r in self.coll('radio')[0] if r.get('userId') == self.user],
                                      'subscribed': [dict(r, newProgramCount=self.new_programs(s, s.get('seen', 0)),
                                                          lastProgramName=self.latest_program_name(r)) for r, s in held if r]}}

    # ---- new programs of the subscribed radios: each subscription keeps when its user last looked at the radio (seen:
    # subscribed, or tapped it in My radios) and last opened My radios (listed), which My Music's row counts from
    def radio_subscriptions(self):
        return [r for r in self.relations() if r['userId'] == self.user and r['kind'] == 'subscribe' and r['resource'] == 'radio']

    def new_programs(self, subscription, since):
        """How many programs of the subscription's radio came out after since (a scheduled one counts once it is out)."""
        moment = int(time.time() * 1000)
        return len([p for p in self.select('program', {'radioId': subscription['targetId']}) if since < int(p.get('createTime', 0)) <= moment])

    def latest_program_name(self, radio):
        programs = sorted(self.select('program', {'radioId': radio['radioId']}), key=lambda p: int(p.get('createTime', 0)))
        return programs[-1]['name'] if programs else None

    def radio_subscribe(self, params):
        """Subscribes the signed-in user to the radio id; its programs count as new from then on."""
        reply = self.relation('radio', params, 'subscribe')
        for subscription in self.radio_subscriptions():
            subscription.setdefault('seen', int(time.time() * 1000))
        return reply

    def radio_clearnew(self, params):
        """The user opened My radios: My Music's row counts no program out until now as new (each radio keeps its own)."""
        if self.user is None:
            return {'code': 301, 'message': 'login needed'}
        for subscription in self.radio_subscriptions():
            subscription['listed'] = int(time.time() * 1000)
        return {'code': 200, 'data': True, 'changed': True}

    def radio_clearnewprograms(self, params):
        """The user tapped the subscribed radio radioId in My radios: none of its programs out until now is new."""
        if self.user is None:
            return {'code': 301, 'message': 'login needed'}
        subscription = next((s for s in self.radio_subscriptions() if str(s['targetId']) == str(params.get('radioId'))), None)
        if subscription is None:
            return {'code': 404, 'message': 'radio %s not subscribed' % params.get('radioId')}
        subscription['seen'] = int(time.time() * 1000)
        return {'code': 200, 'data': True, 'changed': True}

    def radio_created(self, params):
        """The radios that the user userId hosts (a profile's radios), latest first."""
        if self.find('user', params.get('userId')) is None:
            return {'code': 404, 'message': 'user %s not found' % params.get('userId')}
        return {'code': 200, 'data': [r for r in reversed(self.coll('radio')[0]) if str(r.get('userId')) == str(params.get('userId'))]}

    def radio_billboard(self, params):
        """A chart of the radio charts page (billboardType 0 the programs by their listeners, each with its radio; 1 the
        newest radios; 2 the radios by their subscribers), as RadioBillboardAdapter reads it; the page's longValue is
        when the chart was made. No earlier chart is kept, so every entry is new (lastRank -1)."""
        kind = self.num(params, 'billboardType', 0)
        if kind == 0:
            programs = sorted(self.coll('program')[0], key=lambda p: -int(p.get('listenerCount', 0)))
            rows = [{'type': 0, 'program': dict(p, radio=self.find('radio', p.get('radioId')), score=int(p.get('listenerCount', 0)),
                                                lastRank=p.get('lastRank', -1))} for p in programs]
        else:
            radios = sorted(self.coll('radio')[0], key=(lambda r: -r['radioId']) if kind == 1 else (lambda r: -int(r.get('subCount', 0))))
            rows = [{'type': kind, 'radio': dict(r, dj=self.find('user', r.get('userId')) or r.get('dj'), score=int(r.get('subCount', 0)),
                                                 lastRank=r.get('lastRank', -1))} for r in radios]
        reply = self.page(rows, {'limit': params.get('limit')})
        reply['page']['longValue'] = max([int(p.get('createTime', 0)) for p in self.coll('program')[0]] or [0])
        return reply

    def radio_recommend(self, params):
        """Discover's radio page as RadioHeaderFragment reads it, a page of groups (offset, limit): a title (type 0) over
        the programs by their listeners (type 1, each with its radio and why it is picked), a title over the radios in rows
        of three (type 2) and a title over the radios by their subscribers in rows of two (type 3). The first page
        (firstPage) also brings the covers of the chart's top three programs; withCategories the radio categories."""
        radios = self.coll('radio')[0]
        programs = sorted(self.coll('program')[0], key=lambda p: -int(p.get('listenerCount', 0)))
        hot = sorted(radios, key=lambda r: -int(r.get('subCount', 0)))
        groups = [{'type': 0, 'titleType': 1, 'title': '精彩节目推荐'}]
        for p in programs:
            radio = self.find('radio', p.get('radioId')) or {}
            groups.append({'type': 1, 'hotspotEntry': {'type': 0, 'program': dict(p, radio=radio or None, reason=radio.get('name', ''))}})
        groups.append({'type': 0, 'titleType': 2, 'title': '精选电台'})
        # each row has an entry for each of its cells, an empty cell a null entry
        groups += [{'type': 2, 'radioAndProgramSpotList': [{'type': 1, 'radio': dict(r, copyWriter=r.get('desc', r['name']))} for r in radios[i:i + 3]]
                    + [None] * (3 - len(radios[i:i + 3]))} for i in range(0, len(radios), 3)]
        groups.append({'type': 0, 'titleType': 3, 'title': '热门电台'})
        groups += [{'type': 3, 'radioAndProgramSpotList': [{'type': 2, 'radio': r} for r in hot[i:i + 2]] + [None] * (2 - len(hot[i:i + 2]))}
                   for i in range(0, len(hot), 2)]
        reply = self.page(groups, params)
        data = {'groups': reply['data']}
        if params.get('firstPage') in (True, 'true'):
            data['billboardCovers'] = [p.get('coverUrl') for p in programs[:3]]
        if params.get('withCategories') in (True, 'true'):
            found = {}
            for r in radios:
                found.setdefault(r.get('categoryId'), {'id': r.get('categoryId'), 'name': r.get('category'), 'type': 0,
                                                       'picUrl': '/img/radiocategory%s.png' % r.get('categoryId')})
            data['categories'] = list(found.values())
        reply['data'] = data
        return reply

    def radio_categories(self, params):
        """The radio categories that a radio's application picks from, as ApplyForRadioFragment2 reads them: each its id,
        name and icon."""
        return {'code': 200, 'data': [{'id': c['id'], 'name': c['name'], 'type': 0, 'picUrl': '/img/radiocategory%s.png' % c['id']}
                                      for c in self.coll('radioCategories')[0]]}

    def radio_category(self, params):
        """The hot tab of a radio category (categoryId) in its two sections: the category's newest radios (the first page
        only, NEW_RADIOS of them) and a page (offset, limit) of its radios by their subscribers, as
        getCategoryRadiosWithTitles puts them under their titles; a category with no radios has two empty sections."""
        radios = [r for r in self.coll('radio')[0] if str(r.get('categoryId')) == str(params.get('categoryId'))]
        hot = self.page(sorted(radios, key=lambda r: -int(r.get('subCount', 0))), params)
        newest = sorted(radios, key=lambda r: -r['radioId'])[:NEW_RADIOS] if self.num(params, 'offset', 0) == 0 else []
        hot['data'] = [newest, hot['data']]
        return hot

    def lockable_program(self, radio_id):
        """The radio's program that its listeners' likes unlock, as LockableProgram reads it, while it is locked."""
        for program in self.coll('program')[0]:
            if str(program.get('radioId')) == str(radio_id) and program.get('needLikeCount') and self.lock_state(program):
                return {'programId': program['id'], 'name': program['name'], 'status': self.lock_state(program), 'unlocking': True,
                        'needLikeCount': program['needLikeCount'], 'likeCount': self.likes_to_unlock(program),
                        'clientText': program.get('introduction', ''), 'unlockProgramStartTime': program.get('unlockTime', 0)}
        return None

    @staticmethod
    def lock_state(program):
        """A lockable program's state: its own (1 shown ahead, 2 waiting for likes) until its likes reach the count it
        needs, then 0, unlocked."""
        return 0 if int(program.get('likedCount', 0)) >= int(program.get('needLikeCount', 0)) else int(program.get('lockState', 2))

    @staticmethod
    def likes_to_unlock(program):
        """The likes a lockable program still needs, which RadioDetailFragment's likeCountDown shows before 个赞后解锁."""
        return max(int(program.get('needLikeCount', 0)) - int(program.get('likedCount', 0)), 0)

    def program_unlockprogress(self, params):
        """How far a lockable program is from unlocking, as RadioDetailFragment's ticker reads it: [the likes it still
        needs, the ms until the app asks again, its lock state]."""
        program = self.find('program', params.get('programId'))
        if program is None or not program.get('needLikeCount'):
            return {'code': 404, 'message': 'no lockable program %s' % params.get('programId')}
        return {'code': 200, 'data': [self.likes_to_unlock(program), UNLOCK_POLL_MS, self.lock_state(program)]}

    def program_bitrates(self, params):
        """The bit rates a program can be downloaded at, as DownloadHelper.downloadProgram reads them: those its main
        song's files are kept at, each with its file's size."""
        program = self.find('program', params.get('programId'))
        if program is None:
            return {'code': 404, 'message': 'program %s not found' % params.get('programId')}
        song = self.find('song', (program.get('mainSong') or {}).get('id'))
        return {'code': 200, 'data': [{'bitrate': b, 'size': len(song_bytes(song['id'], b))} for b in song_bitrates(song)] if song else []}

    # ---- MVs
    def mv_videos(self, mv):
        """An MV's qualities (resolutions) as VideoInfo reads them: each its size and url, no points to download."""
        size = len(song_bytes(int(str(mv['url']).rsplit('/', 1)[-1].split('.')[0])))
        return [{'id': mv['id'], 'br': br, 'size': size, 'url': mv['url'], 'point': 0} for br in mv.get('brs', [240, 480, 720])]

    def mv_detail(self, params):
        """An MV with its artist and qualities."""
        mv = self.find('mv', params.get('mvId'))
        if mv is None:
            return {'code': 404, 'message': 'mv %s not found' % params.get('mvId')}
        artist = self.find('artist', mv.get('artistId'))
        return {'code': 200, 'data': dict(mv, artists=[artist] if artist else [], downloadVideos=self.mv_videos(mv))}

    def mv_url(self, params):
        """The video of an MV at the quality br, or at its best below it."""
        mv = self.find('mv', params.get('mvId'))
        if mv is None:
            return {'code': 404, 'message': 'mv %s not found' % params.get('mvId')}
        videos = self.mv_videos(mv)
        fit = [v for v in videos if v['br'] <= self.num(params, 'br', 0)]
        return {'code': 200, 'data': fit[-1] if fit else videos[0]}

    def mv_downloadcheck(self, params):
        """Whether the MV may be downloaded at the quality br: 200, as no MV here costs points."""
        if self.find('mv', params.get('mvId')) is None:
            return {'code': 404, 'message': 'mv %s not found' % params.get('mvId')}
        return {'code': 200, 'data': 200}

    def mv_subscribe(self, params, on=True):
        """Collects (on) or drops the MVs mvId or mvIds."""
        wanted = self.ids({'ids': params.get('mvIds')}) or [str(params.get('mvId'))]
        return self.collect('mv', wanted, on, MAX_COLLECTED_MVS)

    def mv_unsubscribe(self, params):
        return self.mv_subscribe(params, False)

    def mv_sublist(self, params):
        """The MVs the user collected, latest first, a page of them."""
        if self.user is None:
            return {'code': 301, 'message': 'login needed'}
        held = [self.find('mv', i) for i in self.related_targets(self.user, 'subscribe', 'mv')]
        return self.page([m for m in held if m], params)

    def mv_filter(self, params):
        """The MVs that match the chosen value of each filter group (filters: group name -> value; a group's first value
        or no choice matches all), sorted as chosen; and the groups with their values."""
        chosen = params.get("filters") or {}
        if isinstance(chosen, str):
            chosen = json.loads(chosen)
        found = list(self.coll('mv')[0])
        for (group, values), key in zip(MV_FILTERS[:2], ('area', 'mvType')):
            value = chosen.get(group)
            if value not in (None, values[0]):
                found = [m for m in found if m.get(key) == value]
        if chosen.get(MV_FILTERS[2][0]) == MV_FILTERS[2][1][1]:
            found.sort(key=lambda m: -int(m.get('playCount', 0)))
        else:
            found.sort(key=lambda m: str(m.get('publishTime', '')), reverse=True)
        reply = self.page(found, params)
        reply['data'] = {'mvs': reply['data'], 'tags': [{'name': g, 'values': v} for g, v in MV_FILTERS]}
        return reply

    def mv_similar(self, params):
        """The MVs like the MV mvId: its artist's other MVs, then the other MVs of its area, most played first."""
        mv = self.find('mv', params.get('mvId'))
        if mv is None:
            return {'code': 404, 'message': 'mv %s not found' % params.get('mvId')}
        others = sorted([m for m in self.coll('mv')[0] if m['id'] != mv['id']], key=lambda m: -int(m.get('playCount', 0)))
        return {'code': 200, 'data': [m for m in others if m.get('artistId') == mv.get('artistId')]
                + [m for m in others if m.get('artistId') != mv.get('artistId') and m.get('area') == mv.get('area')]}

    def mv_toplist(self, params):
        """The MV chart of an area (area: the chart's tab, 0 内地 1 港台 2 欧美 3 日本 4 韩国), a page of its MVs, most played
        first, as MvBillboardAdapter reads it; the page's longValue is when the charts were made, all areas together (the
        store's newest MV's day), which SelectedMvFragment's header shows for an empty area too. No earlier chart is kept,
        so every MV is new on it (lastRank -1)."""
        areas = MV_FILTERS[0][1][1:]
        area = self.num(params, 'area', -1)
        if not 0 <= area < len(areas):
            return {'code': 404, 'message': 'no MV chart %s' % params.get('area')}
        ranked = sorted([m for m in self.coll('mv')[0] if m.get('area') == areas[area]], key=lambda m: -int(m.get('playCount', 0)))
        reply = self.page([dict(m, lastRank=m.get('lastRank', -1)) for m in ranked], params)
        days = [time.mktime(time.strptime(m['publishTime'], '%Y-%m-%d')) for m in self.coll('mv')[0] if m.get('publishTime')]
        reply['page']['longValue'] = int(max(days) * 1000) if days else 0
        return reply

    # ---- search and recommendations
    def search_search(self, params):
        """One page of what the keyword finds of one type (1 songs, 10 albums, 100 artists, 1000 playlists, 1002 users,
        1004 MVs, 1009 programs), as SearchResultFragment2 reads it: the results, the radios the keyword names (for
        programs), and when nothing is found the names it may have meant."""
        keyword = str(params.get('keyword') or '')
        resource, model = SEARCH_TYPES.get(self.num(params, 'type', 1), SEARCH_TYPES[1])
        found = self.select(resource, {}, keyword) if keyword else []
        if resource == 'artist':
            found = [self.artist_row(a) for a in found]
        if resource == 'song':
            found = self.song_rows(keyword)
        reply = self.page([dict(i, _type=model) for i in found], params)
        radios = self.select('radio', {}, keyword) if resource == 'program' and keyword else []
        corrections = []
        if keyword and not found:
            # "corrected to": a name the keyword is a slip of, one edit in three characters at most
            corrections = [str(i.get(k)) for i in self.coll(resource)[0] for k in NAMES
                           if i.get(k) and 0 < edits(keyword.lower(), str(i.get(k)).lower()) <= len(str(i.get(k))) // 3][:1]
        reply['data'] = {'results': reply['data'], 'radios': radios, 'corrections': corrections}
        return reply

    def song_rows(self, keyword):
        """The songs whose name or artist holds the keyword, one row for each artist: its first song, with the artist's
        other songs folded under it (shown by the row's 更多)."""
        low = keyword.lower()
        rows, firsts = [], {}
        for song in self.coll('song')[0]:
            artists = [str(a.get('name', '')) for a in song.get('artists', [])]
            if low not in song['musicName'].lower() and not any(low in a.lower() for a in artists):
                continue
            key = artists[0] if artists else ''
            if key in firsts:
                firsts[key].setdefault('foldSongs', []).append(song)
            else:
                firsts[key] = dict(song)
                rows.append(firsts[key])
        return rows

    def search_bestmatch(self, params):
        """The artists, then the albums, whose name is the keyword or holds it (the best-match block over the songs); none
        (null) where nothing matches, which the song results read as no result."""
        keyword = str(params.get('keyword') or '')
        if not keyword:
            return {'code': 200, 'data': []}
        artists = [dict(self.artist_row(a), _type='Artist') for a in self.coll('artist')[0] if keyword in a['name'] or a['name'] in keyword]
        albums = [dict(a, _type='Album') for a in self.coll('album')[0] if keyword in a['name'] or a['name'] in keyword]
        return {'code': 200, 'data': (artists + albums)[:2] or None}

    def song_similar(self, params):
        """What suits a song, by position: the playlists that hold it (not the users' liked songs), the other playable
        songs of its artist and of those playlists, and the users who like it."""
        song = self.find('song', params.get('songId'))
        if song is None:
            return {'code': 404, 'message': 'song %s not found' % params.get('songId')}
        holding = [p for p in self.coll('playlist')[0] if song['id'] in p.get('songIds', [])]
        playlists = [p for p in holding if p.get('specialType') != STAR_PLAYLIST]
        near = [s for s in self.coll('song')[0] if s.get('artistId') == song.get('artistId')]
        near += [s for p in playlists for i in p['songIds'] for s in self.coll('song')[0] if s['id'] == i]
        songs = list({s['id']: s for s in near if s['id'] != song['id'] and self.privilege(s)['playMaxLevel'] > 0}.values())
        users = [self.find('user', p['userId']) for p in holding if p.get('specialType') == STAR_PLAYLIST and p.get('userId') != self.user]
        return {'code': 200, 'data': [playlists, songs, [u for u in users if u]]}

    def song_sportresult(self, params):
        """A run's summary: its duration and steps, the calories they burn (0.04 kcal a step) and the picture of its
        step rate."""
        steps = self.num(params, 'steps', 0)
        return {'code': 200, 'data': {'duration': self.num(params, 'duration', 0), 'steps': steps, 'calorie': round(steps * 0.04, 1),
                                      'bpmPic': '/img/steprate%d.png' % self.num(params, 'stepRate', 0)}}

    def song_match(self, params):
        """The songs that local files are (files: their tags, each with its persistId): a song of the same name and length
        (the file's duration in seconds, as the app sends it, within 2 s), by the same artist when the file names one; the
        answer maps each persistId matched to its song."""
        files = params.get('files') or '[]'
        files = json.loads(files) if isinstance(files, str) else files
        matched = {}
        for entry in files:
            title = str(entry.get('title') or '').strip().lower()
            artist = str(entry.get('artist') or '').strip().lower()
            duration = self.num(entry, 'duration', -1)
            for song in self.coll('song')[0]:
                names = [str(a.get('name', '')).lower() for a in song.get('artists', [])]
                if (title and song['musicName'].lower() == title and (not artist or artist in names or artist.startswith('<'))
                        and abs(song.get('duration', 0) // 1000 - duration) <= 2):
                    matched[str(entry.get('persistId'))] = song
                    break
        return {'code': 200, 'data': matched}

    def song_matchfile(self, params):
        """The songs that a local file is, by its tags: those named its title, by its artist when it names one (a name
        in <> names none); limit of them."""
        title = str(params.get('title') or '').strip().lower()
        artist = str(params.get('artist') or '').strip().lower()
        found = [s for s in self.coll('song')[0] if title and s['musicName'].lower() == title
                 and (not artist or artist.startswith('<') or artist in [str(a.get('name', '')).lower() for a in s.get('artists', [])])]
        return {'code': 200, 'data': found[:self.num(params, 'limit', 0) or None]}

    def songs_to_offer(self):
        """The songs the signed-in user (or a guest) may play and has not put in the trash."""
        trashed = {i['id'] for i in self.coll('trash')[0] if self.user is not None and i.get('userId') == self.user}
        return [s for s in self.coll('song')[0] if self.privilege(s)['playMaxLevel'] > 0 and s['id'] not in trashed]

    def song_personalfm(self, params):
        """The personal FM's next songs: those the listener may play and has not put in the trash."""
        return {'code': 200, 'data': self.songs_to_offer()}

    def song_dailyrecommend(self, params):
        """The songs of the day of the signed-in user (or the guest): those the user may play and has not put in the trash."""
        if (self.user or self.guest_user()) is None:
            return {'code': 301, 'message': 'login needed'}
        return {'code': 200, 'data': self.songs_to_offer()}

    def song_newest(self, params):
        """The new songs of an area (areaType as NewMusicFragment names it: 7 华语, 96 欧美, 16 韩国, 8 日本), the songs of
        that area's artists, newest first (a song's publishTime, else its album's)."""
        area = NEW_SONG_AREAS.get(self.num(params, 'areaType', 0))
        if area is None:
            return {'code': 400, 'message': 'no such area %s' % params.get('areaType')}
        found = [s for s in self.coll('song')[0] if (self.find('artist', s.get('artistId')) or {}).get('area') == area]
        published = lambda s: int(s.get('publishTime') or (self.find('album', s.get('albumId')) or {}).get('time', 0))
        return {'code': 200, 'data': [dict(s, _type='MusicInfo') for s in sorted(found, key=lambda s: -published(s))]}

    # ---- rewards
    def reward_gift(self, params):
        """The thank-you gift giftId (or the first) that the artist sent for the item (itemId, rewardType: 1 a song, 2 a
        program), for a signed-in user who rewarded it; 404 for anyone else or no such gift."""
        if self.user is None:
            return {'code': 301, 'message': 'login needed'}
        reward = next((r for r in self.coll('reward')[0] if str(r['itemId']) == str(params.get('itemId'))
                       and str(r.get('rewardType')) == str(params.get('rewardType'))), None)
        rank = self.find('rewardrank', reward['targetId']) if reward else None
        if rank is None or self.user not in [u.get('userId') for u in rank.get('rewardUserInfos', [])]:
            return {'code': 404, 'message': 'no reward of this item by the user'}
        gifts = [g for g in self.store.data.get('rewardgifts', []) if g['itemId'] == reward['itemId'] and g['rewardType'] == reward['rewardType']
                 and str(params.get('giftId') or g['giftId']) == str(g['giftId'])]
        return {'code': 200, 'data': gifts[0]} if gifts else {'code': 404, 'message': 'no such gift'}

    # ---- song identification
    def song_identifyfile(self, params):
        """The song a local file is, from the decoded start of its sound (pcm: Base64 of mono 16-bit PCM at sampleRate):
        the song whose tone (server.py's wav) is the pitch its zero crossings give, or none. Its tags are not trusted."""
        try:
            pcm = base64.b64decode(str(params.get('pcm') or ''))
        except ValueError:
            return {'code': 400, 'message': 'pcm is not Base64'}
        rate = self.num(params, 'sampleRate', 0)
        samples = [s[0] for s in struct.iter_unpack('<h', pcm[:len(pcm) // 2 * 2])]
        if rate <= 0 or len(samples) < rate // 10 or max(abs(s) for s in samples) < 1000:
            return {'code': 200, 'data': None}
        crossings = sum(1 for a, b in zip(samples, samples[1:]) if (a < 0) != (b < 0))
        pitch = crossings * rate / (2 * len(samples))
        for song in self.coll('song')[0]:
            if abs(220 + (song['id'] % 12) * 40 - pitch) <= 15:
                return {'code': 200, 'data': song}
        return {'code': 200, 'data': None}

    def identify_upload(self, params):
        """A recording that identification matched, given to improve it: the object store's file (fileId) and the songs
        it was matched to (songIds), kept together; 404 when no such file was uploaded or no such song is known."""
        file_id = self.num(params, 'fileId', 0)
        held = next((o for o in self.store.data.get('nosobjects', []) if o['fileId'] == file_id and o.get('complete')), None)
        songs = [self.find('song', i) for i in self.ids({'ids': params.get('songIds')})]
        if held is None or not songs or not all(songs):
            return {'code': 404, 'message': 'no such recording or song'}
        self.store.data.setdefault('identifyuploads', []).append({'fileId': file_id, 'songIds': [s['id'] for s in songs],
                                                                  'userId': self.user, 'time': int(time.time() * 1000)})
        return {'code': 200, 'data': True, 'changed': True}

    def song_identify(self, params):
        """The song a recording is, from its features (DetectorHelper.fingerprint, Base64: for each frame of 128 samples
        at 8 kHz its loudness byte and its zero crossings): the song whose tone (server.py's wav) is the pitch of the loud
        frames, or none."""
        try:
            features = base64.b64decode(str(params.get('fingerprint') or ''))
        except ValueError:
            return {'code': 400, 'message': 'fingerprint is not Base64'}
        loud = [features[i + 1] for i in range(0, len(features) - 1, 2) if features[i] >= LOUD_FRAME]
        if len(loud) < 10:
            return {'code': 200, 'data': []}
        pitch = sum(loud) / len(loud) * 8000 / (2 * 128)
        for song in self.coll('song')[0]:
            if abs(220 + (song['id'] % 12) * 40 - pitch) <= 15:
                return {'code': 200, 'data': [song]}
        return {'code': 200, 'data': []}
