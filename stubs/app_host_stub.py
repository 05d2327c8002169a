#!/usr/bin/env python3
"""Stand-in for the app's own server (https://chat.example, the "/api/..." endpoints) that can't
be had here: PULSO and care configuration (GET /api/pulso/state), care event dispatch
(POST /api/care/events), PULSO signals and pause, easy-alarm list and confirmations
(GET /api/easy-alarms, POST /api/easy-alarms/<id>/confirm), family location uploads and stop
(POST /api/family/shares/<id>/location|stop), lost-device uploads
(POST /api/lost-device/<id>/location), Abrazo voice call requests (POST /api/voice/call).

Loopback only. The app reaches it through the system property "ixteren.api.base"
(e.g. -Dixteren.api.base=http://127.0.0.1:PORT). Usage: app_host_stub.py [port]; prints
"PORT <n>" once listening. It records every request; GET /__received lists them as JSON.
POST /__answer {"method","path","status","body"} sets the answer for one route; every other
/api/ request is answered 200 {"ok": true}, and GETs with no set answer 404.
"""
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

received = []
answers = {}
lock = threading.Lock()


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
        if self.path == "/__received":
            with lock:
                return self._reply(200, {"requests": list(received)})
        if self.path == "/__answer":
            with lock:
                answers[(body["method"], body["path"])] = (body.get("status", 200), body.get("body", {}))
            return self._reply(200, {"ok": True})
        with lock:
            received.append({"method": method, "path": self.path,
                             "auth": self.headers.get("Authorization", ""), "body": body})
            answer = answers.get((method, self.path))
        if answer:
            return self._reply(answer[0], answer[1])
        if method == "GET":
            return self._reply(404, {"error": "sin datos"})
        return self._reply(200, {"ok": True})

    def do_GET(self):
        self._handle("GET")

    def do_POST(self):
        self._handle("POST")


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
