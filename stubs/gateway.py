#!/usr/bin/env python3
"""Stand-in for the CloudInject gateway server, which can't be had here.

It does the gateway's work for the SDK's three requests, written from what the SDK sends and reads:
  POST /connect               registers the session (NewSession) and answers {refreshRate, forceRefresh}
  POST /raw-event/{sessionId} takes a batch of events for a registered session
  POST /sdk-error             takes an SDK error report (ErrorReport) with its X-API-ERROR-KEY
It prints one JSON line for each request it answers, so a person or a test can read what arrived.

  python3 stubs/gateway.py [--port 8080] [--key PACKAGE ...] [--rate MS]
                           [--batches N --window SECONDS] [--retry-after-date]

--key       accept only these apps (X-API-KEY is the Base64 of the package name); 403 to others
--rate      answer /connect with this refresh rate and forceRefresh true, instead of the client's own
--batches   at most N batches per session in each window; past that, 429 with Retry-After
--retry-after-date  give Retry-After as an HTTP date rather than seconds (HTTP allows both)
"""
import argparse, base64, json, math, sys, threading, time
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

args = None
sessions = {}  # session id -> NewSession as received
batches = {}   # session id -> times of the accepted batches
lock = threading.Lock()


def emit(**record):
    print(json.dumps(record), flush=True)


class Gateway(BaseHTTPRequestHandler):
    def answer(self, status, body=None, headers=()):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        body = json.loads(raw) if raw else None
        try:
            app = base64.b64decode(self.headers.get("X-API-KEY", "")).decode()
        except ValueError:
            app = ""
        record = {"path": self.path, "app": app, "session": self.headers.get("X-API-SESSION")}
        status, reply, headers = self.route(app, body, record)
        record["status"] = status
        emit(**record, body=body)
        self.answer(status, reply, headers)

    def route(self, app, body, record):
        if args.key and app not in args.key:
            return 403, None, ()
        with lock:
            if self.path == "/connect":
                sessions[body["id"]] = body
                reply = {"refreshRate": args.rate or body["refreshInterval"],
                         "forceRefresh": args.rate is not None}
                record["reply"] = reply
                return 200, reply, ()
            if self.path.startswith("/raw-event/"):
                session_id = self.path[len("/raw-event/"):]
                if session_id not in sessions:
                    return 404, None, ()
                now = time.time()
                recent = [t for t in batches.get(session_id, []) if now - t < args.window]
                if args.batches is not None and len(recent) >= args.batches:
                    wait = math.ceil(args.window - (now - recent[0]) if recent else args.window)
                    retry = formatdate(now + wait, usegmt=True) if args.retry_after_date else str(wait)
                    record["retryAfter"] = retry
                    return 429, None, (("Retry-After", retry),)
                batches[session_id] = recent + [now]
                return 200, None, ()
            if self.path == "/sdk-error":
                record["errorKey"] = base64.b64decode(self.headers.get("X-API-ERROR-KEY", "")).decode()
                return 200, None, ()
        return 404, None, ()

    def log_message(self, *_):
        pass


def main():
    global args
    parser = argparse.ArgumentParser(description="CloudInject gateway stand-in")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--key", action="append")
    parser.add_argument("--rate", type=int)
    parser.add_argument("--batches", type=int)
    parser.add_argument("--window", type=float, default=60)
    parser.add_argument("--retry-after-date", action="store_true")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Gateway)
    emit(listening=args.port)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
