"""Part of the stand-in API server: the Discover page's taste tags (the kinds of music a user says they like)."""
import json


class TasteCalls:
    def rcmdtag_list(self, params):
        # every tag the user may choose from: its group (type), whether more than one of the group may be chosen, its name
        return {'code': 200, 'data': self.store.data.setdefault('rcmdtags', [])}

    def rcmdtag_save(self, params):
        if self.user is None:
            return {'code': 301, 'message': 'login needed'}
        chosen = params.get('tags')
        if isinstance(chosen, str):
            chosen = json.loads(chosen)
        known = {t['name'] for t in self.store.data.setdefault('rcmdtags', [])}
        names = [t.get('name') for t in chosen or [] if isinstance(t, dict)]
        if not names or any(n not in known for n in names):
            return {'code': 400, 'message': 'unknown tag'}
        self.store.data.setdefault('tastes', {})[str(self.user)] = names
        return {'code': 200, 'changed': True}
