"""Part of the stand-in API server (server.py): songs, playlists, artists, lyrics, programs and MVs.

A song's fee (0 free, 1 members only, 32 sold on its own) says what an unpaid user may do with it: a free song plays and
downloads at 320k, a fee song neither plays nor downloads (its url answers -110, unpaid). Nobody here has paid.
"""
import hashlib
import time

# the bit rate every free song plays and downloads at
FREE_LEVEL = 320000


def song_bytes(song_id):
    """The tone server.py serves as the song's file."""
    import server
    return server.wav(song_id)


class Music:
    """Mixin of Api: the calls on songs, playlists, artists, lyrics, programs and MVs."""

    # ---- songs: privileges and urls
    def privilege(self, song):
        """What the signed-in user (unpaid) may do with song, as SongPrivilege.parse reads it."""
        fee = int(song.get('fee', 0))
        level = 0 if fee else FREE_LEVEL
        return {'id': song['id'], 'fee': fee, 'payed': 0, 'offlinestatus': 0, 'playMaxLevel': level, 'downMaxLevel': level,
                'freeLevel': level, 'maxbr': FREE_LEVEL}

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
