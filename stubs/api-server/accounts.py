"""Part of the stand-in API server (server.py): sign-in and accounts, and the relation store.

Relations (follow, subscribe, like, block) are kept per signed-in user in the store's 'relations' collection, one record
{userId, kind, resource, targetId} each: user 1 following user 2 is {'userId': 1, 'kind': 'follow', 'resource': 'user',
'targetId': 2}. An item shows its flag (following, subscribed, liked, inBlacklist) to the user who set it only.
"""

# relation kind -> the flag that an item shows to the user who holds the relation
RELATION_FLAGS = {'follow': 'following', 'subscribe': 'subscribed', 'like': 'liked', 'block': 'inBlacklist'}


class Accounts:
    """Mixin of Api: the relation store and the sign-in and account calls."""

    # ---- relations
    def relations(self):
        return self.store.data.setdefault('relations', [])

    def related(self, user, kind, resource, target):
        """Whether user holds the relation kind (follow, subscribe, like, block) to the item target of resource."""
        return any(r['userId'] == user and r['kind'] == kind and r['resource'] == resource and str(r['targetId']) == str(target)
                   for r in self.relations())

    def relate(self, user, kind, resource, target, on=True):
        """Sets or clears user's relation to target; answers whether it changed."""
        if self.related(user, kind, resource, target) == on:
            return False
        if on:
            target = int(target) if str(target).lstrip('-').isdigit() else target
            self.relations().append({'userId': user, 'kind': kind, 'resource': resource, 'targetId': target})
        else:
            self.relations()[:] = [r for r in self.relations() if not (
                r['userId'] == user and r['kind'] == kind and r['resource'] == resource and str(r['targetId']) == str(target))]
        return True

    def related_targets(self, user, kind, resource):
        """The ids of the items of resource that user holds the relation kind to, latest first (such as whom user follows)."""
        return [r['targetId'] for r in reversed(self.relations()) if r['userId'] == user and r['kind'] == kind and r['resource'] == resource]

    def relating_users(self, kind, resource, target):
        """The users who hold the relation kind to target, latest first (such as a user's followers)."""
        return [r['userId'] for r in reversed(self.relations())
                if r['kind'] == kind and r['resource'] == resource and str(r['targetId']) == str(target)]

    def with_flags(self, value, resource):
        """The reply's items of resource with their relation flags as the signed-in user holds them; a flag stored on an
        item for everyone is not shown."""
        if isinstance(value, list):
            return [self.with_flags(v, resource) for v in value]
        if not isinstance(value, dict):
            return value
        key = self.coll(resource)[1]
        if key not in value:
            return {k: self.with_flags(v, resource) for k, v in value.items()}
        item = dict(value)
        for kind, flag in RELATION_FLAGS.items():
            held = self.user is not None and self.related(self.user, kind, resource, item[key])
            if held or flag in item:
                item[flag] = held
        return item
