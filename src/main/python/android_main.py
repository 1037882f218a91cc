"""Chaquopy's entry point: starts Lock In's backend (the lockin/app asset) and joins it to the
Kotlin side through Bridge. Python's threads touch no views: that work goes to the main looper."""
import json
import sys
import threading
import time

from android.os import Handler, Looper
from cc.rallero.lockin import Bridge
from org.json import JSONObject

backend = None
pending = False


def main(fn):
    Handler(Looper.getMainLooper()).post(fn)


class Host:
    """What the backend asks of the phone."""

    def front(self):
        s = Bridge.service
        if s is None:
            return None
        f = s.front()
        return {"pkg": f.getPkg(), "label": f.getLabel(), "url": f.getUrl(),
                "launcher": f.getLauncher(), "own": f.getPkg() == s.getPackageName()}

    def essential(self, pkg):
        return Bridge.service is not None and Bridge.service.isEssential(pkg)

    def phone(self, pkg):
        return Bridge.service is not None and Bridge.service.isPhone(pkg)

    def block_showing(self):
        return Bridge.blockShowing

    def block(self, what):
        Bridge.service.goHome()
        Bridge.block(what)

    def cover(self, cover):
        Bridge.cover = cover
        Bridge.locked = cover is not None

    def show_cover(self):
        main(lambda: Bridge.showCover(Bridge.app))

    def overlay(self):
        if Bridge.service is not None:
            Bridge.service.coverOverlay()

    def lock_screen(self):
        if Bridge.service is not None:
            Bridge.service.lockScreen()

    def note(self, view):
        if Bridge.service is not None:
            Bridge.service.showNote(JSONObject(json.dumps(view)) if view else None)

    def want_notify(self, on):
        Bridge.wantNotify = on
        if on:
            main(lambda: Bridge.onWantNotify is not None and Bridge.onWantNotify.invoke())

    def notify(self, title):
        Bridge.notify(title)


def start(data_dir, app_dir, pages_dir):
    global backend, pending
    if backend is not None:
        # A second start in this process (a new App): the server is up, so it only moves, and
        # a tick left pending went with the last App's messages.
        pending = False
        backend.open(data_dir, pages_dir)
        return
    sys.path.insert(0, app_dir)
    import backend as lockin
    backend = lockin.Backend(Host())
    backend.open(data_dir, pages_dir)
    backend.serve()
    threading.Thread(target=watch, name="lockin-watch", daemon=True).start()


def watch():
    """About once a second the backend looks at the front app, on the main looper."""
    global pending
    while True:
        time.sleep(1)
        if not pending:
            pending = True
            main(tick)


def tick():
    global pending
    pending = False
    backend.tick(backend.host.front())


def press(id, password):
    backend.press(id, password)
