#!/usr/bin/env python3
"""Stand-in for the game's score server, which cannot be had here.

It answers the two requests the MIDlet sends to its fixed score URL, reached through the JVM's
HTTP proxy settings (http.proxyHost, http.proxyPort): registration (?a=NAME,...) keeps the name
and answers a new player id; a score (?b=ID,...,HEX) reads the score from the save bytes in HEX,
keeps each player's best, and answers |place|score| and the top five as name|score|. A request it
cannot read gets an error reply, ~|reason. Players live in memory only.

Run: python3 stubs/score-server/score_server.py PORT
"""
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

players = {}  # id: [name, best score]


def decode(text):
    """The MIDlet sends letters and digits as they are, and any other character as two letters a-p."""
    out, k = '', 0
    while k < len(text):
        if 'a' <= text[k] <= 'p':
            out += chr((ord(text[k]) - 97) * 16 + ord(text[k + 1]) - 97)
            k += 2
        else:
            out += text[k]
            k += 1
    return out


def register(fields):
    name = decode(fields[0]).strip()
    if not 3 <= len(name) <= 10:
        raise ValueError('Bad name')
    pid = len(players) + 1
    players[pid] = [name, 0]
    return str(pid)


def send_score(fields):
    pid = int(fields[0])
    if pid not in players:
        raise ValueError('Unknown player')
    # The mode byte, then globals 3, 4, 46 (the score), 49, 50 and 54 as little-endian shorts
    data = bytes.fromhex(fields[-1])
    if len(data) != 13:
        raise ValueError('Bad score')
    players[pid][1] = max(players[pid][1], int.from_bytes(data[5:7], 'little', signed=True))
    table = sorted(players, key=lambda p: -players[p][1])
    rows = ''.join('%s|%d|' % tuple(players[p]) for p in table[:5]) + '-|0|' * (5 - len(table[:5]))
    return '|%d|%d|%s' % (table.index(pid) + 1, players[pid][1], rows)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        query = urllib.parse.urlsplit(self.path).query
        try:
            kind, _, value = query.partition('=')
            reply = {'a': register, 'b': send_score}[kind](value.split(','))
        except Exception as e:
            reply = '~|' + (str(e) if isinstance(e, ValueError) else 'Bad request')
        body = reply.encode('ascii')
        self.send_response(200)
        self.send_header('Content-Type', 'text/plain')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
