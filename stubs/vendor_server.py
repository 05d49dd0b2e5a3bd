#!/usr/bin/env python3
"""Stand-in for the app vendor's web server (www.app-vendor.example).

POST /verify/forgetpassword.php  mails the PIN into a mailbox folder.
GET  /Themes/App_Locker/<2-5>.jpg serves stubs/themes/<n>.jpg.

Run: python3 stubs/vendor_server.py --port 8080 --mailbox /tmp/mailbox
"""
import argparse
import itertools
import os
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

THEMES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "themes")
EMAIL = re.compile(r"^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\.[A-Za-z0-9-]+)*\.[A-Za-z]{2,}$")
PASSCODE = re.compile(r"^[0-9]{4,8}$")
THEME = re.compile(r"^/Themes/App_Locker/([2-5])\.jpg$")
counter = itertools.count(1)


class Handler(BaseHTTPRequestHandler):
    mailbox = "mailbox"

    def log_message(self, *args):
        pass

    def reply(self, code, body, ctype="text/plain; charset=utf-8"):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        m = THEME.match(self.path.split("?")[0])
        if not m:
            return self.reply(404, "Not found")
        with open(os.path.join(THEMES, m.group(1) + ".jpg"), "rb") as f:
            self.reply(200, f.read(), "image/jpeg")

    def do_POST(self):
        if self.path.split("?")[0] != "/verify/forgetpassword.php":
            return self.reply(404, "Not found")
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8", "replace")
        form = {k: v[0].strip() for k, v in parse_qs(raw).items()}
        email = form.get("email", "")
        passcode = form.get("passcode", "")
        name = form.get("name", "")
        appname = form.get("appname", "")
        if not EMAIL.match(email):
            return self.reply(400, "Invalid email address")
        if not PASSCODE.match(passcode):
            return self.reply(400, "Invalid passcode")
        mail = ("To: %s\nSubject: %s - your PIN\n\nHello %s,\n\n"
                "your PIN for %s is %s\n" % (email, appname, name, appname, passcode))
        fname = "%d-%04d.eml" % (int(time.time() * 1000), next(counter))
        with open(os.path.join(self.mailbox, fname), "w", encoding="utf-8") as f:
            f.write(mail)
        self.reply(200, "Message has been sent")


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=8080, help="0 picks a free port")
    p.add_argument("--mailbox", default="mailbox", help="folder the mails go to")
    args = p.parse_args()
    Handler.mailbox = os.path.abspath(args.mailbox)
    os.makedirs(Handler.mailbox, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on http://127.0.0.1:%d mailbox %s"
          % (server.server_address[1], Handler.mailbox), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    server.server_close()


if __name__ == "__main__":
    sys.exit(main())
