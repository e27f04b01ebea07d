#!/usr/bin/env python3
"""Stand-in for the Supabase project that the app's cloud sync talks to.

Not Supabase: a small working replacement of just the PostgREST calls that
sync/SupabaseRemoteApi.kt makes, keeping rows per table in memory, on 127.0.0.1 only.

  python3 stubs/supabase_rest.py [--port 54321] --key API_KEY

POST /rest/v1/<table>?on_conflict=uuid with a JSON array upserts the rows by uuid (merging
columns) and returns them; GET /rest/v1/<table>?select=*[&<column>=gt.<n>][&order=<column>.asc]
returns the stored rows. Requests whose apikey header or "Authorization: Bearer" differ from
--key are refused with 401. Prints "ready http=<port>" once listening.
"""
import argparse
import json
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlparse


def make_handler(key):
    tables = {}
    lock = threading.Lock()

    class Handler(BaseHTTPRequestHandler):
        def log_message(self, *args):
            pass

        def send(self, status, payload):
            data = json.dumps(payload).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def table(self):
            url = urlparse(self.path)
            if not url.path.startswith("/rest/v1/"):
                self.send(404, {"message": "not found"})
                return None, None
            if self.headers.get("apikey") != key or self.headers.get("Authorization") != "Bearer " + key:
                self.send(401, {"message": "Invalid API key"})
                return None, None
            return url.path[len("/rest/v1/"):], dict(parse_qsl(url.query))

        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            name, query = self.table()
            if name is None:
                return
            rows = json.loads(body)
            conflict = query.get("on_conflict", "uuid")
            with lock:
                stored = tables.setdefault(name, {})
                for row in rows:
                    stored.setdefault(row[conflict], {}).update(row)
                result = [stored[row[conflict]] for row in rows]
            self.send(201, result)

        def do_GET(self):
            name, query = self.table()
            if name is None:
                return
            with lock:
                rows = list(tables.get(name, {}).values())
            for column, condition in query.items():
                if condition.startswith("gt."):
                    rows = [row for row in rows if (row.get(column) or 0) > float(condition[3:])]
            if "order" in query:
                column, _, direction = query["order"].partition(".")
                rows.sort(key=lambda row: row.get(column) or 0, reverse=direction == "desc")
            self.send(200, rows)

    return Handler


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=54321)
    parser.add_argument("--key", required=True)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(args.key))
    print("ready http=%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
