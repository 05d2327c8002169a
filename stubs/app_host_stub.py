#!/usr/bin/env python3
"""Stand-in for the app's own server (https://chat.example, the "/api/..." endpoints), which can't
be had here. It starts from a JSON file of the family's side, what the web page and the relatives
would have set up on the real server:

  {"sessions": [token, ...],                          the sessions it issued
   "pulso": {"configuration": {...}, "reminders": [...], "care": {...}, "paused": false},
   "easyAlarms": {"enabled": true, "alarms": [{"id": ..., "at": ...}, ...]},
   "chats": {chatId: [{"id": ..., "name": ...}, ...]},  the members that voice calls can reach
   "familyShares": {shareId: {}, ...},
   "lostDevices": {requestId: {"token": ...}, ...}}

and works on that state:
  GET  /api/pulso/state                  the stored PULSO and care configuration
  POST /api/pulso/pause                  marks it paused
  POST /api/pulso/signal                 kept as PULSO's last signal
  POST /api/care/events                  kept among the care events
  GET  /api/easy-alarms                  the stored easy alarms
  POST /api/easy-alarms/<id>/confirm     marks that alarm confirmed (404: no such alarm)
  POST /api/family/shares/<id>/location  kept as the share's last location (404: unknown or ended)
  POST /api/family/shares/<id>/stop      ends the share
  POST /api/lost-device/<id>/location    kept as the request's last location (404: unknown)
  POST /api/voice/call                   resolves the spoken name among the chat's members and
                                         answers with the one it calls (404: none matches)
Every /api/ request carries "Authorization: Bearer <token>" with a session it issued, or, for a
lost-device upload, that request's own token; else it gets 401.

Loopback only. The app reaches it through the system property "ixteren.api.base"
(e.g. -Dixteren.api.base=http://127.0.0.1:PORT). Usage: app_host_stub.py FAMILY.json [port];
prints "PORT <n>" once listening. GET /__received lists the requests it got, each with the status
it answered. A failing server is played by stopping it.
"""
import json
import re
import sys
import threading
import unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

state = {}
received = []
lock = threading.Lock()


def norm(text):
    """Lower case, without accents, single spaces."""
    plain = unicodedata.normalize("NFD", text or "")
    return " ".join("".join(c for c in plain if unicodedata.category(c) != "Mn").lower().split())


def answer(method, path, token, body):
    """The status and body for one /api/ request, worked out from the state."""
    lost = re.fullmatch(r"/api/lost-device/([^/]+)/location", path)
    request = state.get("lostDevices", {}).get(lost.group(1)) if lost else None
    if not token or (token not in state.get("sessions", []) and not (request and request.get("token") == token)):
        return 401, {"error": "sin sesión"}
    pulso = state.setdefault("pulso", {})
    alarms = state.setdefault("easyAlarms", {"enabled": True, "alarms": []})
    if method == "GET" and path == "/api/pulso/state":
        return (200, pulso) if "configuration" in pulso else (404, {"error": "sin configuración"})
    if method == "GET" and path == "/api/easy-alarms":
        return 200, alarms
    if method != "POST":
        return 404, {"error": "no existe"}
    if path == "/api/pulso/pause":
        pulso["paused"] = True
        return 200, {"paused": True}
    if path == "/api/pulso/signal":
        pulso["lastSignal"] = body
        return 200, {"ok": True}
    if path == "/api/care/events":
        state.setdefault("careEvents", []).append(body)
        return 200, {"ok": True}
    found = re.fullmatch(r"/api/easy-alarms/([^/]+)/confirm", path)
    if found:
        for alarm in alarms["alarms"]:
            if alarm.get("id") == found.group(1):
                alarm["confirmed"] = body
                return 200, alarm
        return 404, {"error": "alarma desconocida"}
    found = re.fullmatch(r"/api/family/shares/([^/]+)/(location|stop)", path)
    if found:
        share = state.get("familyShares", {}).get(found.group(1))
        if share is None or share.get("ended"):
            return 404, {"error": "no se comparte"}
        if found.group(2) == "stop":
            share["ended"] = True
        else:
            share["location"] = body
        return 200, share
    if lost:
        if request is None:
            return 404, {"error": "solicitud desconocida"}
        request["location"] = body
        return 200, {"ok": True}
    if path == "/api/voice/call" and isinstance(body, dict):
        spoken = norm(body.get("name"))
        for member in state.get("chats", {}).get(body.get("chat"), []):
            name = norm(member.get("name"))
            if spoken and (spoken == name or spoken == name.split(" ")[0]):
                return 200, {"calling": member, "video": bool(body.get("video")), "help": bool(body.get("help"))}
        return 404, {"error": "nadie con ese nombre"}
    return 404, {"error": "no existe"}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def _reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def _handle(self, method):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            body = json.loads(raw) if raw else None
        except ValueError:
            body = raw.decode("utf-8", "replace")
        with lock:
            if self.path == "/__received":
                return self._reply(200, {"requests": list(received)})
            auth = self.headers.get("Authorization", "")
            token = auth[7:] if auth.startswith("Bearer ") else ""
            status, reply = answer(method, self.path, token, body) if self.path.startswith("/api/") \
                else (404, {"error": "no existe"})
            received.append({"method": method, "path": self.path, "auth": auth, "body": body, "status": status})
            return self._reply(status, reply)

    def do_GET(self):
        self._handle("GET")

    def do_POST(self):
        self._handle("POST")


def main():
    with open(sys.argv[1], encoding="utf-8") as family:
        state.update(json.load(family))
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
