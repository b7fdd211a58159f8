#!/usr/bin/env python3
"""Stand-in for a DLNA media renderer on the local network (no such device here): a small UPnP MediaRenderer:1 on
127.0.0.1 that a control point finds by its description URL. It has the AVTransport:1 and RenderingControl:1
services, answers their SOAP actions (SetAVTransportURI, Play, Pause, Stop, Seek, GetPositionInfo,
GetTransportInfo, GetVolume, SetVolume) and sends LastChange events (TransportState, Volume) to the subscribers of
each service. It plays nothing: the position of a track runs on the clock while it is PLAYING.

Start:  python3 stubs/dlna-renderer/renderer.py [--port 0] [--name "Living room"]
It prints "renderer listening on http://127.0.0.1:PORT/description.xml". Point the app's control point at it with
the system property cybergarage.upnp.renderers=<that URL> (several URLs: comma separated), or the file
cybergarage-upnp.properties on the class path with renderers=<that URL>.
"""
import argparse
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.request import Request, urlopen
from xml.sax.saxutils import escape
import xml.etree.ElementTree as ET

AVT = 'urn:schemas-upnp-org:service:AVTransport:1'
RC = 'urn:schemas-upnp-org:service:RenderingControl:1'
SERVICES = {
    'AVTransport': (AVT, 'urn:upnp-org:serviceId:AVTransport',
                    ['SetAVTransportURI', 'Play', 'Pause', 'Stop', 'Seek', 'GetPositionInfo', 'GetTransportInfo']),
    'RenderingControl': (RC, 'urn:upnp-org:serviceId:RenderingControl', ['GetVolume', 'SetVolume']),
}


def hms(seconds):
    seconds = int(seconds)
    return '%d:%02d:%02d' % (seconds // 3600, seconds % 3600 // 60, seconds % 60)


def seconds_of(text):
    try:
        h, m, s = text.split(':')
        return int(h) * 3600 + int(m) * 60 + float(s)
    except (ValueError, AttributeError):
        return None


class Renderer:
    """The device's state: what it was told to play, where it is, its volume, and who listens to its events."""

    def __init__(self, name):
        self.name = name
        self.udn = 'uuid:' + str(uuid.uuid4())
        self.lock = threading.Lock()
        self.uri = ''
        self.meta = ''
        self.state = 'NO_MEDIA_PRESENT'
        self.offset = 0.0  # seconds played before the current run
        self.started = None  # clock time of the current run while PLAYING
        self.volume = 30
        self.subscribers = {}  # sid -> (service name, callback URL, next event key)

    def position(self):
        return self.offset + (time.time() - self.started if self.started is not None else 0)

    def set_state(self, state):
        if self.state == 'PLAYING' and state != 'PLAYING':
            self.offset = self.position()
            self.started = None
        elif state == 'PLAYING' and self.state != 'PLAYING':
            self.started = time.time()
        self.state = state

    def last_change(self, service):
        if service == 'AVTransport':
            inner = ('<TransportState val="%s"/><AVTransportURI val="%s"/><AVTransportURIMetaData val="%s"/>'
                     % (self.state, escape(self.uri, {'"': '&quot;'}), escape(self.meta, {'"': '&quot;'})))
            ns = 'urn:schemas-upnp-org:metadata-1-0/AVT/'
        else:
            inner = '<Volume channel="Master" val="%d"/>' % self.volume
            ns = 'urn:schemas-upnp-org:metadata-1-0/RCS/'
        return '<Event xmlns="%s"><InstanceID val="0">%s</InstanceID></Event>' % (ns, inner)

    def notify(self, service, sid=None):
        """Sends the service's LastChange to its subscribers (or to one new subscriber)."""
        with self.lock:
            targets = [(s, v) for s, v in self.subscribers.items() if v[0] == service and (sid is None or s == sid)]
            body = self.last_change(service)
            sends = []
            for s, (name, callback, seq) in targets:
                self.subscribers[s] = (name, callback, seq + 1)
                sends.append((s, callback, seq))
        for s, callback, seq in sends:
            xml = ('<?xml version="1.0"?><e:propertyset xmlns:e="urn:schemas-upnp-org:event-1-0"><e:property>'
                   '<LastChange>%s</LastChange></e:property></e:propertyset>' % escape(body))
            request = Request(callback, data=xml.encode('utf-8'), method='NOTIFY', headers={
                'Content-Type': 'text/xml; charset="utf-8"', 'NT': 'upnp:event', 'NTS': 'upnp:propchange',
                'SID': s, 'SEQ': str(seq)})
            try:
                urlopen(request, timeout=5).read()
            except OSError:
                pass  # a subscriber that has gone away misses the event


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        pass

    def reply(self, code, body=b'', headers=None):
        self.send_response(code)
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        if body:
            self.send_header('Content-Type', 'text/xml; charset="utf-8"')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        length = int(self.headers.get('Content-Length') or 0)
        return self.rfile.read(length) if length else b''

    def do_GET(self):
        renderer = self.server.renderer
        if self.path == '/description.xml':
            services = ''.join(
                '<service><serviceType>%s</serviceType><serviceId>%s</serviceId><SCPDURL>/%s.xml</SCPDURL>'
                '<controlURL>/control/%s</controlURL><eventSubURL>/event/%s</eventSubURL></service>'
                % (kind, sid, name, name, name) for name, (kind, sid, _) in SERVICES.items())
            xml = ('<?xml version="1.0"?><root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major>'
                   '<minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1'
                   '</deviceType><friendlyName>%s</friendlyName><manufacturer>stand-in</manufacturer>'
                   '<modelName>stand-in renderer</modelName><serialNumber>%s</serialNumber><UDN>%s</UDN>'
                   '<serviceList>%s</serviceList></device></root>'
                   % (escape(renderer.name), renderer.udn[5:], renderer.udn, services))
            return self.reply(200, xml.encode('utf-8'))
        name = self.path.strip('/').rsplit('.', 1)[0]
        if name in SERVICES:
            actions = ''.join('<action><name>%s</name></action>' % a for a in SERVICES[name][2])
            variables = ('<stateVariable sendEvents="no"><name>Volume</name><dataType>ui2</dataType>'
                         '<allowedValueRange><minimum>0</minimum><maximum>100</maximum><step>1</step>'
                         '</allowedValueRange></stateVariable>' if name == 'RenderingControl' else '')
            variables += ('<stateVariable sendEvents="yes"><name>LastChange</name><dataType>string</dataType>'
                          '</stateVariable>')
            xml = ('<?xml version="1.0"?><scpd xmlns="urn:schemas-upnp-org:service-1-0"><actionList>%s</actionList>'
                   '<serviceStateTable>%s</serviceStateTable></scpd>' % (actions, variables))
            return self.reply(200, xml.encode('utf-8'))
        self.reply(404)

    def do_POST(self):
        name = self.path.rsplit('/', 1)[-1]
        if not self.path.startswith('/control/') or name not in SERVICES:
            return self.reply(404)
        kind = SERVICES[name][0]
        action = (self.headers.get('SOAPACTION') or '').strip('"').rsplit('#', 1)[-1]
        try:
            envelope = ET.fromstring(self.body())
            call = next(iter(next(e for e in envelope if e.tag.endswith('Body'))))
            args = {child.tag.rsplit('}', 1)[-1]: (child.text or '') for child in call}
        except (ET.ParseError, StopIteration):
            return self.fault(402, 'Invalid Args')
        if action not in SERVICES[name][2]:
            return self.fault(401, 'Invalid Action')
        out = self.run(action, args)
        if isinstance(out, tuple):
            return self.fault(*out)
        values = ''.join('<%s>%s</%s>' % (k, escape(str(v)), k) for k, v in out.items())
        xml = ('<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" '
               's:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:%sResponse xmlns:u="%s">%s'
               '</u:%sResponse></s:Body></s:Envelope>' % (action, kind, values, action))
        self.reply(200, xml.encode('utf-8'))

    def fault(self, code, text):
        xml = ('<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>'
               '<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>'
               '<UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>%d</errorCode>'
               '<errorDescription>%s</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>'
               % (code, text))
        self.reply(500, xml.encode('utf-8'))

    def run(self, action, args):
        """Carries out one action on the renderer; gives its out-arguments, or (code, text) for a UPnP error."""
        r = self.server.renderer
        changed = None
        with r.lock:
            if action == 'SetAVTransportURI':
                if not args.get('CurrentURI'):
                    return 402, 'Invalid Args'
                r.uri, r.meta, r.offset, r.started = args['CurrentURI'], args.get('CurrentURIMetaData', ''), 0.0, None
                r.state = 'STOPPED'
                changed = 'AVTransport'
            elif action in ('Play', 'Pause', 'Stop'):
                if not r.uri:
                    return 701, 'Transition not available'
                if action == 'Stop':
                    r.set_state('STOPPED')
                    r.offset = 0.0
                else:
                    r.set_state('PLAYING' if action == 'Play' else 'PAUSED_PLAYBACK')
                changed = 'AVTransport'
            elif action == 'Seek':
                target = seconds_of(args.get('Target'))
                if args.get('Unit') != 'REL_TIME' or target is None:
                    return 710, 'Seek mode not supported'
                r.offset = target
                if r.started is not None:
                    r.started = time.time()
            elif action == 'GetPositionInfo':
                return {'Track': 1 if r.uri else 0, 'TrackDuration': '0:00:00', 'TrackMetaData': r.meta,
                        'TrackURI': r.uri, 'RelTime': hms(r.position()), 'AbsTime': hms(r.position()),
                        'RelCount': 2147483647, 'AbsCount': 2147483647}
            elif action == 'GetTransportInfo':
                return {'CurrentTransportState': r.state, 'CurrentTransportStatus': 'OK', 'CurrentSpeed': '1'}
            elif action == 'GetVolume':
                return {'CurrentVolume': r.volume}
            elif action == 'SetVolume':
                try:
                    volume = int(args.get('DesiredVolume'))
                except (TypeError, ValueError):
                    return 402, 'Invalid Args'
                if not 0 <= volume <= 100:
                    return 601, 'Argument Value Out of Range'
                r.volume = volume
                changed = 'RenderingControl'
        if changed:
            threading.Thread(target=r.notify, args=(changed,), daemon=True).start()
        return {}

    def do_SUBSCRIBE(self):
        r = self.server.renderer
        name = self.path.rsplit('/', 1)[-1]
        if not self.path.startswith('/event/') or name not in SERVICES:
            return self.reply(404)
        sid = self.headers.get('SID')
        if sid:  # a renewal
            return self.reply(200 if sid in r.subscribers else 412, headers={'SID': sid, 'TIMEOUT': 'Second-1800'})
        callback = (self.headers.get('CALLBACK') or '').strip().lstrip('<').split('>', 1)[0]
        if not callback.startswith('http://'):
            return self.reply(412)
        sid = 'uuid:' + str(uuid.uuid4())
        with r.lock:
            r.subscribers[sid] = (name, callback, 0)
        self.reply(200, headers={'SID': sid, 'TIMEOUT': 'Second-1800'})
        # the initial event carries the current values
        threading.Thread(target=r.notify, args=(name, sid), daemon=True).start()

    def do_UNSUBSCRIBE(self):
        r = self.server.renderer
        with r.lock:
            found = r.subscribers.pop(self.headers.get('SID') or '', None)
        self.reply(200 if found else 412)


def main():
    parser = argparse.ArgumentParser(description='stand-in DLNA media renderer')
    parser.add_argument('--port', type=int, default=0)
    parser.add_argument('--name', default='Stand-in renderer')
    args = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.daemon_threads = True
    server.renderer = Renderer(args.name)
    print('renderer listening on http://127.0.0.1:%d/description.xml' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
