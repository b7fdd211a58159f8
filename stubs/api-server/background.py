"""Part of the stand-in API server (server.py): what the app's background services ask for, the push service's
message counts.
"""


class Background:
    """Mixin of Api: the calls of the push service."""

    def push_list(self, params):
        """The counts that PushMessageHelper.updateFromCounts reads, [new theme (1 or 0), new events, new followers], for
        the signed-in user: a theme marked new, the events of the people the user follows, the user's followers. A guest
        has none."""
        if self.user is None:
            return {'code': 200, 'data': [0, 0, 0]}
        followed = [str(u) for u in self.related_targets(self.user, 'follow', 'user')]
        events = [e for e in self.store.data.get('events', []) if str(e.get('userId')) in followed]
        themes = self.store.data.get('themes', [])
        return {'code': 200, 'data': [1 if any(t.get('new') for t in themes) else 0, len(events),
                                      len(self.relating_users('follow', 'user', self.user))]}

    def push_counts(self, params):
        """The unread counts that PushManager2 pulls, as PushMessage reads them: the private messages (msg), comments
        (comment), mentions (at) and notices (notice) sent to the signed-in user that it has not read, and its followers
        (follow). A guest has none."""
        if self.user is None:
            return {'code': 200, 'data': {'msg': 0, 'comment': 0, 'at': 0, 'notice': 0, 'follow': 0}}

        def unread(collection):
            return len([i for i in self.store.data.get(collection, []) if i.get('toUserId') == self.user and not i.get('read')])
        return {'code': 200, 'data': {'msg': unread('messages'), 'comment': unread('comments'), 'at': unread('mentions'),
                                      'notice': unread('notices'), 'follow': len(self.relating_users('follow', 'user', self.user))}}
