#!/usr/bin/env python3
"""Stand-in for the web portal the app syncs with (not the real service).

Serves the JSON API that WebApi calls at <base>api/app.php?action=..., and the few web
pages the app opens in its WebView (index.php, signup.php, forgot.php, open.php?c=<call id>,
plus verify_email.php for the e-mail check links it prints). Accounts, tokens, calls,
recordings and analyses live in memory only. Any path prefix works: the base the app is
given, e.g. http://10.0.2.2:8765/ or http://127.0.0.1:8765/app/, is echoed back as web_base.

Start:  python3 stubs/portal.py [--port 8765] [--show-otp] [--require-verification]
        [--verify-number 9999900000] [--max-recording-mb 25] [--user email:password[:name[:mobile]]]

No mail is sent: one-time codes and e-mail verification links are printed to stdout; with
--show-otp send_otp also returns the code in its "otp" field (which the app shows).
Mobile verification: the account whose mobile is the --verify-number is the verification
phone; once it syncs an incoming or missed call from a number that ran verify_start, that
account reads verified. --require-verification makes verify_info report required:true.
Accounts made with --user were set up by an admin and must change their password.
"""
import argparse
import email.parser
import email.policy
import hashlib
import html
import json
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

ACCEPTED = {"m4a", "mp4", "aac", "amr", "3gp", "3gpp", "ogg", "opus", "mp3", "wav", "webm"}
OTP_LIFE_S = 600
# action -> (HTTP methods, needs a token)
ACTIONS = {
    "login": ("POST", False), "register": ("POST", False), "send_otp": ("POST", False),
    "verify_otp": ("POST", False), "reset_password": ("POST", False), "ping": ("GET", True),
    "sync": ("POST", True), "profile": ("GET POST", True), "email_verify": ("POST", True),
    "verify_info": ("GET", True), "verify_start": ("POST", True), "verify_status": ("GET", True),
    "analyse": ("POST", True), "analysis_status": ("GET", True), "changes": ("GET", True),
    "recording": ("POST", True), "logout": ("POST", True),
}

ARGS = None
lock = threading.RLock()
accounts = {}      # id -> account dict
tokens = {}        # token -> account id
otps = {}          # email -> (code, expires at)
mail_links = {}    # link token -> (account id, "email" | "email2")
seq = [0]          # change counter behind the "changes" marker


class Refuse(Exception):
    def __init__(self, code, message, **extra):
        super().__init__(message)
        self.code, self.body = code, {"ok": False, "error": message, **extra}


def last10(number):
    return re.sub(r"\D", "", number or "")[-10:]


def now_ms():
    return int(time.time() * 1000)


def bump():
    seq[0] += 1
    return seq[0]


def add_account(name, company, mobile, email, password, must_change=False):
    email = email.strip().lower()
    if not name.strip() or "@" not in email:
        raise Refuse(400, "Enter your name and a valid email address.")
    if len(password) < 6:
        raise Refuse(400, "The password must be at least 6 characters.")
    if mobile.strip() and len(last10(mobile)) < 10:
        raise Refuse(400, "Enter a 10-digit mobile number.")
    if find_by_email(email):
        raise Refuse(409, "An account with this email already exists. Sign in instead.")
    acct = {"id": len(accounts) + 1, "name": name.strip(), "company": company.strip(),
            "mobile": mobile.strip(), "email": email, "password": password, "role": "user",
            "email_verified": False, "email2": "", "email2_verified": False, "verified": False,
            "verify_started": 0, "must_change": must_change, "calls": {}}
    accounts[acct["id"]] = acct
    return acct


def find_by_email(email):
    email = (email or "").strip().lower()
    return next((a for a in accounts.values() if a["email"] == email), None)


def new_token(acct):
    token = secrets.token_hex(20)
    tokens[token] = acct["id"]
    return token


def user_json(acct):
    return {"id": acct["id"], "name": acct["name"], "role": acct["role"]}


def is_verify_phone(acct):
    return bool(last10(acct["mobile"])) and last10(acct["mobile"]) == last10(ARGS.verify_number)


def verify_json(acct):
    return {"ok": True, "mobile": acct["mobile"], "verified": acct["verified"],
            "required": ARGS.require_verification, "verify_number": ARGS.verify_number,
            "name": acct["name"], "email": acct["email"], "email_verified": acct["email_verified"],
            "email2": acct["email2"], "email2_verified": acct["email2_verified"],
            "is_verify_phone": is_verify_phone(acct)}


def check_otp(body):
    acct = find_by_email(body.get("email"))
    code, expires = otps.get((body.get("email") or "").strip().lower(), ("", 0))
    if not acct or not code or code != str(body.get("otp", "")).strip() or time.time() > expires:
        raise Refuse(400, "That code is wrong or has expired. Ask for a new one.")
    return acct


def send_otp(email):
    acct = find_by_email(email)
    if not acct:
        raise Refuse(404, "No account uses that email address.")
    code = f"{secrets.randbelow(10 ** 6):06d}"
    otps[acct["email"]] = (code, time.time() + OTP_LIFE_S)
    print(f"portal: one-time code for {acct['email']}: {code}", flush=True)
    return code


def reset_password(body):
    acct = check_otp(body)
    if len(body.get("new_password") or "") < 6:
        raise Refuse(400, "The password must be at least 6 characters.")
    acct["password"], acct["must_change"] = body["new_password"], False
    del otps[acct["email"]]
    for token in [t for t, uid in tokens.items() if uid == acct["id"]]:
        del tokens[token]  # a new password signs every device out


def store_call(acct, item):
    """Stores one CallPayload; returns a reason when it is refused."""
    if not item.get("number") or int(item.get("started_at") or 0) <= 0:
        return "The call has no number or start time."
    if item.get("direction") not in ("incoming", "missed", "outgoing"):
        return "Unknown call direction."
    call = acct["calls"].setdefault(item["id"], {
        "id": item["id"], "recording": None, "recording_name": "", "analysed": False,
        "summary": "", "temperature": "", "temp_manual": False, "tab": "", "tab_set": False,
        "verification": False, "requested": False, "seq": 0})
    for key in ("number", "name", "direction", "started_at", "duration", "personal"):
        call[key] = item.get(key, call.get(key, ""))
    if item.get("tag_by_user"):  # a deliberate tag on the phone overrides the web's
        call["tab"], call["tab_set"] = item.get("tab", ""), False
        if item.get("temperature_manual"):
            call["temperature"], call["temp_manual"] = item.get("temperature", ""), False
    elif not call["tab_set"] and "tab" in item:
        call["tab"] = item["tab"]
    analysis = item.get("analysis")
    if analysis and not call["analysed"]:
        call["analysed"], call["summary"] = True, analysis.get("summary", "")
        if not call["temp_manual"]:
            call["temperature"] = analysis.get("temperature", "")
    note_verification(acct, call)
    return None


def note_verification(acct, call):
    """The verification phone logs the missed call; the caller's own dial is flagged too."""
    if call["verification"]:
        return
    if is_verify_phone(acct) and call["direction"] in ("incoming", "missed"):
        for other in accounts.values():
            if (other is not acct and not other["verified"] and other["verify_started"]
                    and last10(other["mobile"]) == last10(call["number"])
                    and int(call["started_at"]) >= other["verify_started"] - 120_000):
                other["verified"] = True
                call["verification"], call["seq"] = True, bump()
    elif call["direction"] == "outgoing" and acct["verify_started"] and \
            last10(call["number"]) == last10(ARGS.verify_number):
        call["verification"], call["seq"] = True, bump()


def analysis_state(call, run):
    """Status and message of the portal's analysis; with run, a due analysis is done now."""
    if not call["requested"]:
        return "not_requested", "Analysis was not requested for this call."
    if call["personal"]:
        return "failed", "Personal calls are not analysed."
    if call["analysed"]:
        return "done", "Analysed."
    if call["recording"] is None:
        if int(call["duration"] or 0) <= 0:
            return "failed", "This call has no conversation to analyse."
        return "waiting_for_recording", "Waiting for the phone to upload the recording."
    if not run:
        return "queued", "Queued for analysis."
    minutes, seconds = divmod(int(call["duration"]), 60)
    who = f"{call['name']} ({call['number']})" if call["name"] else call["number"]
    temperature = "hot" if minutes >= 3 else "warm" if minutes >= 1 else "cold"
    if not call["temp_manual"]:
        call["temperature"] = temperature
    call["summary"] = (f"{call['direction'].capitalize()} call with {who}, "
                       f"{minutes}m {seconds}s.\nRecording {call['recording_name']}, "
                       f"{len(call['recording']) // 1024} KB.\nLead rated {call['temperature']}.")
    call["analysed"], call["seq"] = True, bump()
    return "done", "Analysed."


def find_call(acct, call_id):
    call = acct["calls"].get(call_id or "")
    if call is None:
        raise Refuse(404, "The server does not know this call yet.")
    return call


def api(action, acct, body, query, base, files, token):
    if action == "login":
        acct = find_by_email(body.get("email"))
        if not acct or acct["password"] != body.get("password"):
            raise Refuse(401, "Your email or password was not accepted.")
        return {"ok": True, "token": new_token(acct), "user": user_json(acct), "web_base": base,
                "must_change_password": acct["must_change"],
                "max_recording_mb": ARGS.max_recording_mb}
    if action == "register":
        acct = add_account(body.get("name", ""), body.get("company", ""), body.get("mobile", ""),
                           body.get("email", ""), body.get("password", ""))
        return {"ok": True, "token": new_token(acct), "user": user_json(acct), "web_base": base}
    if action == "send_otp":
        code = send_otp(body.get("email"))
        reply = {"ok": True, "message": "A verification code was sent to your email."}
        return {**reply, "otp": code} if ARGS.show_otp else reply
    if action == "verify_otp":
        check_otp(body)
        return {"ok": True}
    if action == "reset_password":
        reset_password(body)
        return {"ok": True}
    if action == "ping":
        return {"ok": True, "user": user_json(acct), "server_time": time.strftime("%Y-%m-%d %H:%M:%S")}
    if action == "sync":
        accepted, rejected = [], []
        for item in body.get("calls") or []:
            if not isinstance(item, dict) or not str(item.get("id") or "").strip():
                continue
            reason = store_call(acct, item)
            if reason:
                rejected.append({"id": item["id"], "reason": reason})
            else:
                accepted.append(item["id"])
        need = [i for i in accepted if acct["calls"][i]["recording"] is None
                and not acct["calls"][i]["personal"] and int(acct["calls"][i]["duration"] or 0) > 0
                and acct["calls"][i]["direction"] != "missed"]
        return {"ok": True, "accepted": accepted, "rejected": rejected, "need_recording": need}
    if action == "profile" and body is not None:
        if "name" in body:
            if not body["name"]:
                raise Refuse(400, "The name cannot be empty.")
            acct["name"] = body["name"]
        if "mobile" in body:
            if body["mobile"] and len(last10(body["mobile"])) < 10:
                raise Refuse(400, "Enter a 10-digit mobile number.")
            if last10(body["mobile"]) != last10(acct["mobile"]):
                acct["verified"], acct["verify_started"] = False, 0
            acct["mobile"] = body["mobile"]
        if "email2" in body and body["email2"].lower() != acct["email2"]:
            if body["email2"] and "@" not in body["email2"]:
                raise Refuse(400, "Enter a valid email address.")
            acct["email2"], acct["email2_verified"] = body["email2"].lower(), False
        return verify_json(acct)
    if action in ("profile", "verify_info", "verify_status"):
        return verify_json(acct)
    if action == "email_verify":
        field = "email2" if body.get("which") == 2 else "email"
        if not acct[field]:
            raise Refuse(400, "There is no such email address on your account.")
        link = secrets.token_hex(12)
        mail_links[link] = (acct["id"], field)
        print(f"portal: verification link for {acct[field]}: {base}verify_email.php?t={link}", flush=True)
        return verify_json(acct)
    if action == "verify_start":
        if len(last10(acct["mobile"])) < 10:
            raise Refuse(400, "Add your mobile number first.")
        if not acct["verified"]:
            acct["verify_started"] = now_ms()
        return verify_json(acct)
    if action == "analyse":
        call = find_call(acct, body.get("call_id"))
        call["requested"] = True
        return {"ok": True, "status": analysis_state(call, run=False)[0]}
    if action == "analysis_status":
        status, message = analysis_state(find_call(acct, query.get("call_id")), run=True)
        return {"ok": True, "status": status, "message": message}
    if action == "changes":
        since = int(query["since"]) if query.get("since", "").isdigit() else 0
        changed = [c for c in acct["calls"].values() if c["seq"] > since]
        return {"ok": True, "until": str(seq[0]), "calls": [
            {k: c[k] for k in ("id", "analysed", "summary", "temperature", "temp_manual", "tab",
                               "tab_set", "verification")} for c in changed]}
    if action == "recording":
        call = find_call(acct, files.get("call_id", (None, b""))[1].decode())
        name, data = files.get("audio", ("", None))
        if data is None:
            raise Refuse(400, "No recording was attached.")
        if "." not in name or name.rsplit(".", 1)[-1].lower() not in ACCEPTED:
            raise Refuse(415, "That file type is not accepted.")
        if len(data) > ARGS.max_recording_mb * 1024 * 1024:
            raise Refuse(413, f"The server accepts recordings up to {ARGS.max_recording_mb} MB.")
        if call["recording"] is not None and hashlib.sha1(call["recording"]).digest() == hashlib.sha1(data).digest():
            return {"ok": True, "duplicate": True}
        call["recording"], call["recording_name"] = data, name
        return {"ok": True, "duplicate": False, "bytes": len(data)}
    if action == "logout":
        tokens.pop(token, None)
        return {"ok": True}
    raise Refuse(400, "Unknown action.")


def page(name, form, posted, base):
    """The web pages: returns (status, html, redirect)."""
    if name in ("", "index.php"):
        return 200, "<h1>Portal</h1><p>Sign in from the app.</p>", None
    if name == "signup.php":
        if posted:
            try:
                add_account(*(form.get(k, "") for k in ("name", "company", "mobile", "email", "password")))
                return 303, "", base + "index.php"
            except Refuse as refusal:
                return 200, f"<p>{html.escape(refusal.body['error'])}</p>" + FORMS["signup"], None
        return 200, FORMS["signup"], None
    if name == "forgot.php":
        try:
            if posted and form.get("otp"):
                reset_password(form)
                return 303, "", base + "index.php"
            if posted and form.get("email"):
                send_otp(form["email"])
                return 200, FORMS["reset"].replace("{email}", html.escape(form["email"])), None
        except Refuse as refusal:
            return 200, f"<p>{html.escape(refusal.body['error'])}</p>" + FORMS["forgot"], None
        return 200, FORMS["forgot"], None
    if name == "open.php":
        call = next((a["calls"][form["c"]] for a in accounts.values() if form.get("c") in a["calls"]), None)
        if call is None:
            return 404, "<p>No such call.</p>", None
        if posted:  # an edit made on the web
            if form.get("temperature") in ("hot", "warm", "cold"):
                call["temperature"], call["temp_manual"] = form["temperature"], True
            if "tab" in form:
                call["tab"], call["tab_set"] = form["tab"][:80], True
            call["seq"] = bump()
            return 303, "", base + "open.php?c=" + quote(call["id"])
        rows = "".join(f"<tr><th>{k}</th><td>{html.escape(str(call[k]))}</td></tr>" for k in
                       ("number", "name", "direction", "duration", "temperature", "tab", "summary"))
        return 200, f"<table>{rows}</table>" + FORMS["call"].replace("{c}", html.escape(call["id"])), None
    if name == "verify_email.php" and form.get("t") in mail_links:
        uid, field = mail_links.pop(form["t"])
        accounts[uid][field + "_verified"] = True
        return 200, "<p>Your email address is verified.</p>", None
    return 404, "<p>Not found.</p>", None


FORMS = {
    "signup": '<form method="post"><input name="name" placeholder="Name"><input name="company" '
              'placeholder="Company"><input name="mobile" placeholder="Mobile"><input name="email" '
              'placeholder="Email"><input name="password" type="password"><button>Sign up</button></form>',
    "forgot": '<form method="post"><input name="email" placeholder="Email"><button>Send code</button></form>',
    "reset": '<form method="post"><input type="hidden" name="email" value="{email}"><input name="otp" '
             'placeholder="Code"><input name="new_password" type="password"><button>Reset</button></form>',
    "call": '<form method="post"><input type="hidden" name="c" value="{c}"><select name="temperature">'
            '<option>hot</option><option>warm</option><option>cold</option></select>'
            '<input name="tab" placeholder="Tab"><button>Save</button></form>',
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, data, ctype, location=None):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        if location:
            self.send_header("Location", location)
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self, method):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        base = f"http://{self.headers.get('Host', '127.0.0.1')}"
        if not url.path.endswith("app.php"):
            prefix, _, name = url.path.rpartition("/")
            form = {**query, **{k: v[0] for k, v in parse_qs(raw.decode(errors="replace")).items()}}
            with lock:
                code, text, location = page(name, form, bool(raw), base + prefix + "/")
            return self.send(code, f"<!doctype html><html><body>{text}</body></html>".encode(),
                             "text/html; charset=utf-8", location)
        prefix = re.sub(r"(api/)?app\.php$", "", url.path)
        try:
            action = query.get("action", "")
            methods, signed_in = ACTIONS.get(action, ("GET POST", False))
            token = self.headers.get("X-CA-Token") or \
                self.headers.get("Authorization", "").removeprefix("Bearer ").strip()
            with lock:
                acct = accounts.get(tokens.get(token))
                if signed_in and acct is None:
                    raise Refuse(401, "You have been signed out. Sign in again.", signed_out=True)
                if method not in methods.split():
                    raise Refuse(405, f"Use {methods} for {action}.")
                body, files = None, {}
                if method == "POST":
                    ctype = self.headers.get("Content-Type", "")
                    if ctype.startswith("multipart/form-data"):
                        files, body = parse_multipart(ctype, raw), {}
                    else:
                        body = json.loads(raw or b"{}")
                        if not isinstance(body, dict):
                            raise Refuse(400, "Send a JSON object.")
                reply = api(action, acct, body, query, base + prefix, files, token)
            code = 200
        except Refuse as refusal:
            code, reply = refusal.code, refusal.body
        except (ValueError, TypeError, AttributeError):
            code, reply = 400, {"ok": False, "error": "The request could not be read."}
        self.send(code, json.dumps(reply).encode(), "application/json; charset=utf-8")

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def log_message(self, *args):
        pass


def parse_multipart(ctype, raw):
    """name -> (file name, bytes) for each part of a multipart/form-data body."""
    message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + raw)
    return {part.get_param("name", header="content-disposition"):
            (part.get_filename() or "", part.get_payload(decode=True)) for part in message.iter_parts()}


def main():
    global ARGS
    parser = argparse.ArgumentParser(description="Stand-in for the web portal.")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--show-otp", action="store_true", help="return one-time codes in send_otp")
    parser.add_argument("--require-verification", action="store_true")
    parser.add_argument("--verify-number", default="9999900000")
    parser.add_argument("--max-recording-mb", type=int, default=25)
    parser.add_argument("--user", action="append", default=[], help="email:password[:name[:mobile]]")
    ARGS = parser.parse_args()
    for spec in ARGS.user:
        email_, password, name, mobile = (spec.split(":") + ["", "", ""])[:4]
        add_account(name or email_.split("@")[0], "", mobile, email_, password, must_change=True)
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print(f"portal: listening on http://127.0.0.1:{ARGS.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
