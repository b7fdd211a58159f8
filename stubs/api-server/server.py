#!/usr/bin/env python3
"""Stand-in for the app's API server (not the real service): a small HTTP server on 127.0.0.1 that answers the
app's "<resource>/<action>" requests (POST /eapi/<resource>/<action>, form field "params" holding JSON, as
com.netease.cloudmusic.api.ApiRequest sends them) from a JSON store that it seeds on first start, reads and writes.
It also serves the small images and songs it makes itself: /img/<name>.png and /song/<id>.wav.

Start:  python3 stubs/api-server/server.py [--port 8971] [--data DIR]
Point the app at it with the system property cloudmusic.api.host=127.0.0.1:8971 (or the file
cloudmusic-api.properties on the class path with host=127.0.0.1:8971).

Replies are {"code": 200, "data": ..., "page": {"hasMore": ..., "intValue": total, "longValue": cursor}}.
Codes: 200 ok, 301 login needed, 400 bad request, 404 not found, 501 unknown user, 502 wrong password.
"""
import argparse
import hashlib
import json
import math
import os
import struct
import sys
import threading
import time
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

from accounts import Accounts
from calls import Calls
from lookups import Lookups
from pages import Pages
from services import ServicesApi, faq_subject, seed_services, serve
from music import Music
from tastes import TasteCalls
from people import People
from music import Music
from background import Background

# resource -> (collection, id key, model type the client builds)
RESOURCES = {
    'song': ('songs', 'id', 'MusicInfo'), 'album': ('albums', 'id', 'Album'), 'artist': ('artists', 'id', 'Artist'),
    'playlist': ('playlists', 'id', 'PlayList'), 'mv': ('mvs', 'id', 'MV'), 'radio': ('radios', 'radioId', 'Radio'),
    'program': ('programs', 'id', 'Program'), 'user': ('users', 'userId', 'Profile'), 'comment': ('comments', 'commentId', 'Comment'),
    'message': ('messages', 'id', 'PrivateMessageDetail'), 'event': ('events', 'id', 'UserTrack'),
    'activity': ('activities', 'actId', 'TrackActivity'), 'banner': ('banners', 'id', 'Banner'), 'tag': ('tags', 'id', 'TagsEntry'),
    'toplist': ('toplists', 'id', 'Billboard'), 'subject': ('subjects', 'id', 'Subject'), 'lyric': ('lyrics', 'id', 'LyricInfo'),
    'alarm': ('alarms', 'id', None), 'theme': ('themes', 'id', None), 'reward': ('rewards', 'itemId', 'MusicRewardInfo'),
    'live': ('lives', 'id', 'LiveInfo'), 'image': ('images', 'id', None), 'ad': ('ads', 'id', 'Ad'),
    'notice': ('notices', 'id', 'Message'), 'mention': ('mentions', 'id', 'NewForwardData'),
    'rcmd': ('rcmds', 'id', 'MainPagerRcmdEntryGroup'), 'trash': ('trash', 'id', 'MusicInfo'),
    'rewardrank': ('rewardranks', 'id', 'RewardedPeopleRankInfo'), 'unique': ('uniques', 'id', 'UniqueResourceEntry'),
    'school': ('schools', 'id', None),
}
NAME_KEYS = ('name', 'musicName', 'nickname', 'userName', 'content', 'title', 'keyword', 'description', 'desc')
PARENT_KEYS = ('userId', 'artistId', 'albumId', 'playlistId', 'radioId', 'threadId', 'creatorId', 'mvId', 'categoryId', 'toUserId', 'actId')
# relation actions: flag set on the item, its counter, value
RELATIONS = {
    'subscribe': ('subscribed', 'subCount', True), 'unsubscribe': ('subscribed', 'subCount', False),
    'like': ('liked', 'likedCount', True), 'unlike': ('liked', 'likedCount', False),
    'follow': ('following', 'followeds', True), 'unfollow': ('following', 'followeds', False),
    'block': ('inBlacklist', None, True), 'unblock': ('inBlacklist', None, False),
}


def seed():
    """The store a fresh server starts with: a few of each kind, linked by ids."""
    users = [
        {'userId': 1, 'nickname': '测试用户', 'userName': '13800000000', 'email': 'test@example.com', 'password': '123456',
         'avatarUrl': '/img/user1.png', 'signature': '听歌', 'gender': 1, 'follows': 1, 'followeds': 1, 'playlist': 2, 'points': 10},
        {'userId': 2, 'nickname': '歌单达人', 'userName': '13900000000', 'email': 'dj@example.com', 'password': '654321',
         'avatarUrl': '/img/user2.png', 'signature': '做电台', 'gender': 2, 'follows': 0, 'followeds': 3, 'playlist': 1,
         'lat': 30.27, 'lng': 120.15, 'authStatus': 2},
        # a musician (user type 4, a verified account) who is the artist 林一
        {'userId': 3, 'nickname': '林一', 'userName': '13300000003', 'email': 'lin@example.com', 'password': '111111',
         'avatarUrl': '/img/user3.png', 'signature': '唱歌', 'gender': 1, 'follows': 0, 'followeds': 1, 'playlist': 0,
         'userType': 4, 'authStatus': 1, 'artistId': 11},
    ]
    # the points each user holds (userPoint: what sign-in, shares and likes earn, and points purchases spend)
    users[1]['userPoint'] = {'status': 1, 'balance': 120}
    artists = [{'id': 11, 'name': '林一', 'image': '/img/artist11.png', 'musicSize': 2, 'briefDesc': '歌手'},
               {'id': 12, 'name': '周二', 'image': '/img/artist12.png', 'musicSize': 2, 'briefDesc': '乐队'}]
    # each artist's area (1 华语), category (area * 1000 + 1 male, 3 group), the first letter of its name and its intro (music.py)
    for artist, category, initial, intro in ((artists[0], 1001, 'L', [['代表作', '晴天']]), (artists[1], 1003, 'Z', [['成员', '周二乐队四人']])):
        artist.update(area=1, category=category, initial=initial, intro=intro)
    # the artist 林一 has an account: user 3 (the artist page's profile button opens it)
    artists[0]['accountId'] = 3
    albums = [{'id': 21, 'name': '第一张', 'image': '/img/21.jpg', 'imageDocId': 21, 'artistId': 11, 'artist': artists[0], 'songSize': 2,
               'company': '独立', 'time': 1500000000000},
              {'id': 22, 'name': '夏天', 'image': '/img/22.jpg', 'imageDocId': 22, 'artistId': 12, 'artist': artists[1], 'songSize': 2,
               'company': '独立', 'time': 1510000000000},
              # a second album of the same month (11月 2017), which the new albums list shows beside 夏天 (music.py)
              {'id': 23, 'name': '秋天', 'image': '/img/23.jpg', 'imageDocId': 23, 'artistId': 12, 'artist': artists[1], 'songSize': 0,
               'company': '独立', 'time': 1509900000000}]
    # each album's comment thread, in the form the app builds (3 the album type)
    for album in albums:
        album['threadId'] = '3_%d' % album['id']
    songs = []
    for i, (name, album, artist) in enumerate([('晴天', 0, 0), ('雨后', 0, 0), ('海边', 1, 1), ('夜路', 1, 1)]):
        sid = 101 + i
        songs.append({'id': sid, 'musicName': name, 'duration': 3000, 'albumId': albums[album]['id'], 'artistId': artists[artist]['id'],
                      'album': {'id': albums[album]['id'], 'name': albums[album]['name'], 'image': albums[album]['image'],
                                'imageDocId': albums[album]['imageDocId']},
                      'artists': [artists[artist]], 'mvId': 41 if sid == 101 else 0, 'currentBitRate': 128000,
                      'url': '/song/%d.wav' % sid, 'fee': 0, 'songBPM': (100, 128, 150, 172)[i]})
    # a song for members only (fee 1) and one sold on its own (fee 32), listed under no album or artist (music.py)
    for sid, name, fee in ((105, '星光', 1), (106, '旧信', 32)):
        songs.append(dict(songs[0], id=sid, musicName=name, albumId=0, artistId=0, mvId=0, url='/song/%d.wav' % sid, fee=fee))
    # a song taken off for its copyright, with the notice the app shows for it (lookups.py)
    songs.append(dict(songs[0], id=107, musicName='远方', albumId=0, artistId=0, mvId=0, url='/song/107.wav', offlinestatus=-1,
                      copyrightToast='因版权方要求，该歌曲暂时下架'))
    # a Japanese artist (area 4) and its single, newer than the albums: the new songs' Japanese tab (music.py)
    artists.append({'id': 13, 'name': '森田', 'image': '/img/artist13.png', 'musicSize': 1, 'briefDesc': '歌手', 'area': 4, 'category': 4001,
                    'initial': 'S', 'intro': []})
    songs.append(dict(songs[0], id=108, musicName='樱花', albumId=0, artistId=13, mvId=0, url='/song/108.wav', artists=[artists[2]],
                      album={'id': 0, 'name': '樱花'}, publishTime=1520000000000, songBPM=140))
    # the bit rates a song's files are kept at (music.py): 128k each, 林一's songs also 320k
    for song in songs[:2]:
        song['bitrates'] = [128000, 320000]
    playlists = [
        {'id': 31, 'name': '我喜欢的音乐', 'userId': 1, 'createUser': {'userId': 1, 'nickname': '测试用户'}, 'coverUrl': '/img/31.jpg', 'coverDocId': 31,
         'musicCount': 2, 'songIds': [101, 102], 'specialType': 5, 'tags': ['流行'], 'description': '', 'subscribed': False, 'subCount': 0, 'playCount': 10},
        {'id': 32, 'name': '夏日歌单', 'userId': 2, 'createUser': {'userId': 2, 'nickname': '歌单达人'}, 'coverUrl': '/img/32.jpg', 'coverDocId': 32,
         'musicCount': 3, 'songIds': [102, 103, 104], 'tags': ['夏天', '流行'], 'description': '适合夏天', 'subscribed': False,
         'subCount': 5, 'playCount': 100, 'highQuality': True},
    ]
    for p in playlists:
        p['bookedCount'] = p['subCount']
    # each MV's type, publish time and qualities (resolutions) (music.py)
    mvs = [{'id': 41, 'name': '晴天 MV', 'artistId': 11, 'artistName': '林一', 'cover': '/img/mv41.png', 'duration': 3000,
            'subscribed': False, 'subCount': 0, 'playCount': 7, 'url': '/song/101.wav', 'area': '内地', 'mvType': '官方版',
            'publishTime': '2017-07-14', 'brs': [240, 480, 720]},
           {'id': 42, 'name': '海边 MV', 'artistId': 12, 'artistName': '周二', 'cover': '/img/mv42.png', 'duration': 3000,
            'subscribed': False, 'subCount': 0, 'playCount': 3, 'url': '/song/103.wav', 'area': '港台', 'mvType': '现场版',
            'publishTime': '2017-11-06', 'brs': [240, 480]},
           {'id': 43, 'name': '雨后 MV', 'artistId': 11, 'artistName': '林一', 'cover': '/img/mv43.png', 'duration': 3000,
            'subscribed': False, 'subCount': 0, 'playCount': 5, 'url': '/song/102.wav', 'area': '内地', 'mvType': '现场版',
            'publishTime': '2016-03-01', 'brs': [240, 480, 720]},
           {'id': 44, 'name': '夜路 MV', 'artistId': 12, 'artistName': '周二', 'cover': '/img/mv44.png', 'duration': 3000,
            'subscribed': False, 'subCount': 0, 'playCount': 9, 'url': '/song/104.wav', 'area': '港台', 'mvType': '官方版',
            'publishTime': '2018-02-10', 'brs': [240]}]
    # two MVs of the service's own making (the MV channel's in-house entry filters by that type, music.py; its list shows MVs
    # in pairs)
    for mid, name, artist, song, published in ((45, '夏夜现场 MV', artists[0], 101, '2018-07-20'), (46, '海风 MV', artists[1], 103, '2018-06-01')):
        mvs.append({'id': mid, 'name': name, 'artistId': artist['id'], 'artistName': artist['name'], 'cover': '/img/mv%d.png' % mid,
                    'duration': 3000, 'subscribed': False, 'subCount': 0, 'playCount': 0, 'url': '/song/%d.wav' % song, 'area': '内地',
                    'mvType': '网易出品', 'publishTime': published, 'brs': [240, 480]})
    radios = [{'radioId': 51, 'name': '午夜电台', 'userId': 2, 'categoryId': 1, 'category': '情感', 'picUrl': '/img/radio51.png',
               'programCount': 2, 'subscribed': False, 'subCount': 2, 'desc': '晚上听', 'dj': {'userId': 2, 'nickname': '歌单达人'}}]
    # a program's cover is named by its number (the doc id that Program.getCoverDocId reads); its DJ is its radio's
    programs = [{'id': 61, 'name': '第一期', 'radioId': 51, 'coverUrl': '/img/1061.png', 'mainSong': songs[2], 'duration': 3000,
                 'likedCount': 0, 'liked': False, 'serial': 1, 'songIds': [103, 104], 'dj': radios[0]['dj'], 'listenerCount': 12},
                {'id': 62, 'name': '第二期', 'radioId': 51, 'coverUrl': '/img/1062.png', 'mainSong': songs[3], 'duration': 3000,
                 'likedCount': 0, 'liked': False, 'serial': 2, 'songIds': [104], 'dj': radios[0]['dj']}]
    # when each program was made, how often it was played and what it tells of (the program player shows them)
    for program, created, listeners, intro in ((programs[0], 1600000000000, 12, '午夜的第一期：海边和夜路'),
                                               (programs[1], 1600600000000, 5, '第二期只放一首夜路')):
        program.update(createTime=created, listenerCount=listeners, introduction=intro)
    # the second program unlocks when it has 3 likes (lockState 2: waiting for them, music.py)
    programs[1].update(needLikeCount=3, lockState=2)
    # a comment thread is named "<resource type>_<resource id>" (an event's "2_<event id>_<its user's id>")
    comments = [{'commentId': 71, 'threadId': '4_101', 'content': '好听', 'userId': 2, 'user': {'userId': 2, 'nickname': '歌单达人'},
                 'time': 1600000000000, 'likedCount': 1, 'liked': False},
                # a comment on the user's playlist, which the user receives
                {'commentId': 72, 'threadId': '0_31', 'content': '歌单不错', 'userId': 2, 'user': {'userId': 2, 'nickname': '歌单达人'},
                 'toUserId': 1, 'resourceType': 0, 'resourceId': 31, 'time': 1600000100000, 'likedCount': 0, 'liked': False}]
    messages = [{'id': 81, 'userId': 2, 'toUserId': 1, 'msg': '你好', 'time': 1600000000000}]
    events = [{'id': 91, 'userId': 2, 'user': {'userId': 2, 'nickname': '歌单达人'}, 'msg': '分享单曲', 'eventTime': 1600000000000,
               'showTime': 1600000000000, 'commentThreadId': '2_91_2', 'actId': 95, 'likedCount': 0, 'commentCount': 0, 'forwardCount': 0, 'type': 18,
               'resource': dict(songs[0], _type='MusicInfo')}]
    # the musician's own posts, older than that share: user 2, who follows both, has more than the friends page's 10 a page
    events += [{'id': 171 + i, 'userId': 3, 'user': {'userId': 3, 'nickname': '林一'}, 'msg': '练歌第%d天' % (i + 1),
                'eventTime': 1590000000000 + i * 86400000, 'showTime': 1590000000000 + i * 86400000, 'commentThreadId': '2_%d_3' % (171 + i),
                'likedCount': 0, 'commentCount': 0, 'forwardCount': 0, 'type': 35} for i in range(10)]
    # one ad a slot (its type, the area the screens ask for: 81 the running radio's icon and dialog, 82 its summary, 91 the alarm
    # settings' banner), shown from startTime until endTime; a tap opens its app link (lookups.py)
    ads = [{'id': 151, 'type': 81, 'titlePicUrl': '/img/ad151t.png', 'imageUrl': '/img/ad151.png', 'text': '跑步歌单',
            'redirectUrl': 'orpheus://playlist/32', 'startTime': 1500000000000, 'endTime': 4100000000000},
           {'id': 152, 'type': 82, 'imageUrl': '/img/ad152.png', 'text': '新专辑', 'redirectUrl': 'orpheus://album/22',
            'startTime': 1500000000000, 'endTime': 4100000000000},
           {'id': 153, 'type': 91, 'imageUrl': '/img/ad153.png', 'text': '午夜电台', 'redirectUrl': 'orpheus://radio/51',
            'startTime': 1500000000000, 'endTime': 4100000000000}]
    return {
        'nextId': 1000, 'sessions': {}, 'users': users, 'artists': artists, 'albums': albums, 'songs': songs, 'playlists': playlists,
        'mvs': mvs, 'radios': radios, 'programs': programs, 'comments': comments, 'messages': messages, 'events': events,
        # the radio categories (a radio's categoryId and category name one of them), which an application picks from
        'radioCategories': [{'id': 1, 'name': '情感'}, {'id': 2, 'name': '音乐故事'}, {'id': 3, 'name': '脱口秀'}, {'id': 4, 'name': '旅途'},
                            {'id': 5, 'name': '校园'}, {'id': 6, 'name': '读书'}],
        # who follows, subscribes, likes or blocks what (accounts.py): users 1 and 2 follow each other
        'relations': [{'userId': 1, 'kind': 'follow', 'resource': 'user', 'targetId': 2},
                      {'userId': 2, 'kind': 'follow', 'resource': 'user', 'targetId': 1},
                      # user 2 follows the musician, who collected playlist 32 and subscribed radio 51 after its two programs
                      {'userId': 2, 'kind': 'follow', 'resource': 'user', 'targetId': 3},
                      {'userId': 3, 'kind': 'subscribe', 'resource': 'playlist', 'targetId': 32},
                      {'userId': 3, 'kind': 'subscribe', 'resource': 'radio', 'targetId': 51, 'seen': 1600700000000}],
        # a topic's page, its comment thread (type 11) and the resource it is about (its main resource, as a share names it); its
        # cover (coverUrl) and the picture that the topics list shows of it (sharePicUrl)
        'activities': [{'actId': 95, 'title': '夏天的歌', 'participateCount': 1, 'url': '/m/activity/95', 'threadId': '11_95',
                        'mainResource': '夏日歌单', 'mainResourceType': 0, 'mainResourceId': 32,
                        'coverUrl': '/img/activity95.png', 'sharePicUrl': '/img/activity95.png'},
                       # a star topic (topicType 1): a meeting with the artist, whose start each user may be reminded of (people.py)
                       {'actId': 96, 'title': '林一见面会', 'topicType': 1, 'enableNotifySetting': True, 'participateCount': 0,
                        'meetingBeginTime': 1893456000000, 'meetingEndTime': 1893463200000,
                        'coverUrl': '/img/activity96.png', 'sharePicUrl': '/img/activity96.png'}],
        # a concert of an artist, shown over the comments of the artist's songs and albums
        'concerts': [{'id': 151, 'artistId': 12, 'name': '周二 夏日演唱会', 'cover': '/img/concert151.png', 'url': '/m/concert/151',
                      'formatTime': '2017-08-01', 'likeCount': 0}],
        # mail accounts that no user has bound, each with its password (accounts.py)
        'mailaccounts': [{'email': 'me@example.com', 'password': 'mail123'}],
        # sign-in codes that a web page shows as a QR code (accounts.py), each for its platform
        'qrlogins': [{'codeKey': 'qr-123', 'platform': '网页版', 'state': 'new'}],
        'banners': [{'id': 1, 'imageUrl': '/img/banner1.png', 'targetId': 32, 'targetType': 1000}],
        # each tag entry also names its category and the tags listed under it (the class chooser shows them so)
        'tags': [{'id': 1, 'name': '流行', 'category': '风格', 'tags': [{'name': '流行'}, {'name': '摇滚'}]},
                 {'id': 2, 'name': '夏天', 'category': '场景', 'tags': [{'name': '夏天'}]},
                 {'id': 3, 'name': '摇滚', 'category': '情感', 'tags': [{'name': '安静'}]}],
        # the Discover page's taste tags: a group each (type), one or more of a group chosen (multi)
        'rcmdtags': [{'type': 1, 'multi': False, 'name': '华语'}, {'type': 1, 'multi': False, 'name': '欧美'},
                     {'type': 2, 'multi': True, 'name': '流行'}, {'type': 2, 'multi': True, 'name': '摇滚'},
                     {'type': 3, 'multi': True, 'name': '安静'}],
        # the charts of Discover's charts page: an official chart (billboardType 1) shows its top three songs (music.py)
        'toplists': [{'id': 1, 'name': '新歌榜', 'songIds': [104, 103, 102], 'billboardType': 1, 'coverImgUrl': '/img/toplist1.png',
                      'updateFrequency': '每天更新'}],
        'subjects': [{'id': 1, 'title': '常见问题', 'content': '如何收藏歌单', 'url': '/m/subject/1', 'creator': {'userId': 2, 'nickname': '歌单达人'},
                      'threadId': '6_1', 'likedCount': 0, 'mainTitle': '常见问题', 'coverUrl': '/img/subject1.png',
                      # what a shared subject's box shows: its wide picture and its summary
                      'rectanglePicUrl': '/img/subject1r.png', 'summary': '收藏、分享和下载歌单的问答',
                      # the resources (type, id) the subject is about: their comments show it
                      'resources': [[0, 31], [4, 101]]},
                     faq_subject(),
                     # the subjects that tell each version's new features (calls.py)
                     {'id': 2, 'title': '新功能', 'content': '歌词海报', 'url': '/m/subject/2', 'creator': {'userId': 2, 'nickname': '歌单达人'},
                      'mainTitle': '新功能：歌词海报', 'features': True, 'publishTime': 1500000000000},
                     {'id': 3, 'title': '新功能', 'content': '听歌识曲', 'url': '/m/subject/3', 'creator': {'userId': 2, 'nickname': '歌单达人'},
                      'mainTitle': '新功能：听歌识曲', 'features': True, 'publishTime': 1600000000000}],
        # the columns a user writes, each holding subjects (articles) from the day it added them (people.py)
        'columns': [{'id': 201, 'userId': 2, 'name': '歌单小课堂', 'coverUrl': '/img/column201.png',
                     'articles': [{'subjectId': 1, 'addTime': 1600000500000}, {'subjectId': 198002, 'addTime': 1600086900000}]}],
        # what the user is told of: playlist collected (type 10), and a post that mentions the user (atType 1)
        'notices': [{'id': 111, 'type': 10, 'toUserId': 1, 'from': {'userId': 2, 'nickname': '歌单达人'}, 'createTime': 1600000200000,
                     'time': 1600000200000, 'playList': {'id': 31, 'name': '我喜欢的音乐'}}],
        'mentions': [{'id': 121, 'atType': 1, 'toUserId': 1, 'atUser': {'userId': 2, 'nickname': '歌单达人'}, 'atTime': 1600000300000,
                      'time': 1600000300000, 'eventOrCommentEvent': {'id': 92, 'user': {'userId': 2, 'nickname': '歌单达人'},
                                                                     'msg': '@测试用户 一起听', 'eventTime': 1600000300000, 'type': 35}}],
        # the Discover page's recommendations: rows of a section (its type, its view type), one entry a slot, null an empty slot
        'rcmds': [{'id': 1, 'titleType': 'TYPE_RCMD_PLAYLIST', 'viewType': 0, 'mainPagerRcmdEntryList': [
                      {'id': 32, 'name': '夏日歌单', 'picUrl': '/img/32.jpg', 'copywriter': '适合夏天', 'playCount': 100},
                      {'id': 31, 'name': '我喜欢的音乐', 'picUrl': '/img/31.jpg', 'copywriter': '', 'playCount': 10}, None]},
                  {'id': 2, 'titleType': 'TYPE_RCMD_NEW_MUSIC', 'viewType': 2, 'mainPagerRcmdEntryList': [
                      {'id': 22, 'name': '夏天', 'artistName': '周二', 'picUrl': '/img/22.jpg'},
                      {'id': 21, 'name': '第一张', 'artistName': '林一', 'picUrl': '/img/21.jpg'}, None]},
                  {'id': 3, 'titleType': 'TYPE_RCMD_SELECTED_MV', 'viewType': 3, 'mainPagerRcmdEntryList': [
                      {'id': 41, 'name': '晴天 MV', 'artistName': '林一', 'picUrl': '/img/mv41.png', 'copywriter': '晴天 MV'}, None]}],
        'lyrics': [{'id': 101, 'lyric': '[00:00.00]晴天\n[00:01.00]第一句'}],
        # alarm rings to download: the tone file it serves and its size
        'alarms': [{'id': 1, 'title': '清晨', 'smallCover': '/img/alarm1.png', 'bigCover': '/img/alarm1b.png', 'audioUrl': '/song/1.wav',
                    'fileSize': 16044, 'vip': False, 'new': True}],
        # what was rewarded (rewardType 1 a song, 2 a program), counted all-time and this week; each names its rank (targetId)
        'rewards': [{'itemId': 101, 'rewardType': 1, 'targetId': 141, 'rewardArtistId': 11, 'rewardSongName': '晴天', 'artistName': '林一',
                     'albumName': '第一张', 'albumPicUrl': '/img/21.jpg', 'rewardCount': 12, 'weekCount': 2, 'canReward': True},
                    {'itemId': 103, 'rewardType': 1, 'targetId': 142, 'rewardArtistId': 12, 'rewardSongName': '海边', 'artistName': '周二',
                     'albumName': '夏天', 'albumPicUrl': '/img/22.jpg', 'rewardCount': 5, 'weekCount': 4, 'canReward': True}],
        # a rewarded item's place in the ranking and who rewarded it
        'rewardranks': [{'id': 141, 'name': '晴天', 'rank': 1, 'coverUrl': '/img/21.jpg',
                         'rewardUserInfos': [{'userId': 2, 'userName': '歌单达人', 'userAvatar': '/img/user2.png'}]},
                        {'id': 142, 'name': '海边', 'rank': 2, 'coverUrl': '/img/22.jpg',
                         'rewardUserInfos': [{'userId': 1, 'userName': '测试用户', 'userAvatar': '/img/user1.png'}]}],
        # the thank-you gifts artists send those who rewarded an item (giftType 1 a letter, 3 a photo) (music.py)
        'rewardgifts': [{'giftId': 151, 'itemId': 103, 'rewardType': 1, 'giftType': 1, 'artistName': '周二', 'itemName': '海边',
                         'artistPicUrl': '/img/artist12.png', 'signaturePicUrl': '/img/sign12.png', 'thanksWord': '谢谢你的打赏，夏天见'},
                        # a video of thanks (giftType 2) and the words its share card shows (*num*: the rewards)
                        {'giftId': 152, 'itemId': 103, 'rewardType': 1, 'giftType': 2, 'artistName': '周二', 'itemName': '海边',
                         'artistPicUrl': '/img/artist12.png', 'shareText': '《海边》收到了*num*次打赏，周二录了视频感谢大家'}],
        # exclusive releases: what they open (resourceType 0 a playlist, 5 an MV, 14 a radio) and its id
        'uniques': [{'id': 1, 'resourceId': 32, 'resourceType': 0, 'resourceName': '独家：夏日歌单', 'resourcePicUrl': '/img/32.jpg',
                     'resourceTime': 1600000400000},
                    {'id': 2, 'resourceId': 41, 'resourceType': 5, 'resourceName': '独家：晴天 MV', 'resourcePicUrl': '/img/mv41.png',
                     'resourceTime': 1600000300000},
                    {'id': 3, 'resourceId': 51, 'resourceType': 14, 'resourceName': '独家：午夜电台', 'resourcePicUrl': '/img/radio51.png',
                     'resourceTime': 1600000200000}],
        'schools': [{'id': 1, 'name': '西湖大学', 'lat': 30.13, 'lng': 120.08}, {'id': 2, 'name': '钱塘学院', 'lat': 30.30, 'lng': 120.35},
                    {'id': 3, 'name': '北方大学', 'lat': 39.99, 'lng': 116.31}],
        # a live show that is over (status 2: its poster instead of the video), its screens' streams (quality, url), its teams'
        # artists and the users' votes
        # (a coloured barrage costs barragePoint points, a user has voteLimit votes, the app polls every pollWait ms; the artist
        # each user supports)
        'lives': [{'id': 131, 'title': '夏夜现场', 'liveDesc': '林一和周二的现场', 'liveStatus': 2, 'voteEnabled': True, 'mobileCycle': 10,
                   'barragePoint': 2, 'voteLimit': 20, 'pollWait': 3000,
                   'liveOverPic': '/img/live131.png', 'screens': ['主机位'], 'streams': [[['标清', '/song/101.wav']]],
                   'artists': [{'id': 11, 'name': '林一', 'imageUrl': '/img/artist11.png', 'team': 1, 'votedCount': 5},
                               {'id': 12, 'name': '周二', 'imageUrl': '/img/artist12.png', 'team': 2, 'votedCount': 3}],
                   'users': [{'userId': 2, 'nickname': '歌单达人', 'votedCount': 4, 'rank': '1'}], 'supports': {'2': 11}}],
        
        # how often each user listened to a song, this week and all time
        'listens': [{'userId': 2, 'songId': 103, 'weekCount': 6, 'allCount': 40}, {'userId': 2, 'songId': 101, 'weekCount': 2, 'allCount': 55},
                    {'userId': 1, 'songId': 102, 'weekCount': 3, 'allCount': 9}],
        'images': [], 'ads': ads, 'logs': [],
        **seed_services(),
        'info': {},
    }


class Store:
    def __init__(self, folder):
        self.folder = folder
        self.path = os.path.join(folder, 'store.json')
        self.lock = threading.RLock()
        os.makedirs(os.path.join(folder, 'files'), exist_ok=True)
        if os.path.exists(self.path):
            with open(self.path, encoding='utf-8') as f:
                self.data = json.load(f)
        else:
            self.data = seed()
            self.save()

    def save(self):
        tmp = self.path + '.tmp'
        with open(tmp, 'w', encoding='utf-8') as f:
            json.dump(self.data, f, ensure_ascii=False, indent=1)
        os.replace(tmp, self.path)

    def new_id(self):
        self.data['nextId'] += 1
        return self.data['nextId']


def png(seed_text, size=16):
    """A solid-colour PNG whose colour follows from its name."""
    digest = hashlib.md5(seed_text.encode()).digest()
    row = b'\x00' + bytes(digest[:3]) * size
    raw = row * size

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def image_type(body):
    """The content type of an image's bytes, told by their first bytes: JPEG, PNG, GIF or WebP."""
    for magic, kind in ((b'\xff\xd8\xff', 'image/jpeg'), (b'\x89PNG', 'image/png'), (b'GIF8', 'image/gif')):
        if body.startswith(magic):
            return kind
    return 'image/webp' if body[:4] == b'RIFF' and body[8:12] == b'WEBP' else 'application/octet-stream'


def wav(song_id, seconds=1.0, rate=8000):
    """A short mono tone; the pitch follows from the song id."""
    freq = 220 + (song_id % 12) * 40
    samples = b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * freq * i / rate))) for i in range(int(rate * seconds)))
    return (b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate * 2, 2, 16)
            + b'data' + struct.pack('<I', len(samples)) + samples)


class Api(TasteCalls, Accounts, People, Music, ServicesApi, Background, Calls, Lookups, Pages):
    """The generic handlers: one per action, each working on the resource's collection."""

    def __init__(self, store, base_url):
        self.store = store
        self.base = base_url

    def handle(self, resource, action, params, token, guest=None):
        with self.store.lock:
            self.user = self.store.data['sessions'].get(token or '', None)
            self.guest = guest
            # a call with a meaning of its own has its handler <resource>_<action>(params); the rest are generic
            own = getattr(self, resource + '_' + action, None)
            handler = getattr(self, 'do_' + action, None)
            if own is None and handler is None:
                return {'code': 400, 'message': 'unknown action ' + action}
            reply = own(params) if own is not None else handler(resource, params)
            if reply.get('changed'):
                del reply['changed']
                self.store.save()
            if 'data' in reply:
                reply['data'] = self.out(self.with_flags(reply['data'], resource), resource)
            return reply

    # ---- helpers
    def coll(self, resource):
        name, key, _ = RESOURCES.get(resource, (resource, 'id', None))
        return self.store.data.setdefault(name, []), key

    def find(self, resource, item_id):
        items, key = self.coll(resource)
        for item in items:
            if str(item.get(key)) == str(item_id):
                return item
        return None

    def out(self, value, resource, top=True):
        """Adds the model type to the items of the reply and makes file paths absolute."""
        if isinstance(value, list):
            return [self.out(v, resource, top) for v in value]
        if isinstance(value, str) and (value.startswith('/img/') or value.startswith('/song/') or value.startswith('/m/')):
            return self.base + value
        if isinstance(value, dict):
            result = {}
            for k, v in value.items():
                if k == 'password':
                    continue
                result[k] = self.out(v, resource, False)
            model = RESOURCES.get(resource, (None, None, None))[2]
            if top and model and '_type' not in result and any(k in result for k in ('id', 'userId', 'radioId', 'commentId', 'actId')):
                result['_type'] = model
            return result
        return value

    @staticmethod
    def ids(params):
        value = params.get('ids')
        if isinstance(value, str):
            try:
                value = json.loads(value)
            except ValueError:
                value = [v for v in value.split(',') if v]
        return [str(v) for v in value] if isinstance(value, list) else []

    @staticmethod
    def num(params, key, default):
        try:
            return int(params.get(key, default))
        except (TypeError, ValueError):
            return default

    def select(self, resource, params, keyword=None):
        items, key = self.coll(resource)
        wanted = self.ids(params)
        result = items
        if wanted:
            result = [i for i in items if str(i.get(key)) in wanted]
        elif resource == 'comment' and params.get('text'):
            # comment calls name the thread (such as 4_101) first
            result = [i for i in items if self.same_thread(i.get('threadId'), params['text'])]
        elif resource == 'song' and params.get('programId'):
            # the songs a program plays
            owner = self.find('program', params['programId']) or {}
            result = [i for s in owner.get('songIds', []) for i in items if i.get('id') == s]
        elif params.get('id') not in (None, '', '0', '-1', 0, -1):
            parent = str(params['id'])
            owner = self.find('playlist', parent) if resource == 'song' else None
            if owner is not None:
                result = [i for s in owner.get('songIds', []) for i in items if i.get('id') == s]
            else:
                result = [i for i in items if any(str(i.get(k)) == parent for k in PARENT_KEYS)]
        for k in PARENT_KEYS:
            if params.get(k) not in (None, ''):
                # a parent named by its own key (such as toUserId): that parent's items alone
                result = [i for i in result if str(i.get(k)) == str(params[k])]
        if params.get('subscribed') in (True, 'true'):
            # what the user has collected
            result = [i for i in result if self.related(self.user, 'subscribe', resource, i.get(key))]
        if self.num(params, 'before', 0) > 0:
            # the next page of a list paged by time: what came before the last item shown
            result = [i for i in result if int(i.get('eventTime', i.get('time', 0))) < self.num(params, 'before', 0)]
        if keyword:
            low = keyword.lower()
            result = [i for i in result if any(low in str(i.get(k, '')).lower() for k in NAME_KEYS)]
        return result

    def page(self, result, params):
        limit = self.num(params, 'limit', 0) or len(result)
        offset = max(self.num(params, 'offset', 0), 0)
        part = result[offset:offset + limit]
        last = part[-1] if part else {}
        cursor = last.get('time', last.get('eventTime', last.get('id', 0))) if isinstance(last, dict) else 0
        return {'code': 200, 'data': part, 'page': {'hasMore': offset + limit < len(result), 'intValue': len(result), 'longValue': cursor}}

    # ---- reads
    def do_list(self, resource, params):
        if resource == 'search':
            return self.do_search(resource, params)
        if resource == 'event' and 'lat' in params:
            return self.page(self.nearby(params), params)
        if resource == 'trash':
            params = dict(params, userId=self.user)
        if resource == 'reward':
            # the ranking of one kind (type), by the all-time count (flag) or this week's
            ranked = [i for i in self.select(resource, {}) if str(i.get('rewardType')) == str(params.get('type'))]
            count = 'rewardCount' if params.get('flag') in (True, 'true') else 'weekCount'
            return self.page(sorted(ranked, key=lambda i: -int(i.get(count, 0))), params)
        if resource == 'school' and 'lat' in params:
            # the schools within 50 km, nearest first
            lat, lng = float(params['lat']), float(params['lng'])
            near = [i for i in self.select(resource, {}) if self.km(lat, lng, i) <= 50]
            return self.page(sorted(near, key=lambda i: self.km(lat, lng, i)), params)
        return self.page(self.select(resource, params), params)

    def nearby(self, params):
        """The other users whose stored location (user/update with lat and lng) lies within 50 km, nearest first, each
        with the first song of their first playlist."""
        lat, lng = float(params.get('lat') or 0), float(params.get('lng') or 0)
        result = []
        for user in self.coll('user')[0]:
            if user.get('userId') == self.user or 'lat' not in user:
                continue
            distance = self.km(lat, lng, user)
            songs = [s for p in self.select('playlist', {'id': user['userId']})[:1] for s in self.select('song', {'id': p['id']})[:1]]
            if distance <= 50:
                result.append({'type': 0, 'distance': distance, 'song': songs[0] if songs else None,
                               'nearbyPeople': {k: v for k, v in user.items() if k not in ('lat', 'lng', 'password')}})
        return sorted(result, key=lambda i: i['distance'])

    @staticmethod
    def km(lat, lng, item):
        """The distance from (lat, lng) to an item's stored lat and lng, in km."""
        dlat, dlng = math.radians(float(item['lat']) - lat), math.radians(float(item['lng']) - lng)
        h = math.sin(dlat / 2) ** 2 + math.cos(math.radians(lat)) * math.cos(math.radians(float(item['lat']))) * math.sin(dlng / 2) ** 2
        return 12742 * math.asin(math.sqrt(h))

    def conversations(self, params):
        """The conversation list: the latest message with each other user, newest first, with how many of the other
        user's messages are unread (newMsgCount); a time in before asks for older ones."""
        before = self.num(params, 'before', -1)
        latest = {}
        for item in self.messages({}):
            other = item.get('toUserId') if item.get('userId') == self.user else item.get('userId')
            latest[other] = dict(item, lastMsgContent=item['msgContent'], lastMsgType=item['type'], lastMsgTime=item.get('time', 0),
                                 newMsgCount=len([i for i in self.coll('message')[0] if i.get('userId') == other
                                                  and i.get('toUserId') == self.user and not i.get('read')]))
        result = sorted(latest.values(), key=lambda i: -i['lastMsgTime'])
        return [i for i in result if before <= 0 or i['lastMsgTime'] < before]

    def messages(self, params):
        """The conversation with one user, oldest first, as the app reads it: both users and the text (type 6).
        A time asks for what came before it (with a limit) or after it (without)."""
        since = self.num(params, 'time', -1)
        result = []
        for item in sorted(self.select('message', {'id': params.get('userId')}), key=lambda i: i.get('time', 0)):
            if self.user and self.user not in (item.get('userId'), item.get('toUserId')):
                continue
            if since > 0 and (item.get('time', 0) >= since if params.get('limit') else item.get('time', 0) <= since):
                continue
            item = dict(item, fromUser=self.find('user', item.get('userId')), toUser=self.find('user', item.get('toUserId')))
            item.setdefault('msgContent', item.get('msg', item.get('content', '')))
            item.setdefault('type', 6)
            # a plain text has no title (a shared resource's message names it)
            item.setdefault('title', '')
            result.append(item)
        if params.get('limit'):
            # the latest page of the part asked for
            result = result[-self.num(params, 'limit', len(result)):]
        return result

    def do_search(self, resource, params):
        keyword = params.get('s') or params.get('text') or ''
        if resource in ('search', 'misc'):
            # the search page's type codes name one kind; without one, every kind is searched
            kinds = {1: 'song', 10: 'album', 100: 'artist', 1000: 'playlist', 1002: 'user', 1004: 'mv', 1009: 'program'}
            wanted = [kinds[self.num(params, 'type', 0)]] if self.num(params, 'type', 0) in kinds else ['song', 'album', 'artist', 'playlist', 'mv', 'user']
            found = [dict(i, _type=RESOURCES[r][2]) for r in wanted for i in self.select(r, {}, keyword)]
            return self.page(found, params)
        return self.page(self.select(resource, params, keyword), params)

    def do_thread(self, resource, params):
        """A comment thread as the comment screens read it: the comment asked for, the hot ones on the first page and
        the latest ones before the time given, and the concert or the subject that names the thread's resource. The app
        names a thread by its id or by the resource's type and id."""
        thread = str(params.get('threadId') or '') or '%s_%s' % (params.get('resourceType'), params.get('resourceId'))
        items = sorted([c for c in self.coll('comment')[0] if self.same_thread(c.get('threadId'), thread)], key=lambda c: -int(c.get('time', 0)))
        before = self.num(params, 'time', 0)
        reply = self.page([c for c in items if not before or int(c.get('time', 0)) < before], {'limit': params.get('limit')})
        hot = [c for c in items if int(c.get('likedCount', 0)) >= 10] if not before else []
        reply['data'] = {'current': [c for c in items if str(c.get('commentId')) == str(params.get('commentId'))], 'top': [],
                         'hot': sorted(hot, key=lambda c: -int(c['likedCount']))[:10], 'latest': reply['data']}
        reply['data'].update(self.thread_specials(thread))
        return reply

    def do_group(self, resource, params):
        """The items grouped by one of their fields (key), at most limit in a group."""
        groups = {}
        for item in self.select(resource, {}):
            groups.setdefault(str(item.get(params.get('key'), '')), []).append(item)
        return {'code': 200, 'data': {k: v[:self.num(params, 'limit', 0) or None] for k, v in groups.items()}}

    def do_suggest(self, resource, params):
        keyword = (params.get('s') or params.get('text') or '').lower()
        names = [str(i.get(k)) for r in ('song', 'artist', 'album', 'playlist') for i in self.coll(r)[0] for k in NAME_KEYS
                 if i.get(k) and keyword in str(i.get(k)).lower()]
        return {'code': 200, 'data': names[:10]}

    def do_detail(self, resource, params):
        item_id = params.get('eventId' if resource == 'event' else 'id')
        key = self.coll(resource)[1]
        for value in params.values():
            # a model sent whole (such as a profile to refresh) names the item by its own id
            if item_id in (None, '') and isinstance(value, str) and value.startswith('{'):
                try:
                    item_id = json.loads(value).get(key)
                except ValueError:
                    pass
        if item_id in (None, '', 0, '0') and resource == 'user' and self.user:
            item_id = self.user
        item = self.find(resource, item_id) if item_id not in (None, '') else None
        if item is None and self.ids(params):
            found = self.select(resource, params)
            item = found[0] if found else None
        if item is None and params.get('id2') not in (None, ''):
            # an item asked for under its owner: id names the owner (such as an event's user), id2 the item
            item = self.find(resource, params['id2'])
        if item is None:
            return {'code': 404, 'message': '%s %s not found' % (resource, item_id)}
        item = dict(item)
        if resource == 'playlist':
            item['musics'] = [s for i in item.get('songIds', []) for s in self.coll('song')[0] if s['id'] == i]
        elif resource == 'album':
            item['musics'] = [s for s in self.coll('song')[0] if s.get('albumId') == item['id']]
        elif resource == 'artist':
            # an artist comes with its top songs and the counts of its albums and MVs
            item.update(topMusics=self.select('song', {'id': item['id']}), albumCount=len(self.select('album', {'id': item['id']})),
                        mvCount=len(self.select('mv', {'id': item['id']})))
        elif resource == 'song' and str(item.get('url', '')).startswith('/song/'):
            # what a play or download asks for: the served file's bitrate, size and md5, and what the user may (music.py)
            body = wav(item['id'])
            item.update({'code': 200, 'br': item.get('currentBitRate', 128000), 'size': len(body),
                         'md5': hashlib.md5(body).hexdigest(), 'type': 'wav', 'sp': self.privilege(item)})
        elif resource == 'radio':
            # a radio comes with its DJ and the first page of its programs (type: page size, type2: offset)
            item['dj'] = self.find('user', item.get('userId'))
            programs = self.page(self.select('program', {'id': item['radioId']}), {'limit': params.get('type'), 'offset': params.get('type2')})
            item['programs'] = programs['data']
            # the program that its listeners' likes unlock, while it is locked (music.py)
            item['lockableProgram'] = self.lockable_program(item['radioId'])
            return {'code': 200, 'data': item, 'page': programs['page']}
        return {'code': 200, 'data': item}

    def do_privilege(self, resource, params):
        """What the user may do with songs: the songs named by ids, by a song id, or by an album, artist or playlist id."""
        songs = self.coll('song')[0]
        found = [i for i in songs if str(i['id']) == str(params.get('id'))] if not self.ids(params) else []
        found = found or self.select('song', params)
        return {'code': 200, 'data': [{'id': i['id'], 'fee': 0, 'payed': 0, 'offlinestatus': 0, 'playMaxLevel': 320000,
                                       'downMaxLevel': 320000, 'freeLevel': 320000, 'maxbr': 320000} for i in found]}

    def do_info(self, resource, params):
        info = self.store.data['info']
        if resource in info:
            return {'code': 200, 'data': info[resource]}
        items = self.select(resource, params)
        return {'code': 200, 'data': items[0] if items else None}

    do_verify = do_info

    # ---- changes
    def fields(self, params):
        return {k: v for k, v in params.items() if k not in ('header', 'ids', 'page', '')}

    def do_create(self, resource, params):
        items, key = self.coll(resource)
        item = self.fields(params)
        item[key] = self.store.new_id()
        if resource == 'comment' and 'text2' in item:
            item['threadId'], item['content'] = item.pop('text'), item.pop('text2')
        elif 'text' in item and not any(k in item for k in NAME_KEYS):
            item['content' if resource in ('comment', 'message', 'event') else 'name'] = item['text']
        if resource in ('comment', 'message', 'event'):
            if 'id' in params and 'threadId' not in item:
                item['threadId' if resource == 'comment' else 'toUserId'] = params['id']
            if resource == 'message' and params.get('userIds'):
                # a message goes to the user named in the receivers (the conversation's other user)
                item['toUserId'] = int(json.loads(params['userIds'])[0])
            item['time'] = int(time.time() * 1000)
        if self.user:
            item['userId'] = self.user
        if resource == 'trash':
            # a song put in the trash: the song itself under its own id, once for the user who put it there
            song = self.find('song', params.get('id'))
            if song is None:
                return {'code': 404, 'message': 'song %s not found' % params.get('id')}
            items[:] = [i for i in items if i['id'] != song['id'] or i.get('userId') != self.user]
            item = dict(song, userId=self.user)
        items.append(item)
        return {'code': 200, 'data': item[key], 'changed': True}

    def do_update(self, resource, params):
        record = self.store.data['info'].get(resource)
        if isinstance(record, dict):
            # a single record (the user's settings) keeps only the keys it has
            record.update({k: v for k, v in self.fields(params).items() if k in record})
            return {'code': 200, 'data': True, 'changed': True}
        # the item is named by id or by its own kind's id (such as radioId)
        owned = resource + 'Id'
        item = self.find(resource, params.get('id', params.get(owned)))
        if item is None:
            return {'code': 404, 'message': 'not found'}
        item.update({k: v for k, v in self.fields(params).items() if k not in ('id', owned)})
        return {'code': 200, 'data': True, 'changed': True}

    def do_delete(self, resource, params):
        items, key = self.coll(resource)
        wanted = self.ids(params) or [str(params.get('id'))]
        # the trash holds each user's own songs
        kept = [i for i in items if str(i.get(key)) not in wanted or (resource == 'trash' and i.get('userId') != self.user)]
        if len(kept) == len(items):
            return {'code': 404, 'message': 'not found'}
        items[:] = kept
        return {'code': 200, 'data': True, 'changed': True}

    def relation(self, resource, params, action):
        flag, counter, value = RELATIONS[action]
        if self.user is None:
            return {'code': 301, 'message': 'login needed'}
        targets = [self.find(resource, i) for i in (self.ids(params) or [params.get('id')])]
        targets = [t for t in targets if t is not None]
        if not targets:
            return {'code': 404, 'message': 'not found'}
        kind = action[2:] if action.startswith('un') else action
        for item in targets:
            # the relation is the signed-in user's own; the item keeps only the count of all users' relations
            if self.relate(self.user, kind, resource, item[self.coll(resource)[1]], value) and counter:
                for count in (counter, 'bookedCount') if 'bookedCount' in item else (counter,):
                    item[count] = max(int(item.get(count, 0)) + (1 if value else -1), 0)
        return {'code': 200, 'data': True, 'changed': True}

    def do_upload(self, resource, params):
        key = self.store.new_id()
        self.store.data['logs'].append({'id': key, 'resource': resource, 'size': len(str(params.get('data') or params.get('image') or ''))})
        return {'code': 200, 'data': '/img/%d.jpg' % key if resource == 'image' else key, 'changed': True}

    def do_log(self, resource, params):
        self.store.data['logs'].append(dict(self.fields(params), resource=resource))
        return {'code': 200, 'data': True, 'changed': True}

    do_report = do_log
    do_bind = do_update


for _action in RELATIONS:
    setattr(Api, 'do_' + _action, lambda self, resource, params, _a=_action: self.relation(resource, params, _a))


def make_handler(api, store):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = 'HTTP/1.1'

        def log_message(self, fmt, *args):
            sys.stderr.write('api-server: ' + fmt % args + '\n')

        def send(self, status, body, kind, cookie=None):
            self.send_response(status)
            self.send_header('Content-Type', kind)
            self.send_header('Content-Length', str(len(body)))
            if cookie:
                self.send_header('Set-Cookie', 'MUSIC_U=%s; Path=/' % cookie)
            self.end_headers()
            self.wfile.write(body)

        def file(self, path):
            name = os.path.basename(path)
            target = os.path.join(store.folder, 'files', name)
            if not os.path.exists(target):
                stem = name.rsplit('.', 1)[0]
                if path.startswith('/img/') and (name.endswith('.png') or name.endswith('.jpg') and stem.isdigit()):
                    # /img/<name>.png, or /img/<image id>.jpg as a cover's address names the image the app reads its id from
                    body = png(stem)
                elif path.startswith('/song/') and name.endswith('.wav') and stem.replace('-', '', 1).isdigit():
                    # /song/<id>.wav at 128k, /song/<id>-<bit rate>.wav a copy at another bit rate (16-bit samples)
                    song_id, _, bitrate = stem.partition('-')
                    body = wav(int(song_id), rate=int(bitrate or 128000) // 16)
                else:
                    return self.send(404, b'not found', 'text/plain')
                with open(target, 'wb') as f:
                    f.write(body)
            with open(target, 'rb') as f:
                body = f.read()
            kind = image_type(body) if path.startswith('/img/') else 'audio/wav'
            wanted = (self.headers.get('Range') or '').replace('bytes=', '').split('-')
            if len(wanted) != 2 or not wanted[0].isdigit():
                return self.send(200, body, kind)
            # a range, as the player streams and a download resumes: "bytes=start-" or "bytes=start-end"
            start, end = int(wanted[0]), min(int(wanted[1]) if wanted[1].isdigit() else len(body) - 1, len(body) - 1)
            if start > end:
                self.send_response(416)
                self.send_header('Content-Range', 'bytes */%d' % len(body))
                self.send_header('Content-Length', '0')
                return self.end_headers()
            self.send_response(206)
            self.send_header('Content-Type', kind)
            self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, end, len(body)))
            self.send_header('Content-Length', str(end - start + 1))
            self.end_headers()
            self.wfile.write(body[start:end + 1])

        def api(self, path, form):
            parts = [p for p in path.split('/') if p]
            # /eapi/<resource>/<action> or /api/<resource>/<action> (also under /store/ and /live/)
            while parts and parts[0] in ('store', 'live'):
                parts = parts[1:]
            if len(parts) < 3 or parts[0] not in ('api', 'eapi'):
                return self.send(404, b'{"code":404}', 'application/json')
            resource, action = parts[1], parts[2]
            params = {}
            for key, values in form.items():
                params[key] = values[0]
            if 'params' in params:
                try:
                    params.update(json.loads(params.pop('params')))
                except ValueError:
                    return self.send(200, b'{"code":400,"message":"params is not JSON"}', 'application/json')
            # the signed-in user's session (MUSIC_U), or a guest's anonymous session (MUSIC_A, GuestLoginTask)
            token = guest = None
            for part in (self.headers.get('Cookie') or '').split(';'):
                if part.strip().startswith('MUSIC_U='):
                    token = part.strip()[len('MUSIC_U='):]
                elif part.strip().startswith('MUSIC_A='):
                    guest = part.strip()[len('MUSIC_A='):]
            header = params.get('header')
            if isinstance(header, dict) and header.get('MUSIC_U'):
                token = header['MUSIC_U']
            if isinstance(header, dict) and header.get('MUSIC_A'):
                guest = header['MUSIC_A']
            reply = api.handle(resource, action, params, token, guest)
            cookie = reply.pop('cookie', None)
            self.send(200, json.dumps(reply, ensure_ascii=False).encode('utf-8'), 'application/json;charset=UTF-8', cookie)

        def do_GET(self):
            url = urlparse(self.path)
            if serve(self, api, url):
                return
            if url.path.startswith('/img/') or url.path.startswith('/song/'):
                return self.file(url.path)
            if url.path.startswith('/api/artist/getpic/'):
                # an artist's picture by id (ImageUrlUtils.getArtistIconUrl), as a download keeps it with the song
                artist = api.find('artist', url.path.rsplit('/', 1)[-1])
                return self.file(artist['image']) if artist else self.send(404, b'not found', 'text/plain')
            if url.path.startswith('/m/activity/') or url.path.startswith('/m/concert/'):
                # the web page of a topic or a concert (its url): its title
                name = url.path.rsplit('/', 1)[-1]
                item = api.find('activity', name) if url.path.startswith('/m/activity/') else next(
                    (c for c in store.data.get('concerts', []) if str(c.get('id')) == name), None)
                page = '<html><head><title>%s</title></head><body>%s</body></html>' % ((item or {}).get('title') or (item or {}).get('name', ''),) * 2
                return self.send(200 if item else 404, page.encode('utf-8'), 'text/html;charset=UTF-8')
            if url.path.startswith('/m/subject/'):
                # the web page of a subject (its url): the title and the text
                subject = api.find('subject', url.path.rsplit('/', 1)[-1]) or {}
                page = '<html><head><title>%s</title></head><body>%s</body></html>' % (subject.get('title', ''), subject.get('content', ''))
                return self.send(200 if subject else 404, page.encode('utf-8'), 'text/html;charset=UTF-8')
            if url.path.startswith('/sms/'):
                # the phone's inbox: the last code sent to the number (accounts.py), as its text message
                code = store.data.get('captchas', {}).get(url.path[len('/sms/'):])
                return self.send(200 if code else 404, (code or 'no message').encode('utf-8'), 'text/plain;charset=UTF-8')
            if url.path == '/sns/authorize':
                # a platform's sign-in page: no platform can be reached from here, so the page answers the refusal
                # (401) that the app's sign-in page reads from its body
                page = '<html><body>{"code":401,"message":"platform unreachable"}</body></html>'
                return self.send(200, page.encode('utf-8'), 'text/html;charset=UTF-8')
            self.api(url.path, parse_qs(url.query))

        def do_POST(self):
            url = urlparse(self.path)
            if serve(self, api, url):
                return
            length = int(self.headers.get('Content-Length') or 0)
            body = self.rfile.read(length).decode('utf-8') if length else ''
            form = parse_qs(url.query)
            form.update(parse_qs(body, keep_blank_values=True))
            self.api(url.path, form)
    return Handler


def main():
    parser = argparse.ArgumentParser(description='stand-in API server')
    parser.add_argument('--port', type=int, default=8971, help='port on 127.0.0.1 (0 picks a free one)')
    parser.add_argument('--data', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data'),
                        help='folder of the JSON store and the files it makes')
    args = parser.parse_args()
    store = Store(args.data)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), None)
    base = 'http://127.0.0.1:%d' % server.server_address[1]
    server.RequestHandlerClass = make_handler(Api(store, base), store)
    print('api-server listening on ' + base, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
