"""Part of the stand-in API server (not the real service): themes and their purchase, the cloud drive's uploads and the
object store behind them, the update check, alarm rings, data plans, the FAQ, playlist import, location, and the plain web
pages that the app opens on its own server. Purchases are never paid here: pay pages and orders stay unpaid.
"""
import base64
import hashlib
import html
import io
import json
import os
import time
import uuid
import zipfile
from urllib.parse import parse_qs

# the cloud drive takes no single file larger than this
MAX_CLOUD_FILE = 200 * 1024 * 1024


FAQS = [{'id': 1, 'title': '如何把本地歌曲上传到云盘', 'answer': '在本地音乐里选中歌曲，点“上传到云盘”。'},
        {'id': 2, 'title': '为什么主题下载失败', 'answer': '付费、积分和会员主题要先购买或开通会员。'},
        {'id': 3, 'title': '如何导入其他平台的歌单', 'answer': '在“导入歌单”里选择来源并登录。'}]


def faq_subject():
    """The FAQ's web page (subject 198002): each question under its own anchor."""
    return {'id': 198002, 'title': '常见问题', 'url': '/m/subject/198002', 'creator': {'userId': 2, 'nickname': '歌单达人'},
            'mainTitle': '常见问题：云盘、主题和导入歌单', 'coverUrl': '/img/subject198002.png', 'rectanglePicUrl': '/img/subject198002r.png',
            'summary': '上传到云盘、下载主题和导入歌单的问答',
            'content': ''.join('<h3 id="faq%d">%s</h3><p>%s</p>' % (f['id'], f['title'], f['answer']) for f in FAQS)}


def seed_services():
    """Seed data of these services, added to the store that server.seed() makes."""
    return {
        # themes: free (7), for points (8), for money (9, 12), for members (10), with a digital album (11); owners: who has it
        'themes': [{'id': 7, 'name': '清新绿', 'color': '#2E8B57', 'productId': 7007, 'productType': 4, 'owners': []},
                   {'id': 8, 'name': '星空', 'color': '#1B2A49', 'points': 100, 'productId': 7008, 'productType': 4, 'owners': []},
                   {'id': 9, 'name': '樱花', 'color': '#E87A90', 'price': '6.00', 'productId': 7009, 'productType': 4, 'owners': []},
                   {'id': 10, 'name': '黑金', 'color': '#222222', 'vip': True, 'productId': 7010, 'productType': 4, 'owners': []},
                   {'id': 11, 'name': '第一张', 'color': '#8A5A44', 'digitalAlbum': True, 'digitalAlbumId': 21, 'productId': 7011,
                    'productType': 4, 'owners': []},
                   # for money, or for points instead
                   {'id': 12, 'name': '秋叶', 'color': '#C0642B', 'price': '3.00', 'points': 300, 'productId': 7012, 'productType': 4,
                    'owners': []}],
        'orders': [],
        # the object store's objects (bytes under files/nos<fileId>), the cloud drive's checks and songs
        'nosobjects': [], 'cloudchecks': [],
        # user 1's cloud drive: three songs uploaded earlier (each a 1 s tone the server makes, 16044 bytes)
        'cloudsongs': [{'id': 161 + i, 'userId': 1, 'musicName': name, 'fileName': name + '.wav', 'album': {'name': album},
                        'artists': [{'name': artist}], 'bitrate': 128000, 'size': 16044, 'url': '/song/%d.wav' % song,
                        'addTime': 1600000000000 + i} for i, (name, album, artist, song) in
                       enumerate([('海边', '夏天', '周二', 103), ('晴天', '第一张', '林一', 101), ('雨后', '第一张', '林一', 102)])],
        # app releases; the update check answers the latest
        'versions': [{'versionCode': 200, 'versionName': '1.1.0', 'updateTitle': '', 'forceUpdate': False,
                      'updateContent': '修复了一些问题'}],
        # carriers' data plans (spType 0 telecom, 1 unicom; status 2 active), by the phone number they belong to
        'datapackages': [{'cellphone': '13800000000', 'spType': 1, 'status': 2, 'expireTime': 1900000000000, 'packageName': '音乐免流包'}],
        'faqs': FAQS,
    }


# a 1x1 PNG, the drawable of a theme package
PIXEL = base64.b64decode('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==')


def earned_rewards(store, user):
    """What the user earned from the paid rewards given to them (no pay goes through here, so the paid ones only)."""
    return sum(float(o['price']) for o in store.data['orders'] if o.get('toUserId') == user and o['status'] == 'paid')


def owns_theme(user, theme):
    """Free themes are everyone's; the others belong to who bought them (owners)."""
    free = not (theme.get('price') or theme.get('points') or theme.get('vip') or theme.get('digitalAlbum'))
    return free or (user is not None and user in theme.get('owners', []))


class ServicesApi:
    """Handlers <resource>_<action>(params) of these services, mixed into server.Api."""

    def signed_in(self):
        """The signed-in user's record; None for a guest or no session."""
        return self.find('user', self.user) if self.user else None

    # ---- themes

    def theme_listed(self, theme):
        item = {k: v for k, v in theme.items() if k not in ('owners', 'color')}
        item.update(paid=self.user is not None and self.user in theme.get('owners', []), digitalAlbumPaid=False,
                    size=len(theme_package(theme)), thumbnailUrl='/img/theme%d.png' % theme['id'],
                    previewImages=['/img/theme%da.png' % theme['id'], '/img/theme%db.png' % theme['id']],
                    productName=theme['name'])
        return item

    def theme_list(self, params):
        return {'code': 200, 'data': [self.theme_listed(t) for t in self.coll('theme')[0]]}

    def theme_by_product(self, params):
        return next((t for t in self.coll('theme')[0] if str(t.get('productId')) == str(params.get('productId'))), None)

    def theme_buy(self, params):
        """A theme bought with money: an unpaid order, and what the pay method opens: [code, message, orderId, payInfo]."""
        theme = self.theme_by_product(params)
        if self.signed_in() is None:
            return {'code': 301, 'message': 'login needed'}
        if theme is None or not theme.get('price'):
            return {'code': 200, 'data': [404, '该主题不能购买']}
        if owns_theme(self.user, theme):
            return {'code': 200, 'data': [1002, '已购买']}
        order = {'id': self.store.new_id(), 'userId': self.user, 'themeId': theme['id'], 'productId': theme['productId'],
                 'price': theme['price'], 'payType': self.num(params, 'payType', 0), 'status': 'unpaid'}
        self.store.data['orders'].append(order)
        if order['payType'] == 0:
            # the order string the payment SDK takes
            pay = 'out_trade_no="%d"&subject="%s"&total_fee="%s"' % (order['id'], theme['name'], theme['price'])
        else:
            # the web pay page of the order
            pay = self.base + '/payfee?orderId=%d' % order['id']
        return {'code': 200, 'data': [200, '', order['id'], pay], 'changed': True}

    def theme_pointsbuy(self, params):
        """A theme bought with points: [code, message]; the user's balance (userPoint) pays, and the theme is the user's;
        2001 when the balance is less than the theme's points."""
        theme = self.theme_by_product(params)
        user = self.signed_in()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        if theme is None or not theme.get('points'):
            return {'code': 200, 'data': [404, '该主题不能用积分兑换']}
        if owns_theme(self.user, theme):
            return {'code': 200, 'data': [1002, '已兑换']}
        point = user.setdefault('userPoint', {'status': 0, 'balance': 0})
        if int(point.get('balance', 0)) < theme['points']:
            return {'code': 200, 'data': [2001, '积分不足：需要%d，现有%d' % (theme['points'], int(point.get('balance', 0)))]}
        point['balance'] = int(point['balance']) - theme['points']
        theme.setdefault('owners', []).append(self.user)
        return {'code': 200, 'data': [200, ''], 'changed': True}

    # ---- the cloud drive and the object store
    def cloud_check(self, params):
        """Whether a file (md5, size) may go into the user's cloud and whether its bytes must be uploaded:
        [code, checkId, needUpload]; 501 the file is too big, 506 the drive is full."""
        if self.signed_in() is None:
            return {'code': 301, 'message': 'login needed'}
        size = self.num(params, 'size', 0)
        used = sum(int(s.get('size', 0)) for s in self.store.data['cloudsongs'] if s.get('userId') == self.user)
        if size > MAX_CLOUD_FILE:
            return {'code': 200, 'data': [501, None, False]}
        if used + size > self.store.data['info'].get('cloudQuota', 10 * 1024 ** 3):
            return {'code': 200, 'data': [506, None, False]}
        held = self.held_object(params.get('md5'))
        check = {'checkId': uuid.uuid4().hex, 'userId': self.user, 'md5': params.get('md5'), 'size': size,
                 'fileId': held['fileId'] if held else None}
        self.store.data['cloudchecks'].append(check)
        return {'code': 200, 'data': [200, check['checkId'], held is None], 'changed': True}

    def held_object(self, md5):
        return next((o for o in self.store.data['nosobjects'] if o.get('complete') and o.get('md5') == md5), None)

    def cloud_submit(self, params):
        """The checked file, uploaded (fileId) or already held (-1), becomes a song of the user's cloud: [code, songId]."""
        if self.signed_in() is None:
            return {'code': 301, 'message': 'login needed'}
        check = next((c for c in self.store.data['cloudchecks'] if c['checkId'] == params.get('checkId')
                      and c['userId'] == self.user and c['md5'] == params.get('md5')), None)
        file_id = self.num(params, 'fileId', 0)
        held = next((o for o in self.store.data['nosobjects'] if o['fileId'] == file_id and o.get('complete')), None) \
            if file_id > 0 else self.held_object(params.get('md5'))
        if check is None or held is None or held.get('md5') != params.get('md5'):
            return {'code': 200, 'data': [404, 0]}
        name = params.get('song') or os.path.splitext(str(params.get('fileName') or ''))[0]
        song = {'id': self.store.new_id(), 'userId': self.user, 'musicName': name, 'fileName': params.get('fileName'),
                'album': {'name': params.get('album') or ''}, 'artists': [{'name': params.get('artist') or ''}],
                'bitrate': self.num(params, 'bitrate', 0), 'md5': held['md5'], 'size': held['size'], 'fileId': held['fileId'],
                'url': '/nos/%s/%s' % (held['bucket'], held['object']), 'addTime': int(time.time() * 1000)}
        self.store.data['cloudsongs'].append(song)
        self.store.data['cloudchecks'].remove(check)
        return {'code': 200, 'data': [200, song['id']], 'changed': True}

    def nos_session(self, params):
        """An object to upload a file into: its bucket, name, upload token and file id."""
        ext = str(params.get('ext') or '')
        item = {'fileId': self.store.new_id(), 'bucket': params.get('bucket') or 'audio', 'userId': self.user,
                'object': uuid.uuid4().hex + ('.' + ext if ext else ''), 'token': uuid.uuid4().hex, 'name': params.get('name'),
                'context': None, 'size': 0, 'complete': False}
        self.store.data['nosobjects'].append(item)
        return {'code': 200, 'data': {'bucketName': item['bucket'], 'objectName': item['object'], 'token': item['token'],
                                      'fileId': item['fileId']}, 'changed': True}

    def nos_object(self, bucket, name):
        return next((o for o in self.store.data['nosobjects'] if o['bucket'] == bucket and o['object'] == name), None)

    def nos_token(self, params):
        """A new upload token for an object of the caller's."""
        item = self.nos_object(params.get('bucket'), params.get('object'))
        if item is None or item.get('userId') != self.user:
            return {'code': 404, 'message': 'no such object'}
        item['token'] = uuid.uuid4().hex
        return {'code': 200, 'data': item['token'], 'changed': True}

    def image_upload(self, params):
        """An image (PNG, base64) kept as sent and served back at the address answered."""
        if not params.get('image'):
            return self.do_upload('image', params)
        key = self.keep_image(base64.b64decode(params['image']))
        return {'code': 200, 'data': '/img/%d.jpg' % key, 'changed': True}

    def keep_image(self, body, **record):
        """Keeps an uploaded image's bytes with the record given and serves them back at /img/<id>.jpg; its id."""
        key = self.store.new_id()
        # named by its image id, which the app reads from the address (ImageUrlUtils.parseIdFromUrl)
        with open(os.path.join(self.store.folder, 'files', '%d.jpg' % key), 'wb') as f:
            f.write(body)
        self.store.data['images'].append(dict(record, id=key, userId=self.user, url='/img/%d.jpg' % key))
        return key

    # ---- update check, rings, data plans, FAQ, import, location
    def v1_android(self, params):
        """GET v1/android/version: the latest release, its package's address and md5."""
        latest = max(self.store.data['versions'], key=lambda v: v['versionCode'])
        reply = dict(latest, code=200, updateUrl=self.base + '/apk/%s.apk' % latest['versionName'])
        reply['md5'] = hashlib.md5(apk(latest)).hexdigest()
        return reply

    def alarm_url(self, params):
        """The online ring's audio address."""
        ring = self.find('alarm', params.get('id'))
        if ring is None:
            return {'code': 404, 'message': 'ring %s not found' % params.get('id')}
        return {'code': 200, 'data': ring['audioUrl']}

    def datapackage_status(self, params):
        """The data plan of the device or of the signed-in user's phone number (status 0, carrier -1: none)."""
        user = self.signed_in()
        phone = str(user.get('userName')) if user else None
        plan = next((p for p in self.store.data['datapackages'] if (phone and str(p['cellphone']) == phone)
                     or (p.get('deviceId') and p.get('deviceId') == params.get('deviceId'))), None)
        return {'code': 200, 'data': plan or {'spType': -1, 'status': 0, 'expireTime': 0}}

    def faq_list(self, params):
        """The FAQ: (title, the anchor of its answer on the FAQ page)."""
        return {'code': 200, 'data': [[f['title'], '#faq%d' % f['id']] for f in self.store.data['faqs']]}

    def playlist_import(self, params):
        """playlist/import/<source>/<step> (loginUrl, start, html): an import from the other service that the path names.
        No other music service is reachable from here, so none is known by its name: each step is refused."""
        return {'code': 404, 'message': 'unknown source %s' % params.get('source')}

    def location_upload(self, params):
        """The signed-in user's location, which the people-nearby list reads."""
        user = self.signed_in()
        if user is None:
            return {'code': 301, 'message': 'login needed'}
        try:
            lat, lng = float(params['lat']), float(params['lng'])
        except (KeyError, TypeError, ValueError):
            return {'code': 400, 'message': 'lat and lng needed'}
        user.update(lat=lat, lng=lng, locationTime=int(time.time() * 1000))
        return {'code': 200, 'data': True, 'changed': True}


def theme_package(theme):
    """A theme's package: theme_info, its colours and one drawable."""
    out = io.BytesIO()
    with zipfile.ZipFile(out, 'w') as z:
        for name, body in (('theme_info', json.dumps({'id': theme['id'], 'name': theme['name']}, ensure_ascii=False)),
                           ('values/colors.xml', '<resources><color name="themeColor">%s</color></resources>' % theme['color']),
                           ('drawable/theme_bg.png', PIXEL)):
            info = zipfile.ZipInfo(name, (2020, 1, 1, 0, 0, 0))
            z.writestr(info, body)
    return out.getvalue()


def apk(version):
    """A release's package: a small zip that names its version."""
    out = io.BytesIO()
    with zipfile.ZipFile(out, 'w') as z:
        z.writestr(zipfile.ZipInfo('version.txt', (2020, 1, 1, 0, 0, 0)), '%s %d' % (version['versionName'], version['versionCode']))
    return out.getvalue()


def page(title, body):
    return ('<html><head><meta charset="utf-8"><title>%s</title></head><body><h1>%s</h1>%s</body></html>'
            % (html.escape(title), html.escape(title), body)).encode('utf-8')


def serve(handler, api, url):
    """What the Handler hands here before its own paths: web pages, the theme download, release packages, the object
    store and playlist import. True when answered."""
    path, query = url.path, {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
    if handler.command == 'POST' and path.startswith('/nos/'):
        return nos_upload(handler, api, path, query)
    if path.startswith('/api/playlist/import/') or path.startswith('/eapi/playlist/import/'):
        parts = path.split('/')
        length = int(handler.headers.get('Content-Length') or 0)
        form = parse_qs(url.query)
        form.update(parse_qs(handler.rfile.read(length).decode('utf-8') if length else '', keep_blank_values=True))
        form.update(source=parts[4:5], step=parts[5:6])
        handler.api('/api/playlist/import', form)
        return True
    if handler.command != 'GET':
        return False
    with api.store.lock:
        user = api.store.data['sessions'].get(session_token(handler))
        if path == '/api/theme/download':
            return theme_download(handler, api, user, query)
        version = next((v for v in api.store.data['versions'] if '/apk/%s.apk' % v['versionName'] == path), None)
        if version is not None:
            handler.send(200, apk(version), 'application/vnd.android.package-archive')
            return True
        if path == '/nos/lbs':
            # the object store's host lookup: where to look up next time and the hosts that take uploads
            reply = {'lbs': api.base + '/nos/lbs', 'upload': [api.base + '/nos']}
            handler.send(200, json.dumps(reply).encode(), 'application/json')
            return True
        if path.startswith('/nos/'):
            return nos_read(handler, api, path, query)
        body = web_page(api, user, path, query)
    if body is None:
        return False
    handler.send(200 if body[0] else 404, body[1], 'text/html;charset=UTF-8')
    return True


def session_token(handler):
    for part in (handler.headers.get('Cookie') or '').split(';'):
        if part.strip().startswith('MUSIC_U='):
            return part.strip()[len('MUSIC_U='):]
    return ''


def theme_download(handler, api, user, query):
    theme = api.find('theme', query.get('id'))
    if theme is None:
        handler.send(404, b'{"code":404,"message":"no such theme"}', 'application/json')
    elif not owns_theme(user, theme):
        # bought, member and album themes only for who has them
        handler.send(403, b'{"code":403,"message":"theme not owned"}', 'application/json')
    else:
        handler.send(200, theme_package(theme), 'application/zip')
    return True


def web_page(api, user, path, query):
    """(found, html) of a plain web page, or None when the path is not one of them."""
    if path == '/guideline':
        return True, page('社区管理规范', '<p>尊重他人，不发布广告、不实信息和侵权内容。违规内容会被删除。</p>')
    if path == '/api/survey':
        return True, page('用户满意度调查', '<form><p>你对本应用满意吗？</p><input type="radio" name="score" value="5">满意'
                                            '<input type="radio" name="score" value="1">不满意</form>')
    if path == '/store/m/reward/pay':
        # the reward for a song (type 1) or a program (2) of an artist; paying is not possible here
        target = api.find('song' if query.get('type') != '2' else 'program', query.get('targetid'))
        if target is None:
            return False, page('赞赏', '<p>赞赏的内容不存在</p>')
        name = target.get('musicName') or target.get('name')
        return True, page('赞赏', '<p>为《%s》赞赏</p><p class="status">未支付</p>' % html.escape(name))
    if path in ('/store/m/reward/total', '/store/m/reward/income'):
        # what the signed-in user earned from paid rewards
        if not user:
            return True, page('我的收益', '<p>请先登录</p>')
        earned = earned_rewards(api.store, user)
        return True, page('我的收益', '<p>累计收益：%.2f 元</p><p>积分：%s</p>' % (earned, html.escape(str(query.get('point', 0)))))
    if path == '/payfee':
        order = next((o for o in api.store.data['orders'] if str(o['id']) == query.get('orderId')), None)
        album = api.find('album', query.get('albumId')) if query.get('albumId') else None
        if order is None and album is None:
            return False, page('支付', '<p>订单不存在</p>')
        what = '订单 %d：%s 元' % (order['id'], order['price']) if order else '数字专辑《%s》' % album['name']
        return True, page('支付', '<p>%s</p><p class="status">未支付</p>' % html.escape(what))
    if path in ('/mixia.html', '/miduo.html'):
        # the sign-in form of an import from another service (WebLoginFragment): it hands the name and the password to
        # the app's bridge, which starts the import
        return True, page('导入歌单', '<form onsubmit="window.login.handleClick(this.username.value, this.password.value);'
                                   'return false"><input name="username"><input name="password" type="password">'
                                   '<input type="submit" value="登录"></form>')
    return None


def nos_read(handler, api, path, query):
    """The upload offset of an object (uploadContext) or the object's bytes once complete."""
    parts = path.split('/')
    item = api.nos_object(parts[2], '/'.join(parts[3:])) if len(parts) > 3 else None
    if 'uploadContext' in query:
        if item is None or item.get('context') != query.get('context'):
            return handler.send(404, b'{}', 'application/json') or True
        if handler.headers.get('x-nos-token') != item['token']:
            return handler.send(403, b'{}', 'application/json') or True
        return handler.send(200, json.dumps({'offset': item['size']}).encode(), 'application/json') or True
    if item is None or not item.get('complete'):
        return handler.send(404, b'not found', 'text/plain') or True
    with open(os.path.join(api.store.folder, 'files', 'nos%d' % item['fileId']), 'rb') as f:
        handler.send(200, f.read(), 'application/octet-stream')
    return True


def nos_upload(handler, api, path, query):
    """A POST to /nos/<bucket>/<object> adds a chunk at the object's offset; the last one (complete) must give the
    file's md5."""
    length = int(handler.headers.get('Content-Length') or 0)
    body = handler.rfile.read(length) if length else b''
    parts = path.split('/')
    with api.store.lock:
        item = api.nos_object(parts[2], '/'.join(parts[3:])) if len(parts) > 3 else None
        if item is None:
            return handler.send(404, b'{}', 'application/json') or True
        if handler.headers.get('x-nos-token') != item['token']:
            return handler.send(403, b'{}', 'application/json') or True
        if int(query.get('offset', -1)) != item['size'] or query.get('context', item['context']) != item['context']:
            return handler.send(400, b'{"message":"offset or context"}', 'application/json') or True
        target = os.path.join(api.store.folder, 'files', 'nos%d' % item['fileId'])
        with open(target, 'ab' if item['size'] else 'wb') as f:
            f.write(body)
        item['size'] += len(body)
        item['context'] = item['context'] or uuid.uuid4().hex
        if query.get('complete') == 'true':
            with open(target, 'rb') as f:
                item['md5'] = hashlib.md5(f.read()).hexdigest()
            # the whole file's md5, as the uploader sends it with each chunk
            item['complete'] = item['md5'] == handler.headers.get('Content-MD5')
            if not item['complete']:
                api.store.save()
                return handler.send(400, b'{"message":"md5"}', 'application/json') or True
        api.store.save()
        handler.send(200, json.dumps({'offset': item['size'], 'context': item['context']}).encode(), 'application/json')
    return True
