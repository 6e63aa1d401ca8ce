#!/usr/bin/env python3
"""Stand-in for the signage server. NOT the real server.

It answers only what the TV app asks for: the ApiClient calls (activate, heartbeat, status,
screenshot, system config), the UpdateManager's version check and APK download, and the media
files that Glide and Media3 fetch. Every reply is computed from the request and from the editable
data folder (default: data/ beside this file), re-read on each request, so hand edits take effect
at once. Status reports and screenshots are written to the out folder (default: out/ beside this
file). Python 3.11 standard library only.

    python3 stubs/server.py [--host 127.0.0.1] [--port 8765] [--data stubs/data] [--out stubs/out]
"""
import argparse
import datetime
import json
import mimetypes
import os
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
MAX_BODY = 20 * 1024 * 1024
LOCK = threading.Lock()  # guards the command files and the out folder
TYPES = {".mp4": "video/mp4", ".webp": "image/webp", ".apk": "application/vnd.android.package-archive"}


class AppError(Exception):
    """An application error, sent as HTTP 200 with a non-zero code in the envelope."""

    def __init__(self, code, msg):
        super().__init__(msg)
        self.code, self.msg = code, msg


def now_ms():
    return int(time.time() * 1000)


def now_iso():
    return datetime.datetime.now().astimezone().isoformat(timespec="seconds")


def expand(value, base):
    """Replaces {base} in every string of a JSON value with the request's own base URL."""
    if isinstance(value, str):
        return value.replace("{base}", base)
    if isinstance(value, list):
        return [expand(v, base) for v in value]
    if isinstance(value, dict):
        return {k: expand(v, base) for k, v in value.items()}
    return value


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    data_dir = out_dir = ""  # set in main()
    note = ""  # an app error code for the log line

    # ---- plumbing -------------------------------------------------------------------------

    def log_message(self, fmt, *args):  # the one-line log is written in send_response instead
        pass

    def send_response(self, code, message=None):
        super().send_response(code, message)
        print(f"{self.command or '-'} {getattr(self, 'path', '-')} {code}{self.note}", flush=True)

    def data_path(self, *parts):
        return os.path.join(self.data_dir, *parts)

    def read_json_file(self, *parts):
        with open(self.data_path(*parts), encoding="utf-8") as f:
            return json.load(f)

    def base(self):
        return "http://" + (self.headers.get("Host") or f"{self.server.server_address[0]}:{self.server.server_address[1]}")

    def read_expanded(self, *parts):
        """A data file with {base} replaced by the URL that this request came in on."""
        return expand(self.read_json_file(*parts), self.base())

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline().strip():  # trailers, then the empty line
                        pass
                    return body
                body += self.rfile.read(size)
                self.rfile.readline()
                if len(body) > MAX_BODY:
                    self.close_connection = True
                    raise AppError(413, "请求体过大")
        try:
            length = int(self.headers.get("Content-Length") or 0)
        except ValueError:
            length = -1
        if length < 0 or length > MAX_BODY:
            self.close_connection = True  # the body is left unread, so the connection can't be reused
            raise AppError(413, "请求体过大") if length > 0 else AppError(400, "Content-Length 无效")
        return self.rfile.read(length) if length > 0 else b""

    def json_body(self):
        try:
            body = json.loads(self.body.decode("utf-8") or "null")
        except (UnicodeDecodeError, json.JSONDecodeError):
            raise AppError(400, "请求体不是有效的 JSON")
        if not isinstance(body, dict):
            raise AppError(400, "请求体应为 JSON 对象")
        return body

    def send_bytes(self, status, ctype, payload, extra=None):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(payload)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(payload)

    def send_envelope(self, code=0, msg="ok", data=None, status=200):
        self.note = f" code={code}" if code else ""
        body = {"code": code, "msg": msg, "data": data}
        payload = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_bytes(status, "application/json; charset=utf-8", payload)

    # ---- dispatch -------------------------------------------------------------------------

    def dispatch(self):
        self.note = ""
        url = urlsplit(self.path)
        self.query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        try:
            self.body = self.read_body()
            route = ROUTES.get((self.command, url.path))
            if route:
                return self.send_envelope(data=route(self))
            for prefix, folder in (("/media/", "media"), ("/files/", "files")):
                if self.command in ("GET", "HEAD") and url.path.startswith(prefix):
                    return self.send_file(folder, unquote(url.path[len(prefix):]))
            self.send_envelope(404, "not found", status=404)
        except AppError as e:
            self.send_envelope(e.code, e.msg, status=413 if e.code == 413 else 200)
        except (BrokenPipeError, ConnectionResetError):  # the player hung up mid-file, e.g. to seek
            self.close_connection = True
        except (OSError, ValueError) as e:  # a broken data file or a bad header
            self.send_envelope(500, f"服务器错误: {e}", status=500)

    do_GET = do_POST = do_HEAD = dispatch

    # ---- devices ------------------------------------------------------------------------

    def find_device(self, key, value):
        if value:
            for dev in self.read_json_file("devices.json"):
                if dev.get(key) == value:
                    return dev
        return None

    def known_device(self, code):
        """The device record for this code; it also needs a heartbeat file to count as known."""
        dev = self.find_device("device_code", code)
        if not dev or not os.path.isfile(self.data_path("heartbeat", f"{code}.json")):
            raise AppError(2, "设备不存在")
        return dev

    def activate(self):
        dev = self.find_device("activation_code", str(self.json_body().get("activation_code") or "").strip())
        if not dev:
            raise AppError(1, "激活码无效")
        return dict(dev, last_online=now_iso())

    def take_commands(self, code):
        path = self.data_path("commands", f"{code}.txt")
        with LOCK:
            if not os.path.isfile(path):
                return []
            with open(path, "r+", encoding="utf-8") as f:
                lines = [ln.strip() for ln in f if ln.strip()]
                f.seek(0)
                f.truncate()
        stamp = now_iso()
        return [{"command": ln, "created_at": stamp, "source_ip": None} for ln in lines]

    def heartbeat(self):
        code = str(self.json_body().get("device_code") or "")
        self.known_device(code)
        data = self.read_expanded("heartbeat", f"{code}.json")
        data["server_time"] = now_ms()
        data["pending_commands"] = self.take_commands(code)
        return data

    def status(self):
        body = self.json_body()
        code = str(body.get("device_code") or "")
        self.known_device(code)
        folder = os.path.join(self.out_dir, "status")
        line = json.dumps(dict(body, received_at=now_ms()), ensure_ascii=False)
        with LOCK:
            os.makedirs(folder, exist_ok=True)
            with open(os.path.join(folder, f"{code}.jsonl"), "a", encoding="utf-8") as f:
                f.write(line + "\n")
        return None

    def screenshot(self):
        code = self.query.get("device_code", "")
        self.known_device(code)
        if not self.body:
            raise AppError(3, "截图内容为空")
        folder = os.path.join(self.out_dir, "screenshots")
        with LOCK:
            os.makedirs(folder, exist_ok=True)
            name = f"{code}_{now_ms()}.jpg"
            while os.path.exists(os.path.join(folder, name)):  # two uploads in one millisecond
                time.sleep(0.001)
                name = f"{code}_{now_ms()}.jpg"
            with open(os.path.join(folder, name), "wb") as f:
                f.write(self.body)
        return {"file": name, "size": len(self.body)}

    def admin_command(self):
        code, command = self.query.get("device_code", ""), self.query.get("command", "").strip()
        self.known_device(code)
        if not command or "\n" in command:
            raise AppError(4, "命令为空或无效")
        with LOCK:
            os.makedirs(self.data_path("commands"), exist_ok=True)
            with open(self.data_path("commands", f"{code}.txt"), "a", encoding="utf-8") as f:
                f.write(command + "\n")
        return {"device_code": code, "command": command}

    # ---- config, version, files -----------------------------------------------------------

    def system_config(self):
        return self.read_expanded("system_config.json")

    def version(self):
        return self.read_expanded("version.json")

    def send_file(self, folder, name):
        path = self.data_path(folder, name)
        if not name or "/" in name or "\\" in name or ".." in name or not os.path.isfile(path):
            return self.send_envelope(404, "not found", status=404)
        ext = os.path.splitext(name)[1].lower()
        ctype = TYPES.get(ext) or mimetypes.guess_type(name)[0] or "application/octet-stream"
        size = os.path.getsize(path)
        start, end, status = 0, size - 1, 200
        rng = self.headers.get("Range", "").strip()
        if rng:
            try:
                unit, _, spec = rng.partition("=")
                first, _, last = spec.partition("-")
                if unit.strip() != "bytes" or "," in spec:
                    raise ValueError
                if first.strip():  # bytes=N- or bytes=N-M
                    start = int(first)
                    end = min(int(last), size - 1) if last.strip() else size - 1
                else:  # bytes=-K: the last K bytes
                    start = max(size - int(last), 0)
                if start > end or start >= size:
                    raise ValueError
                status = 206
            except ValueError:
                return self.send_bytes(416, "text/plain", b"", {"Content-Range": f"bytes */{size}"})
        with open(path, "rb") as f:
            f.seek(start)
            payload = f.read(end - start + 1) if size else b""
        extra = {"Accept-Ranges": "bytes"}
        if status == 206:
            extra["Content-Range"] = f"bytes {start}-{end}/{size}"
        self.send_bytes(status, ctype, payload, extra)


class Server(ThreadingHTTPServer):
    def handle_error(self, request, client_address):  # a client hanging up is not worth a traceback
        if not isinstance(sys.exc_info()[1], (BrokenPipeError, ConnectionResetError)):
            super().handle_error(request, client_address)


ROUTES = {
    ("POST", "/api/device/activate"): Handler.activate,
    ("POST", "/api/device/heartbeat"): Handler.heartbeat,
    ("POST", "/api/device/status"): Handler.status,
    ("POST", "/api/device/screenshot"): Handler.screenshot,
    ("GET", "/api/system/config"): Handler.system_config,
    ("GET", "/api/app/version"): Handler.version,
    ("POST", "/admin/command"): Handler.admin_command,
}


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the signage server (not the real server).")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--data", default=os.path.join(HERE, "data"))
    ap.add_argument("--out", default=os.path.join(HERE, "out"))
    args = ap.parse_args()
    Handler.data_dir, Handler.out_dir = os.path.abspath(args.data), os.path.abspath(args.out)
    os.makedirs(Handler.out_dir, exist_ok=True)
    server = Server((args.host, args.port), Handler)
    print(f"signage stand-in on http://{args.host}:{args.port} data={Handler.data_dir} out={Handler.out_dir}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
    return 0


if __name__ == "__main__":
    sys.exit(main())
