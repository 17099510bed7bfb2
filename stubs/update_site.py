#!/usr/bin/env python3
"""Stand-in for the app's update site (not the real site).

Keeps one current release in memory and serves:
  GET  /version.json         {versionCode, versionName, apkUrl, notes, required}; 404 until a
                             release is published. apkUrl is built from the Host the request
                             came in on, unless the release names its own apkUrl.
  GET|HEAD /app-v<name>.apk  the release's APK (a small generated zip), as
                             application/vnd.android.package-archive
  GET|HEAD /                 a download page (HTML)
  POST /publish              JSON {versionCode, versionName?, notes?, required?, apkUrl?} makes
                             it the current release; {"versionCode": 0} withdraws it (404 again)

Start:  python3 stubs/update_site.py [--port 8767] [--version-code N [--version-name S]
        [--notes S] [--required]]   (the flags publish a release at start)
"""
import argparse
import html
import io
import json
import threading
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

APK_TYPE = "application/vnd.android.package-archive"
lock = threading.Lock()
release = {}   # the current release, empty when none is published


def publish(data):
    code = int(data.get("versionCode") or 0)
    if code < 0:
        raise ValueError("versionCode must be a positive number")
    with lock:
        release.clear()
        if code:
            name = str(data.get("versionName") or code)
            apk = io.BytesIO()
            with zipfile.ZipFile(apk, "w") as archive:
                archive.writestr("release.txt", f"versionCode={code}\nversionName={name}\n")
            release.update(versionCode=code, versionName=name, notes=str(data.get("notes") or ""),
                           required=bool(data.get("required", False)), apkUrl=str(data.get("apkUrl") or ""),
                           file=f"app-v{name}.apk", apk=apk.getvalue())


def manifest(host):
    return {"versionCode": release["versionCode"], "versionName": release["versionName"],
            "apkUrl": release["apkUrl"] or f"http://{host}/{release['file']}",
            "notes": release["notes"], "required": release["required"]}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, data, ctype, head=False):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        if not head:
            self.wfile.write(data)

    def do_GET(self, head=False):
        path = urlsplit(self.path).path
        host = self.headers.get("Host", "127.0.0.1")
        with lock:
            if path == "/version.json" and release:
                return self.send(200, json.dumps(manifest(host)).encode(), "application/json", head)
            if release and path == "/" + release["file"]:
                return self.send(200, release["apk"], APK_TYPE, head)
            if path in ("/", "/index.html"):
                link = (f'<a href="{html.escape(manifest(host)["apkUrl"])}">Download version '
                        f'{html.escape(release["versionName"])}</a>') if release else "No release yet."
                return self.send(200, f"<!doctype html><html><body>{link}</body></html>".encode(),
                                 "text/html; charset=utf-8", head)
        self.send(404, b"<!doctype html><html><body>Not found</body></html>", "text/html; charset=utf-8", head)

    def do_HEAD(self):
        self.do_GET(head=True)

    def do_POST(self):
        data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if urlsplit(self.path).path != "/publish":
            return self.send(404, b'{"ok": false, "error": "Not found"}', "application/json")
        try:
            body = json.loads(data or b"{}")
            publish(body)
        except (ValueError, TypeError, AttributeError) as error:
            return self.send(400, json.dumps({"ok": False, "error": str(error)}).encode(), "application/json")
        with lock:
            reply = {"ok": True, "release": manifest(self.headers.get("Host", "127.0.0.1")) if release else None}
        self.send(200, json.dumps(reply).encode(), "application/json")

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's update site.")
    parser.add_argument("--port", type=int, default=8767)
    parser.add_argument("--version-code", type=int, default=0, help="publish this release at start")
    parser.add_argument("--version-name", default="")
    parser.add_argument("--notes", default="")
    parser.add_argument("--required", action="store_true")
    args = parser.parse_args()
    publish({"versionCode": args.version_code, "versionName": args.version_name,
             "notes": args.notes, "required": args.required})
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"update_site: listening on http://127.0.0.1:{args.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
