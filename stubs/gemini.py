#!/usr/bin/env python3
"""Stand-in for the Generative Language API calls that GeminiCallAnalyzer makes (not the real service).

Serves, at the same paths as the real host:
  POST /upload/v1beta/files?key=K              the file upload; the body is the audio itself, or
                                               under X-Goog-Upload-Protocol: multipart a
                                               multipart/related body (JSON metadata, then the
                                               media); answers {"file": {name, uri, state, ...}}
  POST /v1beta/models/{model}:generateContent?key=K
No language model runs here: the lead JSON is worked out plainly from the request, from the
call details in the prompt (contact, number, duration), from the audio (its size, WAV
loudness and length, and any readable English text inside the bytes, taken as the transcript)
and from keywords found in that text. Uploaded files are kept in memory.

Start:  python3 stubs/gemini.py [--port 8766] [--key K] [--models a,b]
  --key     accept only this key (a wrong one gets 401 UNAUTHENTICATED, which the app reports
            as an invalid key); by default any non-empty key is accepted. A missing or empty
            key gets 403 PERMISSION_DENIED.
  --models  model names served (default gemini-3.6-flash,gemini-flash-latest); others get 404
Errors use the API's shape: {"error": {"code", "message", "status"}}.
"""
import argparse
import base64
import datetime
import email.parser
import email.policy
import hashlib
import io
import json
import re
import secrets
import threading
import wave
from array import array
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ARGS = None
lock = threading.Lock()
files = {}                      # file id -> {"meta": {...}, "data": bytes}


class ApiError(Exception):
    def __init__(self, code, status, message):
        super().__init__(message)
        self.code, self.body = code, {"error": {"code": code, "message": message, "status": status}}


def check_key(query):
    key = query.get("key", "")
    if not key:
        raise ApiError(403, "PERMISSION_DENIED", "Method doesn't allow unregistered callers "
                       "(callers without established identity). Please use API Key or other form of API consumer identity.")
    if ARGS.key and key != ARGS.key:
        raise ApiError(401, "UNAUTHENTICATED", "API key not valid. Please pass a valid API key.")


def upload(body, ctype, host, protocol):
    name = ""
    if protocol == "multipart" and not ctype.startswith("multipart/related"):
        raise ApiError(400, "INVALID_ARGUMENT", "Multipart upload needs a multipart/related body.")
    if ctype.startswith("multipart/related"):
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
        for part in message.iter_parts():
            if part.get_content_type() == "application/json":
                name = json.loads(part.get_payload(decode=True)).get("file", {}).get("displayName", "")
            else:
                body, ctype = part.get_payload(decode=True), part.get_content_type()
    if not body:
        raise ApiError(400, "INVALID_ARGUMENT", "Upload has no content.")
    file_id = secrets.token_hex(6)
    now = datetime.datetime.now(datetime.timezone.utc)
    meta = {"name": f"files/{file_id}", "displayName": name or file_id, "mimeType": ctype.split(";")[0],
            "sizeBytes": str(len(body)), "createTime": now.isoformat(), "updateTime": now.isoformat(),
            "expirationTime": (now + datetime.timedelta(hours=48)).isoformat(),
            "sha256Hash": base64.b64encode(hashlib.sha256(body).digest()).decode(),
            "uri": f"http://{host}/v1beta/files/{file_id}", "state": "ACTIVE"}
    with lock:
        files[file_id] = {"meta": meta, "data": body}
    return {"file": meta}


def seconds_of(text):
    """'2h 45m 20s' -> 9920; None when absent."""
    parts = dict((unit, int(n)) for n, unit in re.findall(r"(\d+)([hms])", text or ""))
    return parts.get("h", 0) * 3600 + parts.get("m", 0) * 60 + parts.get("s", 0) if parts else None


def wav_facts(audio):
    """(seconds, peak level 0..1) of a 16-bit PCM WAV, or None for other audio."""
    try:
        with wave.open(io.BytesIO(audio)) as wav:
            if wav.getsampwidth() != 2:
                return None
            samples = array("h", wav.readframes(wav.getnframes()))
            return wav.getnframes() / wav.getframerate(), max(map(abs, samples), default=0) / 32768
    except (wave.Error, EOFError):
        return None


def transcript(audio):
    """Runs of readable English inside the audio bytes (mostly real words), as one text."""
    runs = re.findall(r"[A-Za-z0-9₹$.,:;'!?()/\- ]{12,}", audio.decode("utf-8", "ignore"))
    return " ".join(" ".join(run.split()) for run in runs if sum(
        word.strip(".,:;'!?()").isalpha() for word in run.split()) >= max(3, 0.6 * len(run.split())))


def first(pattern, text, default=""):
    found = re.search(pattern, text)
    return found.group(1).strip() if found else default


def analyse(prompt, audio):
    """The lead JSON for one call, from the prompt's call details and the audio."""
    contact = first(r"Saved contact for this number:(.*)", prompt).replace("Unknown Caller", "")
    number = first(r"Phone Number:(.*)", prompt)
    duration = seconds_of(first(r"Duration:(.*)", prompt))
    facts = wav_facts(audio)
    if facts:
        duration = round(facts[0])
    words = transcript(audio)
    if not audio or len(set(audio)) <= 1 or duration == 0 or (facts and facts[1] < 0.02):
        return {"noSpeech": True}
    low = words.lower()
    requirement = next((label for label, keys in (
        ("Complaint", "complain|complaint|refund|broken|defective"),
        ("Support", "not working|support|help with"), ("Sell", r"\bsell|supply you|we offer"),
        ("Service", "repair|service|maintenance|install"), ("Buy", r"\bbuy|purchase|order|need|want|require"))
        if re.search(keys, low)), "Enquiry")
    quantity = first(r"(?i)\b(\d+(?:\.\d+)?\s*(?:units?|pieces?|pcs|tonnes?|tons?|kg|litres?|seats?|boxes?|sets?))\b", words)
    product = first(r"(?i)\d\s*(?:units?|pieces?|pcs|tonnes?|tons?|kg|litres?|seats?|boxes?|sets?)\s+of\s+([a-z ]+?)(?:[,.]| in | at | for | by |$)", words)
    budget = first(r"(?i)((?:₹|rs\.?|inr|\$)\s*\d(?:[\d,]*\d)?(?:\.\d+)?(?:\s*(?:k|lakh|cr|crore)\b)?)", words)
    location = first(r"\b(?:in|at|from) ([A-Z][a-z]+)", words)
    client = first(r"\b(?i:my name is|this is|i am) ([A-Z][a-z]+)", words)
    timeline = ("Immediate" if re.search(r"immediate|urgent|today|right away", low) else
                "This week" if re.search(r"this week|tomorrow", low) else
                "This month" if re.search(r"this month|next week", low) else "Exploring")
    today = datetime.date.today()
    date = first(r"(\d{4}-\d{2}-\d{2})", words) or (
        (today + datetime.timedelta(days=1)).isoformat() if "tomorrow" in low else "")
    meeting = date if re.search(r"meeting|visit|demo", low) else ""
    score = (2 if requirement == "Buy" else 0) + bool(quantity) + bool(budget) + bool(meeting) + \
        {"Immediate": 2, "This week": 1}.get(timeline, 0) + ((duration or 0) >= 60) + ((duration or 0) >= 180)
    temperature = "Hot" if score >= 4 else "Warm" if score >= 2 else "Cold"
    follow_up = date or (today + datetime.timedelta(days={"Hot": 1, "Warm": 3}.get(temperature, 7))).isoformat()
    who, greet = contact or number, client or contact
    what = product or "the enquiry"
    priority = {"Hot": "HIGH", "Warm": "MEDIUM"}.get(temperature, "LOW")
    actions = [{"task": f"Call back {who} about {what}", "priority": priority, "dueDate": follow_up}]
    if quantity or budget:
        actions.append({"task": f"Send a quotation for {what}", "priority": priority, "dueDate": "Today"})
    if meeting:
        actions.append({"task": f"Meet {who}", "priority": "HIGH", "dueDate": meeting})
    detail = ", ".join(x for x in (quantity, budget, location) if x)
    return {
        "noSpeech": False,
        "summary": f"{requirement} call from {who} about {what}{f' ({detail})' if detail else ''}.\n"
                   f"The call lasted {duration or 0} s; timeline: {timeline.lower()}.\n"
                   f"Next step: follow up on {follow_up}.",
        "clientName": client, "requirement": requirement, "productService": product,
        "quantity": quantity, "budget": budget, "location": location, "timeline": timeline,
        "leadTemperature": temperature, "meetingDate": meeting, "nextFollowUpDate": follow_up,
        "actionItems": actions,
        "whatsappReply": f"Hello{' ' + greet if greet else ''}, thank you for your call about {what}. "
                         f"I will share the details and follow up on {follow_up}.",
    }


def generate(model, body):
    if model not in ARGS.models.split(","):
        raise ApiError(404, "NOT_FOUND", f"models/{model} is not found for API version v1beta, "
                       "or is not supported for generateContent.")
    try:
        parts = body["contents"][0]["parts"]
        prompt = "\n".join(p["text"] for p in parts if "text" in p)
        audio = b""
        for part in parts:
            if "inlineData" in part:
                audio += base64.b64decode(part["inlineData"]["data"], validate=True)
            elif "fileData" in part:
                file_id = part["fileData"]["fileUri"].rstrip("/").rsplit("/", 1)[-1]
                with lock:
                    if file_id not in files:
                        raise ApiError(403, "PERMISSION_DENIED", f"You do not have permission to access the File {file_id} or it may not exist.")
                    audio += files[file_id]["data"]
    except (KeyError, IndexError, TypeError, ValueError):
        raise ApiError(400, "INVALID_ARGUMENT", "Request contains an invalid argument.")
    text = json.dumps(analyse(prompt, audio), ensure_ascii=False)
    if body.get("generationConfig", {}).get("responseMimeType") != "application/json":
        text = f"```json\n{text}\n```"
    tokens_in, tokens_out = len(prompt.split()) + len(audio) // 1000, len(text.split())
    return {"candidates": [{"content": {"parts": [{"text": text}], "role": "model"},
                            "finishReason": "STOP", "index": 0}],
            "usageMetadata": {"promptTokenCount": tokens_in, "candidatesTokenCount": tokens_out,
                              "totalTokenCount": tokens_in + tokens_out},
            "modelVersion": model}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            data = bytearray()
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return bytes(data)
                data += self.rfile.read(size + 2)[:size]
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_POST(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        raw = self.body()
        try:
            check_key(query)
            model = re.fullmatch(r"/v1beta/models/([^/:]+):generateContent", url.path)
            if url.path == "/upload/v1beta/files":
                reply = upload(raw, self.headers.get("Content-Type", "application/octet-stream"),
                               self.headers.get("Host", "127.0.0.1"), self.headers.get("X-Goog-Upload-Protocol", "raw"))
            elif model:
                try:
                    request = json.loads(raw)
                except ValueError:
                    raise ApiError(400, "INVALID_ARGUMENT", "Invalid JSON payload received.")
                reply = generate(model.group(1), request)
            else:
                raise ApiError(404, "NOT_FOUND", f"The requested URL {url.path} was not found on this server.")
            code = 200
        except ApiError as error:
            code, reply = error.code, error.body
        data = json.dumps(reply, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    global ARGS
    parser = argparse.ArgumentParser(description="Stand-in for the Generative Language API.")
    parser.add_argument("--port", type=int, default=8766)
    parser.add_argument("--key", default="", help="the only key accepted (default: any non-empty key)")
    parser.add_argument("--models", default="gemini-3.6-flash,gemini-flash-latest")
    ARGS = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print(f"gemini: listening on http://127.0.0.1:{ARGS.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
