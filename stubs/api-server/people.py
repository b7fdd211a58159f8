"""Part of the stand-in API server (server.py): people (follows, followers, blacklist, people lists and ranks), comments,
likes, events and topics, the users' columns, reports and live shows.

Each handler computes its answer from the store and the request, in the shape that the app's caller reads. Follow, block,
subscribe and like are the signed-in user's relations in the relation store of accounts.py; a follow record also keeps its
time, by which followers are paged.
"""
import json
import os
import re
import time
import uuid

from music import STAR_PLAYLIST

# what a user record keeps that a profile in a reply does not show
PRIVATE_KEYS = ('password', 'lat', 'lng', 'points', 'followersSeen')
# the event type of a shared resource, as the app's share call names the resource
SHARE_TYPES = {'song': 18, 'album': 19, 'playlist': 13, 'artist': 36, 'mv': 21, 'djradio': 28, 'djprogram': 17,
               'comment': 31, 'topic': 24, 'concert': 38, 'noresource': 35}
# the store's resource of a shared resource, and the model the app builds of it
SHARE_RESOURCES = {'song': ('song', 'MusicInfo'), 'album': ('album', 'Album'), 'playlist': ('playlist', 'PlayList'),
                   'artist': ('artist', 'Artist'), 'mv': ('mv', 'MV'), 'djradio': ('radio', 'Radio'), 'djprogram': ('program', 'Program'),
                   'topic': ('subject', 'Subject')}
# the store's resource of a comment thread's type (a thread "<type>_<id>"), and the model the app builds of it
THREAD_RESOURCES = {'0': ('playlist', 'PlayList'), '1': ('program', 'Program'), '3': ('album', 'Album'), '4': ('song', 'MusicInfo'),
                    '5': ('mv', 'MV'), '6': ('subject', 'Subject')}
# the places of the friends page's first page where its recommended posts and its recommended comment stand (before the
# post at each place): one entry a place
RCMD_POST_PLACES = (1, 4)
RCMD_COMMENT_PLACES = (3,)


def now():
    return int(time.time() * 1000)


def post_time(event):
    """When an event was posted (a seeded or shared one's eventTime, a created one's time)."""
    return int(event.get('eventTime', event.get('time', 0)))


class People:
    """Mixin of Api: the calls on people, comments, likes, events, topics, reports and live shows."""

    # ---- helpers
    def person(self, user_id, **extra):
        """A user as a profile in a reply, or None."""
        user = self.find('user', user_id)
        if user is None:
            return None
        following = self.has_user() and self.related(self.user, 'follow', 'user', user['userId'])
        return dict({k: v for k, v in user.items() if k not in PRIVATE_KEYS}, following=following, **extra)

    def brief(self, user_id):
        user = self.find('user', user_id) or {}
        return {'userId': user_id, 'nickname': user.get('nickname', ''), 'avatarUrl': user.get('avatarUrl', '')}

    def has_user(self):
        return self.user not in (None, 0)

    def paged(self, result, params):
        """A page of result: limit and offset as the request names them."""
        return self.page(result, {'limit': params.get('limit'), 'offset': params.get('offset')})

    def follow_records(self, **match):
        return [(i, r) for i, r in enumerate(self.relations()) if r['kind'] == 'follow' and r['resource'] == 'user'
                and all(str(r[k]) == str(v) for k, v in match.items())]

    # ---- people lists
    def user_ids(self, params):
        """The ids of the users with the nicknames given (a profile opened from an @nickname): {nickname: userId}; a
        nickname that nobody has is left out."""
        wanted = self.listed(params.get('nicknames'))
        return {'code': 200, 'data': {u['nickname']: u['userId'] for u in self.coll('user')[0] if u.get('nickname') in wanted}}

    def user_follows(self, params):
        """Whom a user follows, latest first (the @ list, the pickers and the follows tab)."""
        uid = params.get('userId')
        people = [self.person(t) for t in self.related_targets(int(uid), 'follow', 'user')] if str(uid).isdigit() else []
        return self.paged([p for p in people if p], params)

    def user_followers(self, params):
        """A user's followers, latest first, paged by the time they followed (before); the page tells how many are new
        since the user last looked at their own followers."""
        uid = self.num(params, 'userId', 0)
        before = self.num(params, 'before', 0)
        # a follow without a stored time counts by its place in the store
        found = sorted(((r.get('time', i + 1), r['userId']) for i, r in self.follow_records(targetId=uid)), reverse=True)
        people = [self.person(u, time=t) for t, u in found if not before or t < before]
        reply = self.page([p for p in people if p], {'limit': params.get('limit')})
        reply['page']['longValue'] = reply['data'][-1]['time'] if reply['data'] else 0
        owner = self.find('user', uid)
        if owner is not None and uid == self.user and not before:
            seen = owner.get('followersSeen', 0)
            reply['page']['intValue'] = len([t for t, _ in found if t > seen])
            owner['followersSeen'] = found[0][0] if found else seen
            reply['changed'] = True
        return reply

    def user_detail(self, params):
        """A user's profile with its counts as the store holds them now: whom the user follows, their followers, their
        posts and their playlists (created and collected)."""
        reply = self.do_detail('user', params)
        if reply['code'] == 200:
            uid = reply['data']['userId']
            posts = len([e for e in self.coll('event')[0] if str(e.get('userId')) == str(uid)])
            reply['data'].update(follows=len(self.related_targets(uid, 'follow', 'user')), followeds=len(self.relating_users('follow', 'user', uid)),
                                 trackCount=posts, eventCount=posts, playlist=self.playlist_user({'userId': uid})['page']['intValue'])
        return reply

    def user_blacklist(self, params):
        """Whom the signed-in user has blocked."""
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        people = [self.person(t) for t in self.related_targets(self.user, 'block', 'user')]
        return {'code': 200, 'data': [p for p in people if p]}

    def user_category(self, params):
        """Users of one kind, the signed-in user left out: 4 musicians, 2 star (verified) users, 1 recommended talents.
        The page's object counts the star users and the talents (the star user screen's tab titles)."""
        kinds = {4: lambda u: u.get('userType') == 4, 2: lambda u: u.get('authStatus') == 1, 1: lambda u: u.get('authStatus') == 2}
        wanted = kinds.get(self.num(params, 'category', 0))
        if wanted is None:
            return {'code': 400, 'message': 'unknown category'}
        others = [u for u in self.coll('user')[0] if u['userId'] != self.user]
        reply = self.paged([self.person(u['userId']) for u in others if wanted(u)], params)
        reply['page']['object'] = [len([u for u in others if kinds[2](u)]), len([u for u in others if kinds[1](u)])]
        return reply

    def user_external(self, params):
        """People the signed-in user may know and does not follow: their matched contacts, then whom the people they
        follow follow."""
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        follows = set(self.related_targets(self.user, 'follow', 'user'))
        found = {}
        for contact in self.store.data.get('contacts', []):
            if contact['userId'] == self.user and contact.get('matchedUserId') not in follows | {self.user}:
                found.setdefault(contact['matchedUserId'], {'externalType': contact['type'], 'externalNickname': contact['externalNickname'],
                                                            'reason': '通讯录好友'})
        for friend in follows:
            for other in self.related_targets(friend, 'follow', 'user'):
                if other not in follows | {self.user}:
                    nickname = (self.find('user', friend) or {}).get('nickname', '')
                    found.setdefault(other, {'externalType': 0, 'externalNickname': '', 'reason': '%s 关注了TA' % nickname})
        people = [self.person(u, **extra) for u, extra in found.items()]
        return self.paged([p for p in people if p], params)

    def user_match(self, params):
        """Which of the signed-in user's contacts (type 1, keyed by the bare number) or Weibo friends (type 2, keyed by
        their uid) use the service, whether the user follows them and whether they follow each other. The contacts
        matched are kept, for the people the user may know."""
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        kind = self.num(params, 'type', 1)
        friends = params.get('friends')
        if isinstance(friends, str):
            friends = json.loads(friends)
        found = {}
        contacts = [c for c in self.store.data.setdefault('contacts', []) if c['userId'] != self.user or c['type'] != kind]
        for friend in friends or []:
            external = str(friend.get('externalUid', ''))
            keys = [''.join(ch for ch in part if ch.isdigit()) for part in external.split(';')] if kind == 1 else [external]
            for key in keys:
                field = 'userName' if kind == 1 else 'weiboUid'
                user = next((u for u in self.coll('user')[0] if key and str(u.get(field, '')) == key), None)
                if user is None or user['userId'] == self.user:
                    continue
                followed = self.related(self.user, 'follow', 'user', user['userId'])
                found[key] = {'externalUid': key, 'uid': user['userId'], 'nickname': user.get('nickname', ''), 'in': True,
                              'followed': followed, 'mutual': followed and self.related(user['userId'], 'follow', 'user', self.user)}
                contacts.append({'userId': self.user, 'type': kind, 'externalUid': key, 'matchedUserId': user['userId'],
                                 'externalNickname': friend.get('externalNickname', '')})
        self.store.data['contacts'] = contacts
        return {'code': 200, 'data': found, 'changed': True}

    def billboard(self, name, people, params):
        """A user ranking: each with its score and its place in the ranking before the last change (lastRank, -1 new);
        the page's long value is when the ranking last changed."""
        boards = self.store.data.setdefault('billboards', {})
        board = boards.setdefault(name, {'current': [], 'last': [], 'time': now()})
        ranking = [p['userId'] for p in people]
        changed = ranking != board['current']
        if changed:
            board.update(last=board['current'], current=ranking, time=now())
        result = [dict(p, lastRank=board['last'].index(p['userId']) if p['userId'] in board['last'] else -1) for p in people]
        reply = self.paged(result, params)
        reply['page']['longValue'] = board['time']
        reply['changed'] = changed
        return reply

    def score(self, user):
        """A user's popularity: ten for each follower and one for each collection of their playlists."""
        followers = len(self.relating_users('follow', 'user', user['userId']))
        return followers * 10 + sum(int(p.get('subCount', 0)) for p in self.coll('playlist')[0] if p.get('userId') == user['userId'])

    def user_hotrank(self, params):
        people = [self.person(u['userId'], score=self.score(u)) for u in self.coll('user')[0]]
        return self.billboard('hot', sorted(people, key=lambda p: -p['score']), params)

    def user_newrank(self, params):
        """The newest users first (user ids grow as users join)."""
        people = [self.person(u['userId'], score=self.score(u)) for u in self.coll('user')[0]]
        return self.billboard('new', sorted(people, key=lambda p: -int(p['userId'])), params)

    def song_listenrank(self, params):
        """The songs a user listened to most, with how often: type 1 this week, 0 all time."""
        count = 'weekCount' if self.num(params, 'type', 0) == 1 else 'allCount'
        heard = [h for h in self.store.data.get('listens', []) if str(h['userId']) == str(params.get('userId')) and h.get(count)]
        songs = [dict(self.find('song', h['songId']), hearTime=h[count]) for h in sorted(heard, key=lambda h: -h[count])
                 if self.find('song', h['songId'])]
        return {'code': 200, 'data': songs}

    def subscribers(self, resource, item_id, params):
        if self.find(resource, item_id) is None:
            return {'code': 404, 'message': '%s %s not found' % (resource, item_id)}
        people = [self.person(u) for u in self.relating_users('subscribe', resource, item_id)]
        return self.paged([p for p in people if p], params)

    def playlist_subscribers(self, params):
        return self.subscribers('playlist', params.get('playlistId'), params)

    def radio_subscribers(self, params):
        """A radio's subscribers, latest first; the cursor (offset) is how many were listed."""
        reply = self.subscribers('radio', params.get('radioId'), {'limit': params.get('limit'), 'offset': params.get('offset')})
        if reply['code'] == 200:
            reply['page']['longValue'] = self.num(params, 'offset', 0) + len(reply['data'])
        return reply

    # ---- follow and block: the codes FollowUserTask and BlacklistTask check
    def user_follow(self, params):
        """1 followed, 7 followed and now following each other, 9 refused (the user is in their blacklist)."""
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        target = self.find('user', params.get('userId'))
        if target is None or target['userId'] == self.user:
            return {'code': 404, 'message': 'no such user to follow'}
        if self.related(target['userId'], 'block', 'user', self.user):
            return {'code': 9, 'message': 'in their blacklist'}
        if self.relate(self.user, 'follow', 'user', target['userId']):
            self.relations()[-1]['time'] = now()
            self.count_follow(target, 1)
        mutual = self.related(target['userId'], 'follow', 'user', self.user)
        return {'code': 7 if mutual else 1, 'changed': True}

    def user_unfollow(self, params):
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        target = self.find('user', params.get('userId'))
        if target is None:
            return {'code': 404, 'message': 'no such user'}
        if self.relate(self.user, 'follow', 'user', target['userId'], False):
            self.count_follow(target, -1)
        return {'code': 1, 'changed': True}

    def count_follow(self, target, step):
        me = self.find('user', self.user)
        for user, key in ((me, 'follows'), (target, 'followeds')):
            if user is not None:
                user[key] = max(int(user.get(key, 0)) + step, 0)

    def user_block(self, params):
        """200 blocked, -1 already in the blacklist, -3 not allowed (the user themself)."""
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        target = self.find('user', params.get('userId'))
        if target is None:
            return {'code': 404, 'message': 'no such user'}
        if target['userId'] == self.user:
            return {'code': -3, 'message': 'cannot block yourself'}
        if not self.relate(self.user, 'block', 'user', target['userId']):
            return {'code': -1, 'message': 'already in the blacklist'}
        return {'code': 200, 'data': True, 'changed': True}

    def user_unblock(self, params):
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        if not self.relate(self.user, 'block', 'user', params.get('userId'), False):
            return {'code': 404, 'message': 'not in the blacklist'}
        return {'code': 200, 'data': True, 'changed': True}

    # ---- comments
    @staticmethod
    def thread_key(thread):
        """A thread id's part after any leading letters and underscores: "<type>_<id>" (an event's "2_<event id>_<user id>");
        "A_DJ_1_61", which a program's like names, is the thread "1_61"."""
        return re.sub(r'^[A-Za-z_]+', '', str(thread or ''))

    def same_thread(self, thread, other):
        return bool(self.thread_key(thread)) and self.thread_key(thread) == self.thread_key(other)

    def thread_owner(self, thread):
        """The user whose resource a comment thread is on (who may delete its comments), or None."""
        parts = self.thread_key(thread).split('_')
        if len(parts) == 3 and parts[0] == '2':
            return self.num({'id': parts[2]}, 'id', None)
        item = None
        if len(parts) == 2 and parts[0] == '0':
            item = self.find('playlist', parts[1])
        elif len(parts) == 2 and parts[0] == '1':
            item = self.find('radio', (self.find('program', parts[1]) or {}).get('radioId'))
        return item.get('userId') if item else None

    def thread_specials(self, thread):
        """What a thread's answer shows over its comments: the concert of the artist of the song or album (types 4, 3)
        whose thread it is (concertInfo), else the subjects about its resource, the first with their count (subjectInfo)."""
        parts = self.thread_key(thread).split('_')
        if len(parts) != 2:
            return {}
        kind = {'4': 'song', '3': 'album'}.get(parts[0])
        artist = (self.find(kind, parts[1]) or {}).get('artistId') if kind else None
        concert = next((c for c in self.store.data.get('concerts', []) if artist and str(c.get('artistId')) == str(artist)), None)
        if concert is not None:
            return {'concertInfo': [{'_type': 'SpecialComment', 'concertInfo': concert}]}
        subjects = self.thread_subjects(thread)
        return {'subjectInfo': [{'_type': 'SpecialComment', 'subject': subjects[0], 'subjectCount': len(subjects)}]} if subjects else {}

    def thread_subjects(self, thread):
        """The subjects about the resource whose comment thread it is, each with its creator's name and its comment count
        (the subject rows show them)."""
        parts = self.thread_key(thread).split('_')
        if len(parts) != 2 or not all(p.isdigit() for p in parts):
            return []
        return [dict(s, creatorName=(self.find('user', (s.get('creator') or {}).get('userId')) or {}).get('nickname'),
                     commentCount=len([c for c in self.coll('comment')[0] if self.same_thread(c.get('threadId'), s.get('threadId'))]))
                for s in self.coll('subject')[0] if [int(p) for p in parts] in s.get('resources', [])]

    def subject_thread(self, params):
        """The subjects about the resource of the comment thread threadId (the topics page), a page of them."""
        return self.page(self.thread_subjects(params.get('threadId')), params)

    def column_created(self, params):
        """The columns that the user userId writes, the latest updated first, as a profile lists them: each with how
        many articles it holds (topicCount) and when the last was added (lastUpdateTime)."""
        if self.find('user', params.get('userId')) is None:
            return {'code': 404, 'message': 'user %s not found' % params.get('userId')}
        columns = [{'id': c['id'], 'name': c['name'], 'coverUrl': c.get('coverUrl'), 'topicCount': len(c['articles']),
                    'lastUpdateTime': max([a['addTime'] for a in c['articles']] or [0])}
                   for c in self.store.data.get('columns', []) if str(c['userId']) == str(params.get('userId'))]
        return self.paged(sorted(columns, key=lambda c: -c['lastUpdateTime']), params)

    def column_subjects(self, params):
        """The articles of the column columnId, the latest added first, a page of them: each subject with the day it was
        added (addTime) and its comment count, which the column's rows show."""
        column = next((c for c in self.store.data.get('columns', []) if str(c['id']) == str(params.get('columnId'))), None)
        if column is None:
            return {'code': 404, 'message': 'column %s not found' % params.get('columnId')}
        subjects = [dict(s, addTime=a['addTime'],
                         commentCount=len([c for c in self.coll('comment')[0] if self.same_thread(c.get('threadId'), s.get('threadId'))]))
                    for a in sorted(column['articles'], key=lambda a: -a['addTime']) for s in [self.find('subject', a['subjectId'])] if s]
        return self.paged(subjects, params)

    def count_comments(self, thread, step):
        event = next((e for e in self.coll('event')[0] if self.same_thread(e.get('commentThreadId'), thread)), None)
        if event is not None:
            event['commentCount'] = max(int(event.get('commentCount', 0)) + step, 0)

    def comment_create(self, params):
        """A comment (or a reply, replyTo naming the comment) by the signed-in user in a thread; answers the comment."""
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        thread = params.get('threadId') or (str(params.get('threadKey') or '').split(':') + ['', '', ''])[2]
        content = str(params.get('content') or '').strip()
        if not thread or not content:
            return {'code': 400, 'message': 'thread and content needed'}
        comment = {'commentId': self.store.new_id(), 'threadId': thread, 'content': content, 'userId': self.user,
                   'user': self.brief(self.user), 'time': now(), 'likedCount': 0, 'resourceUserId': self.thread_owner(thread)}
        if self.num(params, 'replyTo', 0) > 0:
            replied = self.find('comment', params['replyTo'])
            if replied is None:
                return {'code': 404, 'message': 'comment %s not found' % params['replyTo']}
            comment['beRepliedUser'] = self.brief(replied.get('userId'))
            # the comment replied to, whose words the reply quotes (a comment list's and a shared comment's quote)
            comment.update(beRepliedCommentId=replied['commentId'], originalContent=replied.get('content'))
            comment['toUserId'] = replied.get('userId')
        elif comment['resourceUserId'] not in (None, self.user):
            # a comment on another user's resource is received by that user (its unread count, its messages' comments)
            comment['toUserId'] = comment['resourceUserId']
        self.coll('comment')[0].append(comment)
        self.count_comments(thread, 1)
        return {'code': 200, 'data': comment, 'changed': True}

    def comment_delete(self, params):
        """Deletes a comment of the thread: the writer's own, or any on the resource of the user who owns it."""
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        comment = self.find('comment', params.get('commentId'))
        if comment is None or not self.same_thread(comment.get('threadId'), params.get('threadId')):
            return {'code': 404, 'message': 'comment not found'}
        if self.user not in (comment.get('userId'), self.thread_owner(comment['threadId'])):
            return {'code': 403, 'message': 'not your comment'}
        self.coll('comment')[0].remove(comment)
        self.count_comments(comment['threadId'], -1)
        return {'code': 200, 'data': True, 'changed': True}

    def shared_comment(self, comment_id):
        """The comment commentId as a post sharing it carries it, in the shape of CommentTrackHolder's box: its writer and
        words, the words of the comment it replies to (originalStatus -1 once that one is gone), and its thread's resource
        (its type, id, name and picture, and the resource itself, which the box's resource row opens)."""
        comment = self.find('comment', comment_id)
        if comment is None:
            return None
        kind, _, item_id = self.thread_key(comment['threadId']).partition('_')
        name, model = THREAD_RESOURCES.get(kind, (None, None))
        item = self.find(name, item_id) if name else None
        shared = dict(comment, _type='Comment', resourceType=int(kind) if kind.isdigit() else -1, resourceId=int(item_id) if item_id.isdigit() else 0)
        if item is not None:
            shared.update(resourceName=item.get('name') or item.get('musicName') or item.get('title'), resObj=dict(item, _type=model),
                          resourceImgUrl=item.get('coverUrl') or item.get('image') or item.get('cover') or (item.get('album') or {}).get('image'))
        if comment.get('beRepliedUser') and self.find('comment', comment.get('beRepliedCommentId')) is None:
            shared['originalStatus'] = -1
        return shared

    # ---- likes: the answer is 1 done, 2 already so
    def like(self, resource, item, on):
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        if item is None:
            return {'code': 404, 'message': '%s not found' % resource}
        if not self.relate(self.user, 'like', resource, item[self.coll(resource)[1]], on):
            return {'code': 200, 'data': 2}
        item['likedCount'] = max(int(item.get('likedCount', 0)) + (1 if on else -1), 0)
        return {'code': 200, 'data': 1, 'changed': True}

    def by_thread(self, resource, params):
        thread = self.thread_key(params.get('threadId'))
        if resource == 'program':
            return self.find('program', thread.split('_', 1)[-1]) if thread.startswith('1_') else None
        return next((i for i in self.coll(resource)[0] if self.same_thread(i.get('commentThreadId' if resource == 'event' else 'threadId'), thread)), None)

    def comment_like(self, params):
        return self.like('comment', self.find('comment', params.get('commentId')), True)

    def comment_unlike(self, params):
        return self.like('comment', self.find('comment', params.get('commentId')), False)

    def event_like(self, params):
        return self.like('event', self.by_thread('event', params), True)

    def event_unlike(self, params):
        return self.like('event', self.by_thread('event', params), False)

    def program_like(self, params):
        return self.like('program', self.by_thread('program', params), True)

    def program_unlike(self, params):
        return self.like('program', self.by_thread('program', params), False)

    def subject_like(self, params):
        return self.like('subject', self.by_thread('subject', params), True)

    def subject_unlike(self, params):
        return self.like('subject', self.by_thread('subject', params), False)

    # ---- events and topics
    def activity_find(self, params):
        """A topic by its id, or by its title (with or without the #s around it)."""
        title = str(params.get('title') or '').strip('#')
        if self.num(params, 'actId', 0) > 0:
            return self.find('activity', params['actId'])
        return next((a for a in self.coll('activity')[0] if title and a.get('title') == title), None)

    def activity_detail(self, params):
        if 'actId' not in params and 'title' not in params:
            return self.do_detail('activity', params)
        found = self.activity_find(params)
        if found is None:
            return {'code': 404, 'message': 'topic not found'}
        # a star topic's start reminder is each user's own
        return {'code': 200, 'data': dict(found, participateCount=len(self.topic_events(found)),
                                          needBeginNotify=self.related(self.user, 'notify', 'activity', found['actId']))}

    def activity_notify(self, params):
        """Turns the signed-in user's reminder of a star topic's start on or off (notify)."""
        found = self.activity_find(params)
        if self.user is None:
            return {'code': 301, 'message': 'login needed'}
        if found is None or not found.get('enableNotifySetting'):
            return {'code': 404, 'message': 'no reminder for this topic'}
        self.relate(self.user, 'notify', 'activity', found['actId'], params.get('notify') in (True, 'true'))
        return {'code': 200, 'data': True, 'changed': True}

    def activity_close(self, params):
        """The close button of a topic recommended in the friends page: the topic actId stays out of the signed-in
        user's feed from then on."""
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        found = self.activity_find(params)
        if found is None:
            return {'code': 404, 'message': 'topic not found'}
        self.relate(self.user, 'close', 'activity', found['actId'])
        return {'code': 200, 'data': True, 'changed': True}

    def topic_events(self, topic):
        return sorted([e for e in self.coll('event')[0] if str(e.get('actId')) == str(topic['actId'])], key=lambda e: -int(e.get('eventTime', 0)))

    def activity_tracks(self, params):
        """A topic's posts, newest first; a later page asks for what came before the last shown (before)."""
        found = self.activity_find(params)
        if found is None:
            return {'code': 404, 'message': 'topic not found'}
        before = self.num(params, 'before', 0)
        return self.page([e for e in self.topic_events(found) if not before or int(e.get('eventTime', 0)) < before], {'limit': params.get('limit')})

    def activity_check(self, params):
        """How many posts in a topic are newer than the newest one shown (since)."""
        found = self.activity_find(params)
        if found is None:
            return {'code': 404, 'message': 'topic not found'}
        return {'code': 200, 'data': len([e for e in self.topic_events(found) if int(e.get('eventTime', 0)) > self.num(params, 'since', 0)])}

    def activity_recommend(self, params):
        """Topics to pick from when posting: the most joined first."""
        topics = [dict(a, participateCount=len(self.topic_events(a))) for a in self.coll('activity')[0]]
        return self.paged(sorted(topics, key=lambda a: -a['participateCount']), params)

    def event_share(self, params):
        """Posts a status sharing a resource (or none): answers the new event, its id and the poster's nickname. A
        status sent again (same statusId) is not posted twice. A #title# in the text joins that topic."""
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        kind = str(params.get('type') or 'noresource')
        msg = str(params.get('msg') or '')
        resource = None
        if kind in SHARE_RESOURCES:
            name, model = SHARE_RESOURCES[kind]
            resource = self.find(name, params.get('resourceId'))
            if resource is None:
                return {'code': 404, 'message': '%s %s not found' % (kind, params.get('resourceId'))}
            resource = dict(resource, _type=model)
        elif kind == 'comment':
            resource = self.shared_comment(params.get('resourceId'))
            if resource is None:
                return {'code': 404, 'message': 'comment %s not found' % params.get('resourceId')}
        elif kind == 'noresource' and not msg.strip() and params.get('pictures') in (None, '', '[]'):
            return {'code': 400, 'message': '说点什么吧'}
        events = self.coll('event')[0]
        status = params.get('statusId')
        event = next((e for e in events if status and e.get('statusId') == status and e.get('userId') == self.user), None)
        if event is None:
            eid, at = self.store.new_id(), now()
            topic = next((a for a in self.coll('activity')[0] if '#%s#' % a.get('title') in msg), None)
            event = {'id': eid, 'userId': self.user, 'user': self.brief(self.user), 'msg': msg, 'eventTime': at, 'showTime': at,
                     'commentThreadId': '2_%s_%s' % (eid, self.user), 'type': SHARE_TYPES.get(kind, 35), 'resource': resource,
                     'likedCount': 0, 'commentCount': 0, 'forwardCount': 0, 'statusId': status,
                     # the uploaded pictures (picture/upload's ids), served at /img/<id>.jpg, as TrackAdapter shows them
                     'pics': [{'originUrl': '/img/%s.jpg' % p['originId'], 'squareUrl': '/img/%s.jpg' % p['squareId'],
                               'rectangleUrl': '/img/%s.jpg' % p['rectangleId']} for p in json.loads(params.get('pictures') or '[]')]}
            if topic is not None:
                event['actId'] = topic['actId']
            events.append(event)
        return {'code': 200, 'data': {'id': event['id'], 'nickname': event['user']['nickname'], 'event': event}, 'changed': True}

    def event_forward(self, params):
        """Forwards the event eventId of the user userId with the words msg: a post of the signed-in user (type 22) that
        carries the post forwarded (a forward's own first post, as the forward page sends a forward with its words
        quoted), counted on the event forwarded."""
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        forwarded = self.find('event', params.get('eventId'))
        if forwarded is None or str(forwarded.get('userId')) != str(params.get('userId')):
            return {'code': 404, 'message': 'event %s not found' % params.get('eventId')}
        first = forwarded['resource'] if forwarded.get('type') == 22 else dict(forwarded, _type='UserTrack')
        eid, at = self.store.new_id(), now()
        self.coll('event')[0].append({'id': eid, 'userId': self.user, 'user': self.brief(self.user), 'msg': str(params.get('msg') or ''),
                                      'eventTime': at, 'showTime': at, 'commentThreadId': '2_%s_%s' % (eid, self.user), 'type': 22,
                                      'resource': first, 'likedCount': 0, 'commentCount': 0, 'forwardCount': 0})
        forwarded['forwardCount'] = int(forwarded.get('forwardCount', 0)) + 1
        return {'code': 200, 'data': eid, 'changed': True}

    def event_delete(self, params):
        """Deletes the signed-in user's own post eventId (its poster userId): it leaves the store and the feeds, and each
        forward of it carries no post, which TrackAdapter shows as a deleted post. Another user's post is refused (403)."""
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        event = self.find('event', params.get('eventId'))
        if event is None or str(event.get('userId')) != str(params.get('userId')):
            return {'code': 404, 'message': 'event %s not found' % params.get('eventId')}
        if event['userId'] != self.user:
            return {'code': 403, 'message': 'not your post'}
        events = self.coll('event')[0]
        events.remove(event)
        for forward in events:
            if forward.get('type') == 22 and str((forward.get('resource') or {}).get('id')) == str(event['id']):
                forward['resource'] = None
        return {'code': 200, 'data': True, 'changed': True}

    def event_dislike(self, params):
        """不感兴趣 on a recommended entry of the friends page: the post trackId of the user userId, or the recommended comment
        (whose entry carries the comment's id) that user wrote, stays out of the signed-in user's recommended entries. The
        user's own entries and those of the users followed are not recommended and can't be disliked (403)."""
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        post = self.find('event', params.get('trackId'))
        comment = self.find('comment', params.get('trackId')) if post is None else None
        entry, resource = (post, 'event') if post is not None else (comment, 'comment')
        if entry is None or str(entry.get('userId')) != str(params.get('userId')):
            return {'code': 404, 'message': 'no post or comment %s of user %s' % (params.get('trackId'), params.get('userId'))}
        if entry['userId'] == self.user or self.related(self.user, 'follow', 'user', entry['userId']):
            return {'code': 403, 'message': 'not a recommended entry'}
        self.relate(self.user, 'dislike', resource, entry[self.coll(resource)[1]])
        return {'code': 200, 'data': True, 'changed': True}

    def event_friends(self, params):
        """The friends page's posts: the signed-in user's own and those of the users followed, newest first; a later page
        what came before the last one shown (before, its time; -1 the newest page). A signed-in user's first page
        (recommend) has the service's recommended entries among its posts."""
        followed = set(self.related_targets(self.user, 'follow', 'user')) | {self.user} if self.has_user() else set()
        before = self.num(params, 'before', 0)
        posts = [e for e in self.coll('event')[0] if e.get('userId') in followed and (before <= 0 or post_time(e) < before)]
        reply = self.page(sorted(posts, key=lambda e: -post_time(e)), {'limit': params.get('limit')})
        if before <= 0 and self.has_user() and params.get('recommend') in (True, 'true'):
            entries = self.rcmd_posts(followed) + self.rcmd_comments(followed) + self.rcmd_artists() + self.rcmd_topics()
            # each (place, entry): the entry stands before the post at that place of the page; the app merges and orders the
            # page by time, so the entry takes that of the post before it (a post's or comment's row shows its own, showTime)
            shown = list(reply['data'])
            for place, entry in sorted(entries, key=lambda e: -e[0]):
                if place > 0 and shown:
                    entry = dict(entry, eventTime=post_time(shown[min(place, len(shown)) - 1]))
                reply['data'].insert(min(place, len(reply['data'])), entry)
        return reply

    # ---- the friends page's recommended entries, each kind a list of (place, entry) for the signed-in user's first page
    def rcmd_people(self, followed):
        """The users whose posts and comments may be recommended to the signed-in user: not the user, not followed, and
        not blocked either way."""
        return {u['userId']: u for u in self.coll('user')[0] if u['userId'] not in followed and not u.get('guest')
                and not self.related(self.user, 'block', 'user', u['userId']) and not self.related(u['userId'], 'block', 'user', self.user)}

    def liked_song_ids(self, user):
        """The songs that user likes (the user's star playlist), latest first."""
        return next((p.get('songIds', []) for p in self.coll('playlist')[0] if p.get('userId') == user and p.get('specialType') == STAR_PLAYLIST), [])

    def rcmd_reason(self, poster):
        """Why a user's posts are recommended to the signed-in user, and the rule that found it (None where nothing links
        them): the poster follows the user, is the account of an artist whose song the user likes or listens to most,
        likes a song that the user likes, or is followed by someone whom the user follows."""
        liked = self.liked_song_ids(self.user)
        if self.related(poster['userId'], 'follow', 'user', self.user):
            return 'TA关注了你', 'followsYou'
        songs = [self.find('song', i) for i in liked]
        sung = next((s for s in songs if s and poster.get('artistId') and s.get('artistId') == poster['artistId']), None)
        if sung is not None:
            return '你喜欢TA的《%s》' % sung['musicName'], 'artistSong'
        heard = sorted((h for h in self.store.data.get('listens', []) if h['userId'] == self.user), key=lambda h: -int(h.get('allCount', 0)))
        sung = next((s for s in (self.find('song', h['songId']) for h in heard) if s and poster.get('artistId') and s.get('artistId') == poster['artistId']), None)
        if sung is not None:
            return '你常听TA的《%s》' % sung['musicName'], 'artistHeard'
        shared = next((s for s in songs if s and s['id'] in self.liked_song_ids(poster['userId'])), None)
        if shared is not None:
            return 'TA也喜欢《%s》' % shared['musicName'], 'sameSong'
        via = next((u for u in self.related_targets(self.user, 'follow', 'user') if self.related(u, 'follow', 'user', poster['userId'])), None)
        if via is not None:
            return '你关注的%s关注了TA' % (self.find('user', via) or {}).get('nickname', ''), 'followedFollows'
        return None, None

    def rcmd_posts(self, followed):
        """The newest post of each user recommended (rcmd_people, with a reason), newest first, that the user has not
        disliked: each with its reason (rcmdInfo) and its poster as the user sees them (not followed)."""
        people, posters, chosen = self.rcmd_people(followed), set(), []
        for post in sorted(self.coll('event')[0], key=lambda e: -post_time(e)):
            uid = post.get('userId')
            if uid not in people or uid in posters or self.related(self.user, 'dislike', 'event', post['id']):
                continue
            posters.add(uid)
            reason, alg = self.rcmd_reason(people[uid])
            if reason:
                chosen.append(dict(post, user=self.person(uid), rcmdInfo={'rcmdReason': reason, 'rcmdAlg': alg}))
        return [(place, dict(post, showTime=post_time(post))) for place, post in zip(RCMD_POST_PLACES, chosen)]

    def comment_reason(self, comment):
        """Why a comment is recommended to the signed-in user, and the rule that found it (None where nothing links them):
        it is on a song the user likes or a playlist the user made or collected, or someone whom the user follows liked it."""
        kind, _, item_id = self.thread_key(comment.get('threadId')).partition('_')
        item = self.find(THREAD_RESOURCES[kind][0], item_id) if kind in THREAD_RESOURCES else None
        if item is None:
            return None, None
        if kind == '4' and item['id'] in self.liked_song_ids(self.user):
            return '来自你喜欢的《%s》' % item['musicName'], 'likedSong'
        if kind == '0' and item.get('userId') == self.user:
            return '来自你的歌单《%s》' % item['name'], 'ownPlaylist'
        if kind == '0' and self.related(self.user, 'subscribe', 'playlist', item['id']):
            return '来自你收藏的歌单《%s》' % item['name'], 'subscribedPlaylist'
        liker = next((u for u in self.related_targets(self.user, 'follow', 'user') if self.related(u, 'like', 'comment', comment['commentId'])), None)
        if liker is not None:
            return '你关注的%s赞过' % (self.find('user', liker) or {}).get('nickname', ''), 'followedLiked'
        return None, None

    def rcmd_comments(self, followed):
        """Comments of the users recommended (rcmd_people) on a song, playlist, album, program, MV or subject, with a reason,
        that the user has not disliked, the most liked first: each a recommended comment (type 32) whose id is the
        comment's, carrying it as a shared comment's box shows it, with its likes as the user holds them."""
        people, chosen = self.rcmd_people(followed), []
        for comment in sorted(self.coll('comment')[0], key=lambda c: (-int(c.get('likedCount', 0)), -int(c.get('time', 0)))):
            if comment.get('userId') not in people or self.related(self.user, 'dislike', 'comment', comment['commentId']):
                continue
            reason, alg = self.comment_reason(comment)
            if reason:
                at = int(comment.get('time', 0))
                chosen.append({'id': comment['commentId'], 'type': 32, 'userId': comment['userId'], 'user': self.person(comment['userId']),
                               'resource': self.shared_comment(comment['commentId']), 'eventTime': at, 'showTime': at,
                               'likedCount': int(comment.get('likedCount', 0)), 'doILiked': self.related(self.user, 'like', 'comment', comment['commentId']),
                               'rcmdInfo': {'rcmdReason': reason, 'rcmdAlg': alg}})
        return list(zip(RCMD_COMMENT_PLACES, chosen))

    def rcmd_artists(self):
        """推荐歌手 (type 34), after the first post: the artists with songs that the user neither collected nor took off the
        row, those of the songs the user liked first, then those the user listened to most, then the hottest; each with
        its reason (the liked, heard or most heard song) and what chose it (alg). None when no artist is left."""
        left_out = set(self.related_targets(self.user, 'subscribe', 'artist')) | set(self.related_targets(self.user, 'dismiss', 'artist'))
        liked = self.liked_song_ids(self.user)
        heard, plays = {}, {}
        for listen in self.store.data.get('listens', []):
            plays[listen.get('songId')] = plays.get(listen.get('songId'), 0) + int(listen.get('allCount', 0))
            if listen.get('userId') == self.user:
                heard[listen.get('songId')] = int(listen.get('allCount', 0))
        artists = []
        for artist in self.coll('artist')[0]:
            if artist['id'] in left_out:
                continue
            songs = [s for s in self.coll('song')[0] if s.get('artistId') == artist['id']]
            if not songs:
                continue
            mine = [s for s in songs if s['id'] in liked]
            most_heard = max(songs, key=lambda s: heard.get(s['id'], 0))
            if mine:
                rank, alg, reason = (0, -len(mine)), 'liked', '你喜欢过《%s》' % mine[0]['musicName']
            elif heard.get(most_heard['id']):
                rank, alg, reason = (1, -heard[most_heard['id']]), 'listened', '你听过《%s》' % most_heard['musicName']
            else:
                hottest = max(songs, key=lambda s: plays.get(s['id'], 0))
                rank, alg, reason = (2, -self.artist_score(artist)), 'hot', '热门歌曲《%s》' % hottest['musicName']
            artists.append((rank, dict(self.artist_row(artist), subscribed=False, recommendReason=reason, alg=alg)))
        if not artists:
            return []
        return [(1, {'type': 34, 'artists': [a for _, a in sorted(artists, key=lambda a: a[0])]})]

    def rcmdartist_remove(self, params):
        """The signed-in user takes the artist artistId off the friends page's 推荐歌手: it is recommended to that user no
        more."""
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        artist = self.find('artist', params.get('artistId'))
        if artist is None:
            return {'code': 404, 'message': 'artist %s not found' % params.get('artistId')}
        return {'code': 200, 'data': True, 'changed': self.relate(self.user, 'dismiss', 'artist', artist['id'])}

    def rcmd_topics(self):
        """The topics recommended to the user, as activity/recommend lists them, less those the user closed
        (activity/close): the first of them on its own (type 33) after the page's first post, and their row (type 37)
        after its third. Neither is a post: the row has no id (0), the single topic's entry the negative of the
        topic's id, which no post has, so that its close takes it alone off the list."""
        topics = [a for a in self.activity_recommend({})['data'] if not self.related(self.user, 'close', 'activity', a['actId'])]
        if not topics:
            return []
        return [(1, {'id': -topics[0]['actId'], 'type': 33, 'resource': dict(topics[0], _type='TrackActivity')}),
                (3, {'id': 0, 'type': 37, 'resource': [dict(a, _type='TrackActivity') for a in topics]})]

    def event_user(self, params):
        """A user's own posts (the profile's events list), newest first; a later page what came before the last one shown
        (before, its time; -1 the newest page)."""
        before = self.num(params, 'before', 0)
        posts = [e for e in self.coll('event')[0] if str(e.get('userId')) == str(params.get('userId')) and (before <= 0 or post_time(e) < before)]
        # of two posted in the same millisecond, the later stored first
        return self.page(sorted(reversed(posts), key=lambda e: -post_time(e)), {'limit': params.get('limit')})

    # ---- what the user has received: the lists that the message tabs show, read once shown
    def message_conversations(self, params):
        """The signed-in user's conversations (see conversations), a page of them."""
        return self.page(self.conversations(params), params)

    def message_conversation(self, params):
        """The conversation with the user userId (see messages); the other user's messages shown are read from then on."""
        reply = self.page(self.messages(params), params)
        shown = [m['id'] for m in reply['data'] if m.get('toUserId') == self.user and str(m.get('userId')) == str(params.get('userId'))]
        read = [m for m in self.coll('message')[0] if m['id'] in shown and not m.get('read')]
        for m in read:
            m['read'] = True
        return dict(reply, changed=bool(read))

    def message_send(self, params):
        """A private message from the signed-in user to each receiver (userIds): a text (msg), or a picture uploaded to
        the object store (picture: its picId, size and format) shown as PrivateMsgAdapter shows one (type 16). Answers
        the conversations' messages after the time given (the last one shown), the one sent among them."""
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        receivers = [u for u in self.listed(params.get('userIds')) if self.find('user', u) is not None]
        if not receivers:
            return {'code': 404, 'message': 'no such user'}
        message = {'msg': str(params.get('msg') or '')}
        if params.get('msgType') == 'pic':
            picture = json.loads(params['picture']) if isinstance(params.get('picture'), str) else params.get('picture') or {}
            held = next((o for o in self.store.data.get('nosobjects', []) if str(o['fileId']) == str(picture.get('picId'))
                         and o.get('complete')), None)
            if held is None:
                return {'code': 404, 'message': 'picture not uploaded'}
            # the uploaded bytes served back as an image (/img/<image id>.jpg); the message keeps the upload's id
            with open(os.path.join(self.store.folder, 'files', 'nos%d' % held['fileId']), 'rb') as f:
                url = '/img/%d.jpg' % self.keep_image(f.read())
            message.update(type=16, msgObject={'_type': 'PrivatePicInfo', 'picIdStr': str(held['fileId']), 'width': picture.get('width', 0),
                                               'height': picture.get('height', 0), 'format': picture.get('format'), 'url': url})
        elif not message['msg'].strip():
            return {'code': 400, 'message': 'empty message'}
        for user_id in receivers:
            self.coll('message')[0].append(dict(message, id=self.store.new_id(), userId=self.user, toUserId=int(user_id), time=now()))
        return {'code': 200, 'data': [m for u in receivers for m in self.messages({'userId': u, 'time': params.get('time')})], 'changed': True}

    def received(self, resource, params, first):
        """The items of the resource sent to the signed-in user, newest first, a page of them. The first page's intValue
        is how many were unread, which the list marks new; they are read from then on."""
        items = sorted(self.select(resource, dict(params, toUserId=self.user or 0)), key=lambda i: -int(i.get('time', 0)))
        reply = self.page(items, params)
        if first and self.user:
            unread = [i for i in self.coll(resource)[0] if i.get('toUserId') == self.user and not i.get('read')]
            for i in unread:
                i['read'] = True
            reply['page']['intValue'] = len(unread)
            reply['changed'] = bool(unread)
        return reply

    def comment_received(self, params):
        return self.received('comment', params, self.num(params, 'offset', 0) <= 0)

    def notice_list(self, params):
        return self.received('notice', params, self.num(params, 'before', -1) <= 0)

    def mention_list(self, params):
        return self.received('mention', params, self.num(params, 'before', -1) <= 0)

    # ---- reports: 200 reported, -1 already reported by this user
    def report(self, resource, target, params):
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        if target in (None, '', 0, '0'):
            return {'code': 400, 'message': 'nothing to report'}
        reports = self.store.data.setdefault('reports', [])
        if any(r['userId'] == self.user and r['resource'] == resource and str(r['targetId']) == str(target) for r in reports):
            return {'code': -1, 'message': 'already reported'}
        reports.append({'userId': self.user, 'resource': resource, 'targetId': target, 'reason': params.get('reason'), 'time': now()})
        return {'code': 200, 'data': True, 'changed': True}

    def comment_report(self, params):
        return self.report('comment', params.get('commentId'), params)

    def user_report(self, params):
        return self.report('user', params.get('userId'), params)

    def message_report(self, params):
        """A private conversation reported by the other user's id."""
        return self.report('message', params.get('userId'), params)

    def event_report(self, params):
        return self.report('event', params.get('eventId'), params)

    def program_report(self, params):
        return self.report('program', params.get('id'), params)

    def subject_report(self, params):
        return self.report('subject', params.get('id'), params)

    def album_report(self, params):
        return self.report('album', params.get('id'), params)

    # ---- live shows
    def live_state(self, live):
        """The show as the poll reads it: online users, votes by team and the signed-in user's votes left."""
        seen = live.setdefault('viewers', {})
        if self.user is not None:
            seen[str(self.user)] = now()
        teams = {t: sum(int(a.get('votedCount', 0)) for a in live.get('artists', []) if a.get('team') == t) for t in (1, 2)}
        used = int(live.setdefault('votesUsed', {}).get(str(self.user), 0))
        return dict({k: v for k, v in live.items() if k not in ('viewers', 'votesUsed', 'barrages', 'users', 'supports')},
                    onlineUsers=len([t for t in seen.values() if t > now() - 30000]), redVotes=teams[1], whiteVotes=teams[2],
                    voteLeftCount=max(int(live.get('voteLimit', 0)) - used, 0))

    def live_detail(self, params):
        """The show as the signed-in user opens it: with their votes left and the artist they support (their last vote)."""
        live = self.find('live', params.get('id'))
        if live is None:
            return {'code': 404, 'message': 'live not found'}
        state = dict(self.live_state(live), supArtistId=int(live.get('supports', {}).get(str(self.user), 0)))
        return {'code': 200, 'data': state, 'changed': True}

    def live_poll(self, params):
        """[the show, the wait before the next poll (ms), the barrages after since (newest first), white team's artist
        ids, red team's artist ids]."""
        live = self.find('live', params.get('liveId'))
        if live is None:
            return {'code': 404, 'message': 'live not found'}
        since = self.num(params, 'since', 0)
        barrages = sorted([b for b in live.get('barrages', []) if b['createTime'] > since], key=lambda b: -b['createTime'])
        teams = [[a['id'] for a in live.get('artists', []) if a.get('team') == t] for t in (2, 1)]
        return {'code': 200, 'data': [self.live_state(live), int(live.get('pollWait', 3000)), barrages] + teams, 'changed': True}

    def live_barrage(self, params):
        """[200, the barrage's uuid]; a coloured one costs the show's barragePoint points: [467, None] without them."""
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        live = self.find('live', params.get('liveId'))
        content = str(params.get('content') or '').strip()
        if live is None or not content:
            return {'code': 400, 'message': 'no show or no text'}
        color = self.num(params, 'color', -1)
        me = self.find('user', self.user)
        if color & 0xffffff != 0xffffff:
            cost = int(live.get('barragePoint', 0))
            if int(me.get('points', 0)) < cost:
                return {'code': 200, 'data': [467, None]}
            me['points'] = int(me.get('points', 0)) - cost
        artist = next((a for a in live.get('artists', []) if str(a['id']) == str(params.get('artistId'))), {})
        barrage = {'uuid': str(uuid.uuid4()), 'liveId': live['id'], 'userId': self.user, 'nickname': me.get('nickname', ''),
                   'avatarUrl': me.get('avatarUrl', ''), 'artistId': artist.get('id', 0), 'artistName': artist.get('name', ''),
                   'content': content, 'color': color, 'createTime': now()}
        live.setdefault('barrages', []).append(barrage)
        return {'code': 200, 'data': [200, barrage['uuid']], 'changed': True}

    def live_vote(self, params):
        """Votes of the signed-in user for an artist of the show, within the votes left; the page tells the votes left."""
        if not self.has_user():
            return {'code': 301, 'message': 'login needed'}
        live = self.find('live', params.get('liveId'))
        artist = next((a for a in (live or {}).get('artists', []) if str(a['id']) == str(params.get('artistId'))), None)
        votes = self.num(params, 'votes', 0)
        if artist is None or votes <= 0:
            return {'code': 400, 'message': 'no such artist or no votes'}
        used = live.setdefault('votesUsed', {})
        left = int(live.get('voteLimit', 0)) - int(used.get(str(self.user), 0))
        if votes > left:
            return {'code': 400, 'message': 'not enough votes left', 'page': {'intValue': max(left, 0)}}
        used[str(self.user)] = int(used.get(str(self.user), 0)) + votes
        artist['votedCount'] = int(artist.get('votedCount', 0)) + votes
        live.setdefault('supports', {})[str(self.user)] = artist['id']
        ranked = live.setdefault('users', [])
        entry = next((u for u in ranked if u['userId'] == self.user), None)
        if entry is None:
            entry = dict(self.brief(self.user), votedCount=0)
            ranked.append(entry)
        entry['votedCount'] += votes
        return {'code': 200, 'data': True, 'page': {'hasMore': False, 'intValue': left - votes, 'longValue': 0}, 'changed': True}

    def live_toplist(self, params):
        """Who voted most (with their rank) and the artists by votes."""
        live = self.find('live', params.get('liveId'))
        if live is None:
            return {'code': 404, 'message': 'live not found'}
        users = sorted(live.get('users', []), key=lambda u: -int(u.get('votedCount', 0)))
        return {'code': 200, 'data': {'users': [dict(u, rank=str(i + 1)) for i, u in enumerate(users)],
                                      'artists': sorted(live.get('artists', []), key=lambda a: -int(a.get('votedCount', 0)))}}
