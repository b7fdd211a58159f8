"""Part of the stand-in API server (server.py): sign-in and accounts, and the relation store.

Relations (follow, subscribe, like, block) are kept per signed-in user in the store's 'relations' collection, one record
{userId, kind, resource, targetId} each: user 1 following user 2 is {'userId': 1, 'kind': 'follow', 'resource': 'user',
'targetId': 2}. An item shows its flag (following, subscribed, liked, inBlacklist) to the user who set it only.
"""
import hashlib
import json
import random
import sys
import time
import uuid

# relation kind -> the flag that an item shows to the user who holds the relation
RELATION_FLAGS = {'follow': 'following', 'subscribe': 'subscribed', 'like': 'liked', 'block': 'inBlacklist'}
# the points that the daily sign-in earns
SIGN_IN_POINTS = 3
# the points that the day's first share to a platform, and the day's first liked song, earn
SHARE_POINTS = 2
LIKE_POINTS = 1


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
        if not isinstance(value, dict) or not any(r['resource'] == resource for r in self.relations()):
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

    # ---- sign-in and accounts
    def open_session(self, user_id):
        """A new session for the user: the token that the reply sets as the MUSIC_U cookie."""
        token = uuid.uuid4().hex
        self.store.data['sessions'][token] = user_id
        return token

    def signed_in(self):
        """The signed-in user's record, None for a guest or no session."""
        return self.find('user', self.user) if self.user else None

    @staticmethod
    def bindings(user):
        """The user's bound accounts as the app keeps them (AccountBindingHelper.saveTokensFromJson): each
        {type, tokenJsonStr, expiresIn (0: none), refreshTime}; 1 the phone, 0 the mail account, others as bound."""
        tokens = dict(user.get('bindings', {}))
        if len(str(user.get('userName', ''))) == 11 and str(user['userName']).isdigit():
            tokens['1'] = {'cellphone': str(user['userName'])}
        if user.get('email'):
            tokens['0'] = {'userName': user['email']}
        return [{'type': int(kind), 'tokenJsonStr': json.dumps(token, ensure_ascii=False), 'expiresIn': 0,
                 'refreshTime': int(time.time() * 1000)} for kind, token in sorted(tokens.items())]

    def profile(self, user):
        """The user as the app's Profile reads it; None for an account that has no nickname yet."""
        if not user.get('nickname'):
            return None
        return dict({k: v for k, v in user.items() if k not in ('bindings', 'bindPoints', 'signInDay', 'pointDays')},
                    mobileSign=user.get('signInDay') == time.strftime('%Y-%m-%d'),
                    userPoint=dict(user.get('userPoint') or {'status': 0, 'balance': 0}))

    def guest_user(self):
        """The user kept for the guest's anonymous session (its MUSIC_A cookie), made at its first need; None without one."""
        if not self.guest:
            return None
        user = self.user_by('guestSession', self.guest)
        if user is None:
            user = self.new_account(guestSession=self.guest, nickname='游客', guest=True)
        return user['userId']

    def signed_in_answer(self, user, login_type, code=200):
        """A sign-in's answer: a new session, the account (its id and the login's type), its bindings and profile."""
        return {'code': code, 'data': {'account': {'id': user['userId'], 'type': login_type}, 'bindings': self.bindings(user),
                                       'profile': self.profile(user)},
                'cookie': self.open_session(user['userId']), 'changed': True}

    def new_account(self, **fields):
        user = dict(fields, userId=self.store.new_id(), follows=0, followeds=0, playlist=0)
        self.coll('user')[0].append(user)
        return user

    def user_by(self, key, value):
        return next((u for u in self.coll('user')[0] if value not in (None, '') and str(u.get(key)) == str(value)), None)

    def user_by_binding(self, kind, uid):
        return next((u for u in self.coll('user')[0] if uid not in (None, '')
                     and str(u.get('bindings', {}).get(str(kind), {}).get('uid')) == str(uid)), None)

    def user_login(self, params):
        """Sign-in by phone (type 1) or mail address (type 0) and password, by the system account's uid (type 12), or
        by a platform's token (type and token). 501 no such user, 502 wrong password; -1 a platform or system account
        that no user has yet: a new account, signed in, that needs its nickname."""
        password = str(params.get('password') or '')
        if params.get('phone') or params.get('email'):
            login_type, user = (1, self.user_by('userName', params['phone'])) if params.get('phone') else (0, self.user_by('email', params['email']))
            if user is None:
                return {'code': 501, 'message': 'unknown user'}
            if password not in (user.get('password'), hashlib.md5(str(user.get('password')).encode()).hexdigest()):
                return {'code': 502, 'message': 'wrong password'}
            return self.signed_in_answer(user, login_type)
        if params.get('coolpadUid'):
            user = self.user_by_binding(12, params['coolpadUid'])
            return self.signed_in_answer(user, 12) if user else {'code': -1, 'message': 'system account not bound'}
        if params.get('type') and params.get('token'):
            try:
                token = json.loads(params['token'])
            except ValueError:
                return {'code': 400, 'message': 'token is not JSON'}
            uid = next((token.get(k) for k in ('uid', 'openid', 'openId') if token.get(k)), None)
            if uid is None:
                return {'code': 401, 'message': 'no user in the token'}
            user = self.user_by_binding(params['type'], uid)
            if user is not None:
                return self.signed_in_answer(user, int(params['type']))
            user = self.new_account(bindings={str(params['type']): dict(token, uid=uid)})
            return self.signed_in_answer(user, int(params['type']), -1)
        return {'code': 400, 'message': 'no account named'}

    def user_session(self, params):
        """hasCached: 200 when the session is that of the user named by login_<userId> (a signed-in user, not a
        guest), or for a device's anonymous access (anonymous_<device>)."""
        name = str(params.get('username') or '')
        if name.startswith('anonymous_') and len(name) > len('anonymous_'):
            return {'code': 200, 'data': True}
        if name.startswith('login_') and self.user and str(self.user) == name[len('login_'):]:
            return {'code': 200, 'data': True}
        return {'code': 404, 'message': 'no session of ' + name}

    def captcha_send(self, params):
        """Sends a new code to the phone: kept until it is used; the phone's inbox (GET /sms/<phone>) shows it."""
        phone = str(params.get('phone') or '')
        if len(phone) != 11 or not phone.isdigit():
            return {'code': 400, 'message': 'not a phone number'}
        code = '%04d' % random.randrange(10000)
        self.store.data.setdefault('captchas', {})[phone] = code
        sys.stderr.write('api-server: captcha for %s: %s\n' % (phone, code))
        return {'code': 200, 'data': True, 'changed': True}

    def captcha_ok(self, params):
        code = self.store.data.get('captchas', {}).get(str(params.get('phone') or ''))
        return code is not None and code == str(params.get('captcha') or '').strip()

    def captcha_verify(self, params):
        return {'code': 200, 'data': True} if self.captcha_ok(params) else {'code': 503, 'message': '验证码错误'}

    def cellphone_status(self, params):
        """[bindStatus, phone]: -1 and '' when no account has the number, 1 and the number when one has."""
        user = self.user_by('userName', params.get('phone'))
        return {'code': 200, 'data': [1, user['userName']] if user else [-1, '']}

    def user_register(self, params):
        """A new account for the phone: 503 wrong code, 504 the number is taken; else signed in, with code -1 until
        its nickname is set."""
        if not self.captcha_ok(params):
            return {'code': 503, 'message': '验证码错误'}
        if self.user_by('userName', params.get('phone')):
            return {'code': 504, 'message': 'phone registered'}
        if len(str(params.get('password') or '')) < 6:
            return {'code': 400, 'message': 'password too short'}
        del self.store.data['captchas'][str(params['phone'])]
        user = self.new_account(userName=str(params['phone']), password=str(params['password']), nickname=params.get('nickname'))
        return self.signed_in_answer(user, 1, 200 if user.get('nickname') else -1)

    def user_password(self, params):
        """A new password for the phone's account, with the code sent to it: 503 wrong code, 305 no such account."""
        if not self.captcha_ok(params):
            return {'code': 503, 'message': '验证码错误'}
        user = self.user_by('userName', params.get('phone'))
        if user is None:
            return {'code': 305, 'message': 'unknown phone'}
        user['password'] = str(params.get('password') or '')
        del self.store.data['captchas'][str(params['phone'])]
        return {'code': 200, 'data': True, 'changed': True}

    def user_nickname(self, params):
        """Sets the signed-in user's nickname (and what a platform told of them): 505 taken by another user."""
        user = self.signed_in()
        nickname = str(params.get('nickname') or '').strip()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        if not nickname:
            return {'code': 400, 'message': 'no nickname'}
        if any(u.get('nickname') == nickname and u is not user for u in self.coll('user')[0]):
            return {'code': 505, 'message': 'nickname taken'}
        user.update(nickname=nickname, gender=self.num(params, 'gender', 0))
        if params.get('description'):
            user['signature'] = params['description']
        return {'code': 200, 'data': {'profile': self.profile(user)}, 'changed': True}

    def bind_answer(self, code, message='', points=0, user=None):
        """A binding's outcome as the binding screens read it: [code, message, points]; a bound user's answer also holds
        the user's bindings, which the app keeps."""
        reply = {'code': 200, 'data': [code, message, points]}
        if code == 200:
            reply['changed'] = True
            if user is not None:
                reply['bindings'] = self.bindings(user)
        return reply

    def cellphone_bind(self, params):
        user = self.signed_in()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        if not self.captcha_ok(params):
            return self.bind_answer(503, '验证码错误')
        other = self.user_by('userName', params.get('phone'))
        if other is not None and other is not user:
            return self.bind_answer(506, '该手机号已绑定其他账号')
        # the code stays for the password that the binding screens set next with it (user_password uses it up)
        user['userName'] = str(params['phone'])
        return self.bind_answer(200, user=user)

    def email_bind(self, params):
        user = self.signed_in()
        email = str(params.get('email') or '').strip()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        if '@' not in email.strip('@') or not params.get('password'):
            return self.bind_answer(501, '用户名或密码错误')
        other = self.user_by('email', email)
        if other is not None and other is not user:
            return self.bind_answer(506, '该邮箱已绑定其他账号')
        # the mail account's password: that of an unbound account the store keeps, or of the user whose sign-in it is
        kept = next((m['password'] for m in self.store.data.setdefault('mailaccounts', []) if m['email'] == email),
                    other.get('password') if other else None)
        if kept is None:
            return self.bind_answer(501, '用户名或密码错误')
        if str(params['password']) != kept:
            return self.bind_answer(502, '用户名或密码错误')
        user['email'] = email
        return self.bind_answer(200, user=user)

    def user_unbind(self, params):
        """Unbinds the signed-in user's account of the type (1 the phone, 0 the mail account, others a platform's) named
        by uid (none for a mail account): 404 when the user has no such account bound, else the answer holds the bindings
        left. The mail service keeps its accounts: an unbound mail account stays in the store with its password."""
        user = self.signed_in()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        kind, uid = self.num(params, 'type', -1), str(params.get('uid') or '')
        if kind == 1 and user.get('userName') and (not uid or uid == str(user['userName'])):
            del user['userName']
        elif kind == 0 and user.get('email'):
            mail = self.store.data.setdefault('mailaccounts', [])
            if not any(m['email'] == user['email'] for m in mail):
                mail.append({'email': user['email'], 'password': user.get('password')})
            del user['email']
        elif kind > 1 and str(kind) in user.get('bindings', {}) and (not uid or uid == str(user['bindings'][str(kind)].get('uid'))):
            del user['bindings'][str(kind)]
        else:
            return {'code': 404, 'message': 'no such account bound'}
        return {'code': 200, 'data': True, 'bindings': self.bindings(user), 'changed': True}

    def sns_bind(self, params):
        """Binds a platform's account (type; token: the platform's token reply) to the signed-in user."""
        user = self.signed_in()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        try:
            token = json.loads(params.get('token') or '')
        except ValueError:
            return self.bind_answer(-1)
        uid = next((token.get(k) for k in ('uid', 'openid', 'openId') if token.get(k)), None) if isinstance(token, dict) else None
        if uid is None:
            return self.bind_answer(-1)
        other = self.user_by_binding(params.get('type'), uid)
        if other is not None and other is not user:
            return self.bind_answer(506, '该账号已绑定其他用户')
        user.setdefault('bindings', {})[str(params.get('type'))] = dict(token, uid=uid)
        return self.bind_answer(200)

    def sns_points(self, params):
        """The points that binding the type earned: none here."""
        user = self.signed_in()
        return {'code': 200, 'data': (user or {}).get('bindPoints', {}).get(str(params.get('type')), 0)}

    def coolpad_bind(self, params):
        """Binds the system account's uid to the signed-in user, or to a new account when no one is signed in: 401 no
        uid, 507 the uid has another user, 506 this user has another system account."""
        uid = str(params.get('coolpadUid') or '')
        if not uid:
            return {'code': 401, 'message': 'no system account'}
        other = self.user_by_binding(12, uid)
        user = self.signed_in()
        if other is not None and other is not user:
            return {'code': 507, 'message': 'system account has another user'}
        if user is not None and 'uid' in user.get('bindings', {}).get('12', {}) and str(user['bindings']['12']['uid']) != uid:
            return {'code': 506, 'message': 'user has another system account'}
        if user is None:
            user = self.new_account(nickname='coolpad' + uid)
        user.setdefault('bindings', {})['12'] = {'uid': uid}
        return self.signed_in_answer(user, 12)

    def qrlogin_create(self, params):
        """A sign-in code for a platform (the web page that shows it as a QR code)."""
        key = uuid.uuid4().hex
        self.store.data.setdefault('qrlogins', []).append({'codeKey': key, 'platform': params.get('platform') or '网页版', 'state': 'new'})
        return {'code': 200, 'data': key, 'changed': True}

    def qrlogin(self, params, state, next_state):
        """The signed-in user moves the code from state to next_state; 404 unknown code, 410 a code used already."""
        if not self.user:
            return None, {'code': 301, 'message': 'login needed'}
        item = next((q for q in self.store.data.get('qrlogins', []) if q['codeKey'] == params.get('codeKey')), None)
        if item is None:
            return None, {'code': 404, 'message': 'unknown code'}
        if item['state'] != state or item.get('userId', self.user) != self.user:
            return None, {'code': 410, 'message': 'code used'}
        item.update(state=next_state, userId=self.user)
        return item, None

    def qrlogin_scan(self, params):
        item, refusal = self.qrlogin(params, 'new', 'scanned')
        return refusal or {'code': 200, 'data': item['platform'], 'changed': True}

    def qrlogin_authorize(self, params):
        item, refusal = self.qrlogin(params, 'scanned', 'authorized')
        return refusal or {'code': 200, 'data': item['state'], 'changed': True}

    def qrlogin_cancel(self, params):
        item, refusal = self.qrlogin(params, 'scanned', 'cancelled')
        return refusal or {'code': 200, 'data': item['state'], 'changed': True}

    def user_signin(self, params):
        """The daily sign-in: the points it earns, -2 when the user signed in today already."""
        user = self.signed_in()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        today = time.strftime('%Y-%m-%d')
        if user.get('signInDay') == today:
            return {'code': 200, 'data': -2}
        point = user.setdefault('userPoint', {'status': 0, 'balance': 0})
        point['balance'] = int(point.get('balance', 0)) + SIGN_IN_POINTS
        user['signInDay'] = today
        return {'code': 200, 'data': SIGN_IN_POINTS, 'changed': True}

    def daily_points(self, user, kind, points):
        """Credits the user's balance (userPoint) with points for the first kind of deed today; answers the points earned."""
        today = time.strftime('%Y-%m-%d')
        days = user.setdefault('pointDays', {})
        if days.get(kind) == today:
            return 0
        days[kind] = today
        point = user.setdefault('userPoint', {'status': 0, 'balance': 0})
        point['balance'] = int(point.get('balance', 0)) + points
        return points

    def share_points(self, params):
        """The points that a share to the platform (2 Weibo, 3 WeChat, 4 QQ) earns the signed-in user: the day's first
        share to each platform earns them; none for a guest."""
        user = self.signed_in()
        if user is None:
            return {'code': 200, 'data': 0}
        return {'code': 200, 'data': self.daily_points(user, 'share%d' % self.num(params, 'platform', 0), SHARE_POINTS), 'changed': True}
