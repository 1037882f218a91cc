"""Lock In's backend: the local web UI's server and API, the block list, today's time per app,
blocking and the lock out. Plain Python; what it asks of the phone goes through `host`."""
import datetime
import hashlib
import json
import os
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

PORT = 47613
TYPES = {".html": "text/html; charset=utf-8", ".css": "text/css", ".js": "text/javascript"}


def host_of(address):
    """The site in an address as Chrome's bar shows it, with or without its scheme."""
    address = address.strip().lower()
    host = urlsplit(address if "://" in address else "http://" + address).hostname or ""
    return host.removeprefix("www.")


def digest(password):
    return hashlib.sha256(password.encode()).hexdigest()


def clock(seconds):
    m, s = divmod(int(seconds + 0.999), 60)
    return f"{m}:{s:02d}"


class Backend:
    def __init__(self, host):
        self.host = host
        self.lock = threading.RLock()
        self.last = None
        self.saved = 0
        self.noted = False
        self.message = ""

    def open(self, data, pages):
        """Reads the settings kept in `data`; the pages are served from `pages`."""
        with self.lock:
            self.data, self.pages = data, pages
            os.makedirs(data, exist_ok=True)
            try:
                with open(os.path.join(data, "settings.json")) as f:
                    kept = json.load(f)
            except (OSError, ValueError):
                kept = {}
            self.s = {"block": [], "usage": {}, "lock": None, "notify": False} | kept
            self.message = ""
            self.host.want_notify(self.s["notify"])
            self.publish()

    def save(self):
        path = os.path.join(self.data, "settings.json")
        with open(path + ".new", "w") as f:
            json.dump(self.s, f)
        os.replace(path + ".new", path)
        self.saved = time.monotonic()

    def serve(self):
        server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
        server.backend = self
        threading.Thread(target=server.serve_forever, name="lockin-http", daemon=True).start()

    def state(self):
        with self.lock:
            lock = self.s["lock"]
            return {"block": self.s["block"],
                    "today": sorted(self.today().items(), key=lambda a: -a[1]),
                    "lock": lock and {"left": clock(self.left()), "password": bool(lock["hash"])}}

    def today(self):
        day = datetime.date.today().isoformat()
        if self.s["usage"].get("day") != day:
            self.s["usage"] = {"day": day, "apps": {}}
        return self.s["usage"]["apps"]

    # The block list: apps by name or package, sites by host.
    def add(self, body):
        kind, name = body.get("kind"), str(body.get("name") or "").strip()
        if kind == "site":
            name = host_of(name)
        if kind not in ("app", "site") or not name:
            return "Type an app or a site first."
        with self.lock:
            if {"kind": kind, "name": name} not in self.s["block"]:
                self.s["block"].append({"kind": kind, "name": name})
                self.save()

    def remove(self, body):
        with self.lock:
            entry = {"kind": body.get("kind"), "name": body.get("name")}
            if entry in self.s["block"]:
                self.s["block"].remove(entry)
                self.save()

    def blocked(self, front):
        """The app's name or the site's host when the front app is on the block list."""
        site = host_of(front["url"]) if front["url"] else ""
        for e in self.s["block"]:
            name = e["name"].lower()
            if e["kind"] == "app" and name in (front["pkg"].lower(), front["label"].lower()):
                return front["label"]
            if e["kind"] == "site" and site and (site == name or site.endswith("." + name)):
                return site
        return None

    # The lock out.
    def start_lock(self, body):
        try:
            minutes = float(body.get("minutes"))
        except (TypeError, ValueError):
            minutes = 0
        if not minutes > 0:
            return "Give the minutes, more than 0."
        password = str(body.get("password") or "")
        with self.lock:
            self.s["lock"] = {"until": time.time() + minutes * 60,
                              "hash": digest(password) if password else ""}
            self.s["notify"] = True
            self.message = ""
            self.save()
            self.publish()
        self.host.want_notify(True)
        self.host.show_cover()

    def left(self):
        return self.s["lock"]["until"] - time.time()

    def publish(self):
        """Puts the running lock out's cover where the phone reads it."""
        lock = self.s["lock"]
        if not lock:
            self.host.cover(None)
            return
        until = time.strftime("%H:%M", time.localtime(lock["until"]))
        self.host.cover(json.dumps({
            "bar": [clock(self.left()), "until " + until],
            "title": "Locked in",
            "line": "Your apps are back at " + until + ".",
            "message": self.message,
            "password": bool(lock["hash"]),
            "stop": "End lock out",
            "buttons": [{"id": "lock", "label": "Lock the screen", "style": "soft"}]}))

    def end(self):
        self.s["lock"] = None
        self.message = ""
        self.save()
        self.publish()
        if self.noted:
            self.host.note(None)
            self.noted = False
        self.host.notify("Lock out over")

    def press(self, id, password=""):
        with self.lock:
            lock = self.s["lock"]
            if not lock:
                return
            if id == "lock":
                self.host.lock_screen()
            elif id == "stop":
                if not lock["hash"] or digest(password) == lock["hash"]:
                    self.end()
                    return
                self.message = "That's not the stop password."
                self.publish()

    def tick(self, front):
        """About once a second: counts the front app's time, keeps the lock out, blocks."""
        now = time.monotonic()
        seconds = min(now - self.last, 5) if self.last else 0
        self.last = now
        with self.lock:
            if front and not front["own"] and not front["launcher"] and seconds:
                apps = self.today()
                apps[front["label"]] = apps.get(front["label"], 0) + seconds
                if now - self.saved >= 10:
                    self.save()
            if self.s["lock"] and self.left() <= 0:
                self.end()
            if self.s["lock"]:
                self.publish()
                self.host.overlay()
                if front and self.host.phone(front["pkg"]):
                    self.host.note({"head": "Lock out", "big": clock(self.left())})
                    self.noted = True
                elif self.noted:
                    self.host.note(None)
                    self.noted = False
            elif front and not self.host.block_showing():
                what = self.blocked(front)
                if what and not self.host.essential(front["pkg"]):
                    self.host.block(what)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, code, body, kind="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        backend, path = self.server.backend, urlsplit(self.path).path
        if path == "/api/state":
            return self.send(200, backend.state())
        if path.startswith("/ui/"):
            # Only the page's own name, so no request leaves the pages folder.
            name = os.path.basename(path)
            try:
                with open(os.path.join(backend.pages, name), "rb") as f:
                    page = f.read()
            except OSError:
                return self.send(404, {"error": "No such page."})
            return self.send(200, page, TYPES.get(os.path.splitext(name)[1], "text/plain"))
        self.send(404, {"error": "No such page."})

    def do_POST(self):
        backend, path = self.server.backend, urlsplit(self.path).path
        act = {"/api/block": backend.add, "/api/unblock": backend.remove,
               "/api/lock": backend.start_lock}.get(path)
        if act is None:
            return self.send(404, {"error": "No such call."})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or "{}")
        except ValueError:
            body = {}
        error = act(body if isinstance(body, dict) else {})
        self.send(400 if error else 200, {"error": error} if error else backend.state())
