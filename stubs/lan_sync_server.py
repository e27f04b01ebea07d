#!/usr/bin/env python3
"""Stand-in for the desktop sync server ("the computer") that the app's LAN sync talks to.

Not the real server: a small working replacement written from the app's side of the protocol
(sync/SyncClient.kt, sync/DiscoveryService.kt and the request/response classes). It keeps records
and media in memory and listens on 127.0.0.1 only.

  python3 stubs/lan_sync_server.py [--port 18520] [--discovery-port 18521] [--token TOKEN]

HTTP: GET /sync/status; POST /sync/changes (stores each record by uuid unless it holds a newer
one); GET /sync/changes?since=&mode= (records changed after since, by this server's clock; all for
mode full); POST /sync/media/{uuid} (multipart) and GET /sync/media/{uuid}; POST /sync/finish.
With --token, requests other than the status check without that X-PriveVia-Token header are
refused. UDP: a reply to
"PRIVEVIA_DISCOVER" on the discovery port. Prints "ready http=<port> udp=<port>" once listening.
"""
import argparse
import json
import socket
import threading
import time
import uuid as uuidlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

KINDS = ["projects", "categoryNodes", "photoRecords", "logRecords", "fieldConfigs", "exportRecords"]
HOST = "127.0.0.1"


class Store:
    def __init__(self):
        self.lock = threading.Lock()
        self.records = {kind: {} for kind in KINDS}  # kind -> uuid -> (changedAt, record)
        self.media = {}  # uuid -> bytes
        self.finished = []


def now_ms():
    return int(time.time() * 1000)


def read_body(handler):
    if handler.headers.get("Transfer-Encoding", "").lower() == "chunked":
        data = b""
        while True:
            size = int(handler.rfile.readline().split(b";")[0].strip(), 16)
            if size == 0:
                while handler.rfile.readline() not in (b"\r\n", b"\n", b""):
                    pass
                return data
            data += handler.rfile.read(size)
            handler.rfile.readline()
    return handler.rfile.read(int(handler.headers.get("Content-Length", 0)))


def multipart_parts(body, content_type):
    boundary = content_type.split("boundary=", 1)[1].strip().encode()
    parts = {}
    for chunk in body.split(b"--" + boundary)[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, data = chunk.lstrip(b"\r\n").partition(b"\r\n\r\n")
        name = head.decode("utf-8", "replace").split('name="', 1)[1].split('"', 1)[0]
        parts[name] = data[:-2] if data.endswith(b"\r\n") else data
    return parts


def make_handler(store, token):
    class Handler(BaseHTTPRequestHandler):
        def log_message(self, *args):
            pass

        def send(self, status, payload, content_type="application/json"):
            data = payload if isinstance(payload, bytes) else json.dumps(payload).encode()
            self.send_response(status)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
            self.send_header("Connection", "close")
            self.end_headers()
            self.wfile.write(data)

        def trusted(self):
            if token and self.headers.get("X-PriveVia-Token", "") != token:
                read_body(self)
                self.send(401, {"success": False, "error": "untrusted device: wrong or missing trust token"})
                return False
            return True

        def do_GET(self):
            url = urlparse(self.path)
            if url.path == "/sync/status":  # the app checks reachability without its token
                self.send(200, {"success": True, "status": "ready"})
            elif not self.trusted():
                return
            elif url.path == "/sync/changes":
                query = parse_qs(url.query)
                since = int(query.get("since", ["0"])[0] or 0)
                full = query.get("mode", ["incremental"])[0] == "full"
                with store.lock:
                    changes = {kind: [rec for changed, rec in store.records[kind].values() if full or changed > since]
                               for kind in KINDS}
                self.send(200, {"success": True, "timestamp": now_ms(), "mode": query.get("mode", ["incremental"])[0],
                                "changes": changes})
            elif url.path.startswith("/sync/media/"):
                data = store.media.get(url.path.rsplit("/", 1)[1])
                if data is None:
                    self.send(404, {"success": False, "error": "no such media"})
                else:
                    self.send(200, data, "application/octet-stream")
            else:
                self.send(404, {"success": False, "error": "not found"})

        def do_POST(self):
            if not self.trusted():
                return
            path = urlparse(self.path).path
            body = read_body(self)
            if path == "/sync/changes":
                request = json.loads(body)
                accepted, conflicts, needed = 0, [], []
                with store.lock:
                    stamp = now_ms()
                    for kind in KINDS:
                        for rec in request.get("changes", {}).get(kind, []):
                            uuid = rec.get("uuid", "")
                            if not uuid:
                                continue
                            held = store.records[kind].get(uuid)
                            if held is not None and held[1].get("updatedAt", 0) > rec.get("updatedAt", 0):
                                conflicts.append({"uuid": uuid, "reason": "the computer holds a newer version"})
                                continue
                            store.records[kind][uuid] = (stamp, rec)
                            accepted += 1
                    for rec in request.get("changes", {}).get("photoRecords", []):
                        live = store.records["photoRecords"].get(rec.get("uuid", ""))
                        if live and live[1].get("deletedAt") is None and rec["uuid"] not in store.media:
                            needed.append(rec["uuid"])
                self.send(200, {"success": True, "accepted": accepted, "lastSyncTime": stamp,
                                "conflicts": conflicts, "mediaUuidsNeeded": needed})
            elif path.startswith("/sync/media/"):
                parts = multipart_parts(body, self.headers.get("Content-Type", ""))
                if "file" not in parts:
                    self.send(400, {"success": False, "error": "no file part"})
                    return
                store.media[path.rsplit("/", 1)[1]] = parts["file"]
                self.send(200, {"success": True})
            elif path == "/sync/finish":
                store.finished.append(json.loads(body or b"{}"))
                self.send(200, {"success": True})
            else:
                self.send(404, {"success": False, "error": "not found"})

    return Handler


def answer_discovery(sock, http_port, token, device_id):
    while True:
        data, sender = sock.recvfrom(4096)
        if data.decode("utf-8", "replace").strip() != "PRIVEVIA_DISCOVER":
            continue
        reply = {"deviceId": device_id, "deviceName": "Sync server stand-in", "ip": HOST, "port": http_port,
                 "version": "stub", "workspaceName": "stubs", "url": "http://%s:%d" % (HOST, http_port),
                 "trustToken": token}
        sock.sendto(json.dumps(reply).encode(), sender)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=18520)
    parser.add_argument("--discovery-port", type=int, default=18521)
    parser.add_argument("--token", default="")
    args = parser.parse_args()
    server = ThreadingHTTPServer((HOST, args.port), make_handler(Store(), args.token))
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    udp.bind((HOST, args.discovery_port))
    http_port = server.server_address[1]
    threading.Thread(target=answer_discovery, args=(udp, http_port, args.token, str(uuidlib.uuid4())),
                     daemon=True).start()
    print("ready http=%d udp=%d" % (http_port, udp.getsockname()[1]), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
