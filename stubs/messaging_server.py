#!/usr/bin/env python3
"""Stand-in for the organisation's messaging server, which can't be had here.

It answers the app's MessagingManager over HTTP and JSON: the user and category directory comes
from directory.json beside it, and messages are kept in memory until it stops.
    python3 stubs/messaging_server.py [PORT]    (default 8086, the app's default server URL)
It prints "listening on PORT" once it takes requests.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'directory.json')) as f:
    DIRECTORY = json.load(f)
# id (as text) -> {'message': the message as sent, 'box': its box, 'deleted': the sides that deleted it}
MESSAGES = {}


class Handler(BaseHTTPRequestHandler):

    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def parse(self):
        url = urlparse(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        return url.path.strip('/').split('/'), query

    def stored(self, parts):
        return MESSAGES.get(parts[1]) if len(parts) == 2 and parts[0] == 'messages' else None

    def do_GET(self):
        parts, query = self.parse()
        entry = self.stored(parts)
        if parts == ['sync'] and 'user' in query:
            inbox = [{key: value for key, value in e['message'].items() if key != 'body'}
                     for e in MESSAGES.values()
                     if e['box'] == 'INBOX' and e['message'].get('destination') == query['user']
                     and 'receiver' not in e['deleted']]
            self.answer(200, dict(DIRECTORY, messages=inbox))
        elif entry:
            self.answer(200, entry['message'])
        else:
            self.answer(404, {'error': 'unknown'})

    def do_POST(self):
        parts, query = self.parse()
        if parts != ['messages'] or 'box' not in query:
            return self.answer(404, {'error': 'unknown'})
        message = json.loads(self.rfile.read(int(self.headers['Content-Length'])))
        MESSAGES[str(message['id'])] = {'message': message, 'box': query['box'], 'deleted': set()}
        self.answer(201, message)

    def do_DELETE(self):
        parts, query = self.parse()
        entry = self.stored(parts)
        if not entry or query.get('as') not in ('receiver', 'sender'):
            return self.answer(404, {'error': 'unknown'})
        entry['deleted'].add(query['as'])
        self.answer(200, {})


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8086
    server = ThreadingHTTPServer(('localhost', port), Handler)
    print('listening on', port, flush=True)
    server.serve_forever()
