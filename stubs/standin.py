#!/usr/bin/env python3
"""Stand-in for the outside services Draletor talks to, which can't be had here:
- an HTTP proxy target on 127.0.0.1 (port from the first argument, 8080 by default), reached through
  Java's proxy settings, that serves dplogin.com (server list, member and clan pages), the map previews
  of rockitude.com, the web chat and the server rental page from the tables below;
- three Paintball 2 game servers answering the status query on UDP 127.0.0.1:27910-27912.
Usage: python3 stubs/standin.py [HTTP_PORT]"""
import socket, struct, sys, threading, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SERVERS = {
    27910: {"info": {"hostname": "Stand-in CTF", "mapname": "airtime", "gamename": "CTF", "maxclients": "16",
                     "needpass": "0", "TimeLeft": "12:00", "_scores": "Red:3 Blue:1", "location": "Lab",
                     "admin": "tester", "pr": "!0!2", "pb": "!1", "po": "!3"},
            "players": [(5, 40, "joejoe"), (2, 61, "<ABC>sk8r"), (0, 35, "redfox"), (0, 80, "watcher")]},
    27911: {"info": {"hostname": "Stand-in Elim", "mapname": "pbcup", "gamename": "Elim", "maxclients": "10",
                     "needpass": "1", "TimeLeft": "3:30", "_scores": "Yellow:2 Purple:4", "location": "Attic",
                     "admin": "keeper", "py": "!0", "pp": "!1"},
            "players": [(4, 120, "sunny"), (1, 210, "grape"), (0, 0, "newbie")]},
    27912: {"info": {"hostname": "Stand-in Empty", "mapname": "nowhere", "gamename": "DM", "maxclients": "8",
                     "needpass": "0", "TimeLeft": "20:00", "_scores": "", "location": "Cellar", "admin": "nobody"},
            "players": []},
}
SILENT = 27913  # listed, but nothing answers there
MEMBERS = {"101": (["sk8r", "skater"], "7"), "102": (["redfox"], None), "103": (["sleepy"], None)}
CLANS = {"7": "&lt;ABC&gt;"}
PREVIEWS = ["airtime", "pbcup", "-no-preview-"]


def png(width, height, rgb):
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def row(title, value):
    return '<tr><td><b class="faqtitle">%s</b></td><td>%s</td></tr>' % (title, value)


def page(host, path, query):
    """Returns (content type, body) for a URL, or None for a 404."""
    if host == "dplogin.com" and path == "/serverlist.php":
        return "text/plain", "\n".join(["127.0.0.1:%d" % port for port in [*SERVERS, SILENT]] + ["", "", "X"])
    if host == "dplogin.com" and query.get("action") == ["viewmember"]:
        member = MEMBERS.get(query.get("playerid", [""])[0])
        rows = ["<p>No such member.</p>"]
        if member:
            names, clan = member
            rows = [row("Names registered:" if len(names) > 1 else "Name registered:", ", ".join(names))]
            if clan:
                rows.append(row("Active Clan:", '<a href="/index.php?action=viewclan&clanid=%s">Clan %s</a>' % (clan, clan)))
        return "text/html", "<html><body><table>\n%s\n</table></body></html>" % "\n".join(rows)
    if host == "dplogin.com" and query.get("action") == ["viewclan"] and query.get("clanid", [""])[0] in CLANS:
        return "text/html", "<html><body><table>\n%s\n</table></body></html>" % row("Clan Tag:", CLANS[query["clanid"][0]])
    if host == "rockitude.com" and path.startswith("/images/mappreviews/") and path[20:-4] in PREVIEWS:
        return "image/png", png(256, 192, (40, 90, 40) if path[20:-4] != "-no-preview-" else (90, 90, 90))
    if host in ("webchat.globalgamers.net", "www.server-rental.example"):
        asked = "".join("<li>%s: %s</li>" % (key, ", ".join(values)) for key, values in query.items())
        return "text/html", "<html><body><h1>Stand-in for %s%s</h1><ul>%s</ul></body></html>" % (host, path, asked)
    return None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        found = page(url.hostname or self.headers.get("Host", ""), url.path, parse_qs(url.query))
        if found is None:
            self.send_error(404)
            return
        body = found[1] if isinstance(found[1], bytes) else found[1].encode()
        self.send_response(200)
        self.send_header("Content-Type", found[0])
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def game_server(port, server):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("127.0.0.1", port))
    while True:
        data, sender = sock.recvfrom(2048)
        if data == b"\xff\xff\xff\xffstatus\n":
            info = "".join("\\%s\\%s" % pair for pair in server["info"].items())
            players = "".join('%d %d "%s"\n' % player for player in server["players"])
            sock.sendto(("\xff\xff\xff\xffprint\n%s\n%s" % (info, players)).encode("latin-1"), sender)


if __name__ == "__main__":
    for port, server in SERVERS.items():
        threading.Thread(target=game_server, args=(port, server), daemon=True).start()
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
