#!/usr/bin/env python3
"""STAND-IN for an ESP32 IR remote board: a plain stub for the device this project does not
rebuild (it runs no firmware). It lets the app be tried and tested on this machine only.

It announces itself over UDP to the app (default 127.0.0.1, port 4210) once a second and serves
the app's requests over HTTP on its own loopback address (port 80), computing every reply from
its in-memory state:

    python3 stubs/esp32_board.py --ip 127.0.0.2 --name Board1 --code DevCode_Frta5Gfc_REMOTE

Datagram: "mac=..&name=..&type=<device code>&fw=..&model=..&rev=..&cores=..&cpu=..&flash=<MB>
&psram=..&psramkb=..&himem=..&sdk=..&ota=..&rssi=..&config=<-1 or number of settings>|<global|config_hide
or -1>" (the app takes the board's address from the sender).
"""
import argparse
import http.server
import random
import re
import signal
import socket
import threading
import time
from urllib.parse import unquote

p = argparse.ArgumentParser(description="Stand-in ESP32 board (not a real device)")
p.add_argument("--ip", default="127.0.0.2", help="loopback address the board serves on")
p.add_argument("--name", default="ESP32 Stub")
p.add_argument("--code", default="DevCode_Frta5Gfc_REMOTE", help="device code (type) it reports")
p.add_argument("--mac", help="default: made from the address")
p.add_argument("--port", type=int, default=4210, help="the app's UDP port")
p.add_argument("--app-host", default="127.0.0.1", help="where the announcements go")
p.add_argument("--http-port", type=int, default=80)
p.add_argument("--fw", default="1.0", help="firmware version it starts with")
p.add_argument("--flash", type=int, default=4, help="flash size in MB")
p.add_argument("--psram", type=int, default=0, help="PSRAM mask (0: none)")
p.add_argument("--seconds", type=float, default=0, help="exit after this many seconds (0: run until SIGTERM)")
a = p.parse_args()
mac = a.mac or "24:6F:28:%02X:%02X:%02X" % tuple(int(x) for x in a.ip.split(".")[1:])

lock = threading.Lock()
settings = {}        # what /save wrote; /upd reads it back ("null" for a key never set)
events = []          # /ctrl actions not yet reported by /ctrl?event=0
ir_codes = {}        # IR slot -> code
state = {"fw": a.fw, "learn": None, "restarts": 0, "last": 1, "page": ""}  # last 1: POWERON
SLOT_LISTS = {"s": "seq|name_str", "ir": "seq|ir_str", "c": "seq|c_str", "p": "pn|name_str",
              "u": "seq|udp_str", "m": "seq|mqtt_str", "t": "seq|tg_str", "i": "ind|text_str"}


def clean(s):
    return re.sub(r"[&=,]", " ", s)


def announcement():
    with lock:
        f = {"mac": mac, "name": clean(settings.get("global|name_str", a.name)), "type": a.code,
             "fw": state["fw"], "model": "ESP32-D0WDQ6", "rev": 1, "cores": 2, "cpu": 240,
             "flash": a.flash, "psram": a.psram, "psramkb": 4096 if a.psram else 0, "himem": 0,
             "sdk": "v4.4-stub", "ota": "http", "rssi": -40 - random.randint(0, 9),
             "config": "%d|%s" % (len(settings) if settings else -1, settings.get("global|config_hide", -1))}
    return "&".join("%s=%s" % kv for kv in f.items())


def pairs(text, dec=unquote):
    """'k=v&k2=v2' -> list of (key, value or None); a URL query is decoded, a body is not."""
    out = []
    for item in text.split("&"):
        k, eq, v = item.partition("=")
        out.append((dec(k), dec(v) if eq else None))
    return out


def ctrl(query):
    (key, val), = pairs(query)[:1] or [("", None)]
    if key == "info":
        with lock:
            r = ["info", "freeHeap>>%d" % (180000 - 16 * len(settings)), "res>>%d" % state["restarts"],
                 "last>>%d" % state["last"], "date_time>>" + time.strftime("%Y-%m-%d %H:%M:%S")]
            if state["learn"] is not None:
                r.insert(1, "learn>>%d" % state["learn"])
                state["learn"] = None
        return "&".join(r)
    if key == "event":
        with lock:
            rows, events[:] = list(events), []
        return ",".join(["event@ctrl"] + rows)
    kind, _, param = (val or "").partition("|")
    n = int(kind) if kind.lstrip("-").isdigit() else -1
    with lock:
        if key == "record":
            code = ("%08X" % ((n * 2654435761 + int(time.time())) & 0xFFFFFFFF)) * (1 + n % 3)
            ir_codes[n] = code
            state["learn"] = 100 + len(code)
        elif key == "ir" and n not in ir_codes:
            state["learn"] = 4
        names = settings.get(SLOT_LISTS.get(key, "-"), "").split(",")
        name = names[n] if 0 <= n < len(names) else ""
        row = ["http", "/ctrl?" + unquote(query), "", "%s>%s" % (key, kind), param, name]
        events.append("@".join(re.sub(r"[,@]", ";", f) for f in row))
    print("ctrl:", key, val, flush=True)
    return "ctrl&" + key


def handle(path, query, body):
    if path == "/upd":
        with lock:
            return "&".join("%s=%s" % (k, settings.get(k, "null")) for k, _ in pairs(query)) + "&upd"
    if path == "/ctrl":
        return ctrl(query)
    if path == "/save":
        items = pairs(body, str) if body else pairs(query)
        with lock:
            if ("clear", None) in items:
                settings.clear()
            settings.update((k, v) for k, v in items if v is not None)
            return "save&%d" % len(settings)
    if path == "/get_ir":
        with lock:
            return "&".join(["get_ir"] + ["%d=%s" % kv for kv in sorted(ir_codes.items())])
    if path == "/set_ir":
        with lock:
            ir_codes.clear()
            ir_codes.update((int(k), v) for k, v in pairs(body, str) if k.isdigit() and v)
            return "save&set_ir=%d" % len(ir_codes)
    if path == "/reset":
        with lock:
            state["restarts"] += 1
            state["last"] = 3  # SOFTWARE
        return "reset&ok"
    if path == "/update":
        m = re.search(r"version\s+(\S+)", body)
        if not m:
            return None
        with lock:
            state["fw"], state["restarts"], state["last"] = m.group(1), state["restarts"] + 1, 3
        print("firmware now", m.group(1), flush=True)
        return "update&ok"
    if path == "/browser":
        state["page"] = body
        return "browser&ok"
    if path == "/":
        return state["page"] or "<h1>%s (stand-in ESP32 board)</h1>" % a.name
    return None


class Handler(http.server.BaseHTTPRequestHandler):
    def answer(self, body):
        path, _, query = self.path.partition("?")
        reply = handle(path, query, body)
        data = (reply if reply is not None else "not found").encode()
        self.send_response(200 if reply is not None else 404)
        self.send_header("Content-Type", "text/html" if path == "/" else "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer("")

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace"))


def announce_loop(stop):
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.bind((a.ip, 0))  # sent from the board's own address
    while not stop.is_set():
        s.sendto(announcement().encode(), (a.app_host, a.port))
        stop.wait(1.0)


def main():
    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: stop.set())
    signal.signal(signal.SIGINT, lambda *_: stop.set())
    server = http.server.ThreadingHTTPServer((a.ip, a.http_port), Handler)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    threading.Thread(target=announce_loop, args=(stop,), daemon=True).start()
    print("stand-in ESP32 board %s (%s, %s) on http://%s:%d, announcing to %s:%d"
          % (a.name, a.code, mac, a.ip, a.http_port, a.app_host, a.port), flush=True)
    stop.wait(a.seconds or None)
    server.shutdown()


if __name__ == "__main__":
    main()
