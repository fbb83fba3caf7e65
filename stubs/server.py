#!/usr/bin/env python3
# Stand-in for the real Beltevia media server, which can't be had here.
# Python 3 standard library only; in-memory state seeded from stubs/seed.json.
# Start: python3 stubs/server.py --port 8765   (codes it generates are printed to stdout)
import argparse, base64, hashlib, hmac, json, os, random, re, secrets, struct, threading, time, zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit, unquote

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.RLock()
CHANGED = threading.Condition()
VERSION = [0]          # bumped after every write; /api/events listeners wait on it
S = {}                 # the whole state, see load()


class HttpError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail


class Raw:
    def __init__(self, data, ctype, status=200, headers=None):
        self.data, self.ctype, self.status, self.headers = data, ctype, status, headers or {}


def fail(status, detail):
    raise HttpError(status, detail)


def log(msg):
    print(f"[stub] {msg}", flush=True)


def now():
    return datetime.now(timezone.utc)


def iso(dt=None):
    return (dt or now()).strftime("%Y-%m-%dT%H:%M:%SZ")


def parse_iso(s):
    return datetime.strptime(s[:19], "%Y-%m-%dT%H:%M:%S").replace(tzinfo=timezone.utc)


def new_id(prefix):
    S["seq"] += 1
    return f"{prefix}{S['seq']}"


# ------------------------------------------------------------------ generated files
def png(w, h, pixel):
    """Tiny valid RGB PNG; pixel(x, y) -> (r, g, b)."""
    raw = b"".join(b"\x00" + bytes(c for x in range(w) for c in pixel(x, y)) for y in range(h))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def placeholder_png(key):
    """A plain one-colour placeholder picture, its colour taken from the key."""
    r, g, b = hashlib.md5(key.encode()).digest()[:3]
    return png(8, 12, lambda x, y: (r, g, b))


def qr_png(text):
    """Not a real QR code: a 21x21 pattern derived from the text (the client only shows it)."""
    bits = hashlib.sha256(text.encode()).digest() * 2
    return png(21, 21, lambda x, y: (0, 0, 0) if bits[(y * 21 + x) // 8] >> (x % 8) & 1 else (255, 255, 255))


def make_y4m(seconds, fps, width, height):
    """A tiny valid uncompressed video (YUV4MPEG2, no audio) that mpv/ffmpeg play and seek."""
    w, h = width, height
    head = f"YUV4MPEG2 W{w} H{h} F{fps}:1 Ip A1:1 C420jpeg\n".encode()
    frames = []
    for i in range(seconds * fps):
        luma = bytes((16 + (x * 3 + i * 8) % 220) for y in range(h) for x in range(w))
        frames.append(b"FRAME\n" + luma + bytes([128 + (i % 40)]) * (w * h // 4) + bytes([128]) * (w * h // 4))
    return head + b"".join(frames)


def vtt(title):
    return (f"WEBVTT\n\n00:00:00.500 --> 00:00:03.000\n{title}\n\n"
            "00:00:03.500 --> 00:00:06.000\nUntertitel aus dem Stub\n\n"
            "00:00:06.500 --> 00:00:09.500\nEnde der Probe\n").encode()


# ------------------------------------------------------------------ TOTP (RFC 6238)
def totp(secret, at=None, step=30, digits=6):
    key = base64.b32decode(secret.upper() + "=" * (-len(secret) % 8))
    mac = hmac.new(key, struct.pack(">Q", int((at or time.time()) // step)), hashlib.sha1).digest()
    o = mac[-1] & 0x0F
    return str((struct.unpack(">I", mac[o:o + 4])[0] & 0x7FFFFFFF) % 10 ** digits).zfill(digits)


def totp_ok(secret, code):
    return bool(secret) and any(hmac.compare_digest(totp(secret, time.time() + d * 30), code or "") for d in (-1, 0, 1))


# ------------------------------------------------------------------ state
def load(path):
    seed = json.load(open(path, encoding="utf-8"))
    S.clear()
    S.update(seed=seed, seq=1000, access={}, refresh={}, change_tokens={}, setup_tokens={}, email_codes={},
             reset_links={}, mails=[], telegram_sent=[], progress={}, favorites=[], lists=[], votes={},
             plays={}, activity={}, commands={}, jobs=[], images={}, branding={}, mail_custom={},
             mail_layout=dict(seed["mail_layout"]), settings=json.loads(json.dumps(seed["settings"])),
             telegram=json.loads(json.dumps(seed["telegram"])), wish_limits=dict(seed["wish_limits"]),
             genres=[dict(g) for g in seed["genres"]], people={p["tmdb_id"]: dict(p) for p in seed["people"]},
             tmdb={(t["media_type"], t["tmdb_id"]): dict(t) for t in seed["tmdb"]})
    S["users"] = {u["id"]: dict({"is_admin": False, "is_active": True, "theme": None, "library_ids": [],
                                 "skip_intro_auto": False, "random_skip_watched": True, "library_order": None,
                                 "totp_secret": None, "recovery_codes": [], "recovery_created": None}, **u)
                  for u in seed["users"]}
    S["libraries"] = {l["id"]: dict({"include_ids": [], "exclude_ids": []}, **l) for l in seed["libraries"]}
    S["videos"], S["series"], S["seasons"] = {}, {}, {}
    for m in seed["movies"]:
        S["videos"][m["id"]] = dict(m, media_type="movie", status="active")
    for s in seed["series"]:
        S["series"][s["id"]] = dict({k: v for k, v in s.items() if k != "seasons"}, season_ids=[])
        for se in s["seasons"]:
            S["seasons"][se["id"]] = dict({k: v for k, v in se.items() if k != "episodes"}, series_id=s["id"],
                                          episode_ids=[e["id"] for e in se["episodes"]])
            S["series"][s["id"]]["season_ids"].append(se["id"])
            for e in se["episodes"]:
                S["videos"][e["id"]] = dict(e, media_type="episode", status="active", series_id=s["id"],
                                            season_id=se["id"], season_number=se["number"], episode_number=e["number"],
                                            library_id=s["library_id"], added_at=s["added_at"])
    gid = {g["name"]: g["id"] for g in S["genres"]}
    for it in [m for m in S["videos"].values() if m["media_type"] == "movie"] + list(S["series"].values()):
        kind = "series" if it["id"] in S["series"] else "movie"
        S["tmdb"].setdefault((kind, it["tmdb_id"]), {
            "media_type": kind, "tmdb_id": it["tmdb_id"], "tvdb_id": it.get("tvdb_id"), "title": it["title"],
            "original_title": it.get("original_title"), "year": it.get("year"), "overview": it.get("description"),
            "genre_ids": [gid[g] for g in it.get("genres", []) if g in gid], "popularity": 50, "rating": 7.0,
            "cast": [c["tmdb_person_id"] for c in it.get("cast", [])], "runtime": (it.get("duration_seconds") or 0) // 60,
            "seasons": [{"number": S["seasons"][i]["number"], "name": S["seasons"][i]["name"],
                         "episode_count": len(S["seasons"][i]["episode_ids"])} for i in it.get("season_ids", [])]})
    S["wishes"] = {w["id"]: dict({"seasons": None, "future_seasons": False, "note": None, "admin_note": None,
                                  "improvements": None, "auto_created": False, "for_user": False}, **w)
                   for w in seed["wishes"]}
    S["suggestions"] = {g["id"]: dict({"admin_reply": None, "image": None}, **g) for g in seed["suggestions"]}
    S["media"] = make_y4m(**seed["media"])


def changed():
    with CHANGED:
        VERSION[0] += 1
        CHANGED.notify_all()


def record_mail(to, subject, text):
    S["mails"].append({"to": to, "subject": subject, "text": text, "at": iso()})
    log(f"MAIL an {to}: {subject} | {text}")


def record_telegram(event, text):
    S["telegram_sent"].append({"event": event, "text": text, "at": iso()})
    log(f"TELEGRAM ({event}): {text}")


def fill(template, values):
    for k, v in values.items():
        template = template.replace("{" + k + "}", str(v))
    return template


def send_template(key, user, **values):
    tpl = next(t for t in S["seed"]["mail_templates"] if t["key"] == key)
    text = dict(tpl["default"], **S["mail_custom"].get(key, {}))
    values.setdefault("name", user.get("display_name") or user["email"])
    record_mail(user["email"], fill(text["subject"], values), fill(text["text"], values))


# ------------------------------------------------------------------ views (JSON shapes of the api/ models)
def me_json(u):
    return {"id": u["id"], "email": u["email"], "display_name": u.get("display_name"), "is_admin": u["is_admin"],
            "password_change_deadline": u.get("password_change_deadline"),
            "random_skip_watched": u["random_skip_watched"], "skip_intro_auto": u["skip_intro_auto"],
            "library_order": u["library_order"], "theme": u["theme"], "has_switch_pin": bool(u.get("switch_pin")),
            "totp_configured": bool(u["totp_secret"])}


def admin_user_json(u):
    return dict(me_json(u), is_active=u["is_active"], created_at=u.get("created_at", ""), library_ids=u["library_ids"],
                wish_movie_limit=u.get("wish_movie_limit"), wish_series_limit=u.get("wish_series_limit"))


def img(kind, key):
    return f"/api/images/{kind}/{key}.png"


def pic(obj, kind):
    """The picture chosen for obj (Bilder …), else its placeholder."""
    return obj.get(kind + "_url") or img(kind, obj["id"])


def libs_for(u):
    libs = [l for l in S["libraries"].values() if u["is_admin"] or not u["library_ids"] or l["id"] in u["library_ids"]]
    order = u["library_order"] or []
    return sorted(libs, key=lambda l: order.index(l["id"]) if l["id"] in order else len(order))


def visible(u, item):
    return item["library_id"] in {l["id"] for l in libs_for(u)} and item.get("status", "active") == "active"


def prog(u, vid):
    return S["progress"].get(u["id"], {}).get(vid)


def watched(u, vid):
    p = prog(u, vid)
    return bool(p and p["completed"])


def episodes_of(series_id, season_id=None):
    s = S["series"][series_id]
    sids = [season_id] if season_id else sorted(s["season_ids"], key=lambda i: S["seasons"][i]["number"])
    return [S["videos"][e] for sid in sids for e in S["seasons"][sid]["episode_ids"] if e in S["videos"]]


def is_fav(u, vid=None, sid=None):
    return any(f["user_id"] == u["id"] and ((vid and f.get("video_id") == vid) or (sid and f.get("series_id") == sid))
               for f in S["favorites"])


def cast_json(cast):
    out = []
    for c in cast or []:
        p = S["people"].get(c.get("tmdb_person_id"), {})
        out.append({"name": c.get("name") or p.get("name"), "character": c.get("character"),
                    "image": img("person", p["tmdb_id"]) if p else None, "tmdb_person_id": p.get("tmdb_id"),
                    "tvdb_person_id": p.get("tvdb_person_id")})
    return out


def catalog_item(u, it, reason=None):
    base = {"id": it["id"], "title": it["title"], "original_title": it.get("original_title"),
            "sort_title": it.get("sort_title") or it["title"], "year": it.get("year"), "description": it.get("description"),
            "poster_url": pic(it, "poster"),
            "backdrop_url": pic(it, "backdrop"), "library_id": it["library_id"],
            "added_at": it.get("added_at", ""), "genres": it.get("genres", []), "studios": it.get("studios", []),
            "reason": reason}
    if it["id"] in S["series"]:
        eps = episodes_of(it["id"])
        seen = sum(watched(u, e["id"]) for e in eps)
        return dict(base, media_type="series", episode_count=len(eps), watched_episodes=seen,
                    season_count=len(it["season_ids"]), watched=bool(eps) and seen == len(eps),
                    is_favorite=is_fav(u, sid=it["id"]))
    p = prog(u, it["id"])
    return dict(base, media_type=it["media_type"], duration_seconds=it.get("duration_seconds"),
                watched=watched(u, it["id"]), position_seconds=p["position_seconds"] if p else 0.0,
                is_favorite=is_fav(u, vid=it["id"]))


def catalog(u):
    items = [v for v in S["videos"].values() if v["media_type"] == "movie"] + list(S["series"].values())
    return [catalog_item(u, i) for i in items if visible(u, i)]


def episode_brief(u, e):
    p = prog(u, e["id"])
    return {"id": e["id"], "season_number": e["season_number"], "episode_number": e["episode_number"],
            "title": e["title"], "description": e.get("description"), "still_url": pic(e, "still"),
            "duration_seconds": e.get("duration_seconds"), "aired": e.get("aired"), "watched": watched(u, e["id"]),
            "position_seconds": p["position_seconds"] if p else 0.0}


def video_json(u, v):
    out = {k: v.get(k) for k in ("id", "title", "original_title", "description", "duration_seconds", "media_type", "year",
                                 "aired", "intro_start", "intro_end", "credits_start", "recap_start", "recap_end",
                                 "preview_start", "preview_end")}
    out.update(genres=v.get("genres", []), studios=v.get("studios", []), cast=cast_json(v.get("cast")),
               poster_url=pic(v, "poster"), backdrop_url=pic(v, "backdrop"),
               is_favorite=is_fav(u, vid=v["id"]), watched=watched(u, v["id"]), resolution_label="1080p",
               audio_label="Deutsch · Stereo", library_id=v["library_id"])
    if v["media_type"] == "episode":
        s = S["series"][v["series_id"]]
        eps = episodes_of(s["id"])
        i = [e["id"] for e in eps].index(v["id"])
        out.update(series_id=s["id"], series_title=s["title"], season_number=v["season_number"],
                   episode_number=v["episode_number"], still_url=pic(v, "still"), cast=cast_json(s.get("cast")),
                   genres=s.get("genres", []), studios=s.get("studios", []), poster_url=pic(s, "poster"),
                   next_episode_id=eps[i + 1]["id"] if i + 1 < len(eps) else None,
                   prev_episode_id=eps[i - 1]["id"] if i > 0 else None)
    return out


def season_brief(u, se):
    eps = episodes_of(se["series_id"], se["id"])
    return {"id": se["id"], "number": se["number"], "name": se.get("name"), "year": se.get("year"),
            "description": se.get("description"), "poster_url": pic(se, "poster"), "episode_count": len(eps),
            "watched_count": sum(watched(u, e["id"]) for e in eps)}


def series_json(u, s):
    eps = episodes_of(s["id"])
    nxt = next((e for e in eps if not watched(u, e["id"])), None)
    return {"id": s["id"], "title": s["title"], "original_title": s.get("original_title"), "description": s.get("description"),
            "year": s.get("year"), "poster_url": pic(s, "poster"),
            "backdrop_url": pic(s, "backdrop"), "cast": cast_json(s.get("cast")),
            "genres": s.get("genres", []), "studios": s.get("studios", []),
            "seasons": [season_brief(u, S["seasons"][i]) for i in s["season_ids"]], "episode_count": len(eps),
            "next_episode": episode_brief(u, nxt) if nxt else None, "is_favorite": is_fav(u, sid=s["id"])}


def progress_json(vid, p):
    return {"video_id": vid, "position_seconds": p["position_seconds"] if p else 0.0,
            "completed": bool(p and p["completed"]), "updated_at": p["updated_at"] if p else None}


def set_progress(u, vid, pos, completed):
    p = S["progress"].setdefault(u["id"], {}).setdefault(vid, {"hidden": False})
    p.update(position_seconds=float(pos), completed=bool(completed), updated_at=iso(), hidden=False)
    return p


def user_name(u):
    return u.get("display_name") or u["email"].split("@")[0]


def genre_names(ids):
    names = {g["id"]: g["name"] for g in S["genres"]}
    return [names[i] for i in ids if i in names]


def in_library(t):
    """ReqLibrary of a TMDB entry: the library item with that tmdb id (partial when seasons are missing)."""
    pool = S["videos"].values() if t["media_type"] == "movie" else S["series"].values()
    hit = next((i for i in pool if i.get("tmdb_id") == t["tmdb_id"]), None)
    if not hit:
        return None
    partial = t["media_type"] == "series" and len(hit["season_ids"]) < len([x for x in t.get("seasons", []) if x["number"] > 0])
    return {"id": hit["id"], "partial": partial}


def req_state(u, t, season=None):
    ws = [w for w in S["wishes"].values() if w["tmdb_id"] == t["tmdb_id"] and w["media_type"] == t["media_type"]
          and not w["improvements"] and w["status"] in ("pending", "approved")
          and (season is None or w["seasons"] is None or season in w["seasons"])]
    return {"status": ws[0]["status"], "mine": any(w["user_id"] == u["id"] for w in ws)} if ws else None


def req_item(u, t):
    lib = in_library(t)
    return {"media_type": t["media_type"], "tmdb_id": t["tmdb_id"], "title": t["title"], "year": t.get("year"),
            "overview": t.get("overview"), "poster_url": img("tmdb", t["tmdb_id"]), "rating": t.get("rating"),
            "genres": genre_names(t.get("genre_ids", [])), "library": lib, "available": bool(lib and not lib["partial"]),
            "request": req_state(u, t)}


def wish_json(w):
    t = S["tmdb"].get((w["media_type"], w["tmdb_id"]), {})
    owner = S["users"].get(w["user_id"], {"email": "?", "id": w["user_id"]})
    labels = {"pending": "offen", "approved": "angenommen", "declined": "abgelehnt", "available": "verfügbar"}
    return dict(w, title=w.get("title") or t.get("title", "?"), year=t.get("year"), poster_url=img("tmdb", w["tmdb_id"]),
                user_name=user_name(owner) if "email" in owner else None, user_email=owner.get("email"),
                status_label=labels.get(w["status"], w["status"]), updated_at=w.get("updated_at", w["created_at"]))


def quota(u):
    lim = S["wish_limits"]
    since = now() - timedelta(days=lim["days"])
    out = {"unlimited": u["is_admin"], "days": lim["days"]}
    for kind in ("movie", "series"):
        limit = u.get(f"wish_{kind}_limit", None)
        limit = lim[kind] if limit is None else limit
        mine = sorted(parse_iso(w["created_at"]) for w in S["wishes"].values()
                      if w["user_id"] == u["id"] and w["media_type"] == kind and not w["for_user"]
                      and not w["improvements"] and parse_iso(w["created_at"]) > since)
        nxt = iso(mine[0] + timedelta(days=lim["days"])) if mine and -1 < limit <= len(mine) else None
        out[kind] = {"used": len(mine), "limit": None if u["is_admin"] or limit == -1 else limit, "next_free_at": nxt}
    return out


def suggestion_json(u, g):
    author = S["users"].get(g["user_id"], {})
    labels = {o["id"]: o["label"] for o in S["seed"]["suggestion_areas"] + S["seed"]["suggestion_statuses"]}
    return {"id": g["id"], "area": g["area"], "area_label": labels.get(g["area"], g["area"]), "title": g["title"],
            "description": g["description"], "status": g["status"], "status_label": labels.get(g["status"], g["status"]),
            "admin_reply": g["admin_reply"], "author": user_name(author) if author else "?",
            "author_email": author.get("email") if u["is_admin"] else None, "mine": g["user_id"] == u["id"],
            "votes": len(g["votes"]), "voted": u["id"] in g["votes"],
            "image_url": f"/api/suggestions/{g['id']}/image" if g["image"] else None,
            "editable": g["user_id"] == u["id"] and g["status"] == "open", "created_at": g["created_at"]}


# ------------------------------------------------------------------ routing
ROUTES = []


def route(method, pattern, auth="user", quiet=False):
    rx = re.compile("^" + re.sub(r"\{(\w+)\}", r"(?P<\1>[^/]+)", pattern) + "$")
    def deco(fn):
        ROUTES.append((method, rx, fn, auth, quiet))
        return fn
    return deco


class Req:
    def __init__(self, user, params, query, body, headers, raw):
        self.user, self.p, self.query, self.body, self.headers, self.raw = user, params, query, body, headers, raw

    def q(self, name, default=None):
        v = self.query.get(name)
        return v[-1] if v else default

    def flag(self, name):
        return (self.q(name) or "").lower() in ("1", "true", "yes")

    def b(self, name, default=None):
        return self.body.get(name, default) if isinstance(self.body, dict) else default


def need(cond, status, detail):
    if not cond:
        fail(status, detail)


def get_or_404(table, key, what="Nicht gefunden."):
    obj = S[table].get(key)
    need(obj is not None, 404, what)
    return obj


# ------------------------------------------------------------------ start, update manifest, changelog
@route("GET", "/api/info", auth=None)
def info(r):
    sv = S["seed"]["server"]
    return {"name": sv["name"], "api_version": sv["api_version"], "features": sv["features"]}


@route("GET", "/app/windows.json", auth=None)
def manifest(r):
    rel = S["seed"]["release"]
    name = f"BelteviaMedia-{rel['version_name']}.msi"
    return {"version_code": rel["version_code"], "version_name": rel["version_name"], "apk": f"/app/{name}",
            "sha256": hashlib.sha256(name.encode()).hexdigest(), "notes": rel.get("notes")}


@route("GET", "/app/changelog.json", auth=None)
def changelog(r):
    return S["seed"]["changelog"]


@route("GET", "/app/{file}", auth=None)
def app_file(r):
    need(r.p["file"].endswith(".msi"), 404, "Nicht gefunden.")
    return Raw(r.p["file"].encode(), "application/octet-stream")   # its sha256 is the one in the manifest


# ------------------------------------------------------------------ sign-in and sessions
def issue_tokens(u):
    access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(32)
    S["access"][access] = (u["id"], time.time() + S["seed"]["server"]["access_token_ttl"])
    S["refresh"][refresh] = u["id"]
    return {"status": "ok", "access_token": access, "refresh_token": refresh, "token_type": "bearer",
            "expires_in": S["seed"]["server"]["access_token_ttl"], "user": me_json(u)}


def check_password(email, password):
    u = next((x for x in S["users"].values() if x["email"].lower() == (email or "").strip().lower()), None)
    need(u is not None and hmac.compare_digest(u["password"], password or ""), 401, "E-Mail oder Passwort falsch.")
    need(u["is_active"], 403, "Dieses Konto ist deaktiviert.")
    return u


def check_rules(pw):
    rules = [(len(pw or "") >= 8, "mindestens 8 Zeichen"), (re.search(r"[A-Z]", pw or ""), "ein Großbuchstabe"),
             (re.search(r"\d", pw or ""), "eine Zahl"), (re.search(r"[^A-Za-z0-9]", pw or ""), "ein Sonderzeichen")]
    missing = [msg for ok, msg in rules if not ok]
    if missing:
        fail(422, [{"loc": ["body", "new_password"], "msg": "Es fehlt: " + ", ".join(missing)}])


def setup_answer(u):
    secret = base64.b32encode(secrets.token_bytes(10)).decode().rstrip("=")
    token = secrets.token_urlsafe(16)
    S["setup_tokens"][token] = (u["id"], secret)
    uri = f"otpauth://totp/Beltevia%20Media:{u['email']}?secret={secret}&issuer=Beltevia%20Media"
    log(f"TOTP-Einrichtung für {u['email']}: Schlüssel {secret} (aktueller Code {totp(secret)})")
    return {"status": "totp_setup", "setup_token": token, "secret": secret, "manual_key": secret,
            "provisioning_uri": uri, "qr_uri": uri, "qr_code_png_base64": base64.b64encode(qr_png(uri)).decode()}


@route("POST", "/api/auth/login", auth=None, quiet=True)
def login(r):
    u = check_password(r.b("email"), r.b("password"))
    if u.get("password_expired"):
        token = secrets.token_urlsafe(16)
        S["change_tokens"][token] = u["id"]
        return {"status": "password_change_required", "must_change_password": True, "change_token": token}
    if u.get("totp_required") and not u["totp_secret"]:
        return setup_answer(u)
    if u["totp_secret"]:
        code, method = (r.b("code") or "").strip(), r.b("method") or "totp"
        if not code:
            log(f"TOTP-Code für {u['email']}: {totp(u['totp_secret'])}")
            return {"status": "totp_required", "two_factor_required": True, "method": "totp",
                    "methods": ["totp", "email", "recovery"]}
        if method == "email":
            sent = S["email_codes"].get(u["id"])
            need(sent and sent[1] > time.time() and hmac.compare_digest(sent[0], code), 401, "Code ungültig oder abgelaufen.")
            del S["email_codes"][u["id"]]
        elif method == "recovery":
            norm = re.sub(r"[^A-Z0-9]", "", code.upper())
            hit = next((c for c in u["recovery_codes"] if re.sub(r"[^A-Z0-9]", "", c) == norm), None)
            need(hit, 401, "Wiederherstellungscode ungültig.")
            u["recovery_codes"].remove(hit)
        else:
            need(totp_ok(u["totp_secret"], code), 401, "Code ungültig.")
    return issue_tokens(u)


@route("POST", "/api/auth/login/email-code", auth=None, quiet=True)
def login_email_code(r):
    u = check_password(r.b("email"), r.b("password"))
    code = f"{random.randint(0, 999999):06d}"
    S["email_codes"][u["id"]] = (code, time.time() + 600)
    log(f"E-Mail-Code für {u['email']}: {code}")
    send_template("login_code", u, code=code)
    return {"sent": True, "email": u["email"]}


@route("POST", "/api/auth/totp-setup", auth=None, quiet=True)
def totp_setup(r):
    entry = S["setup_tokens"].get(r.b("setup_token") or "")
    need(entry, 401, "Einrichtung abgelaufen. Bitte neu anmelden.")
    u = check_password(r.b("email"), r.b("password"))
    need(u["id"] == entry[0], 401, "Einrichtung gehört zu einem anderen Konto.")
    need(totp_ok(entry[1], (r.b("code") or "").strip()), 401, "Code ungültig.")
    del S["setup_tokens"][r.b("setup_token")]
    u["totp_secret"] = entry[1]
    return issue_tokens(u)


@route("POST", "/api/auth/password-expired", auth=None)
def password_expired(r):
    uid = S["change_tokens"].get(r.b("change_token") or "")
    need(uid, 401, "Der Link zum Ändern ist abgelaufen. Bitte neu anmelden.")
    check_rules(r.b("new_password"))
    u = S["users"][uid]
    need(r.b("new_password") != u["password"], 400, "Das neue Passwort muss sich vom alten unterscheiden.")
    u.update(password=r.b("new_password"), password_expired=False, password_change_deadline=None)
    del S["change_tokens"][r.b("change_token")]
    return {"ok": True}


@route("POST", "/api/auth/password-reset/request", auth=None, quiet=True)
def password_reset_request(r):
    u = next((x for x in S["users"].values() if x["email"].lower() == (r.b("email") or "").strip().lower()), None)
    if u:
        token = secrets.token_urlsafe(16)
        S["reset_links"][token] = u["id"]
        link = f"http://{r.headers.get('Host', 'localhost')}/reset-password?token={token}"
        log(f"Reset-Link für {u['email']}: {link}")
        send_template("password_reset", u, link=link)
    return {"ok": True}


@route("POST", "/api/auth/refresh", auth=None, quiet=True)
def refresh(r):
    uid = S["refresh"].pop(r.b("refresh_token") or "", None)
    need(uid and uid in S["users"] and S["users"][uid]["is_active"], 401, "Sitzung abgelaufen. Bitte neu anmelden.")
    return issue_tokens(S["users"][uid])


@route("POST", "/api/auth/logout", auth=None, quiet=True)
def logout(r):
    S["refresh"].pop(r.b("refresh_token") or "", None)
    token = (r.headers.get("Authorization") or "")[7:]
    S["access"].pop(token, None)
    return {"ok": True}


@route("POST", "/api/auth/switch/check", auth=None, quiet=True)
def switch_check(r):
    target = get_or_404("users", r.b("user_id"), "Konto nicht gefunden.")
    need(S["refresh"].get(r.b("refresh_token") or "") == target["id"], 401, "Die Anmeldung dieses Kontos ist abgelaufen.")
    if target.get("switch_pin"):
        need(r.b("pin"), 403, "PIN erforderlich.")
        need(hmac.compare_digest(target["switch_pin"], r.b("pin")), 403, "PIN falsch.")
    return {"ok": True}


@route("GET", "/api/auth/me")
def me(r):
    return me_json(r.user)


@route("PUT", "/api/auth/me/preferences")
def preferences(r):
    for k in ("random_skip_watched", "skip_intro_auto", "library_order", "theme"):
        if r.b(k) is not None:
            r.user[k] = r.b(k)
    return me_json(r.user)


@route("PUT", "/api/auth/me/switch-pin")
def switch_pin(r):
    pin = r.b("pin")
    need(pin is None or re.fullmatch(r"\d{4}", pin), 400, "Die PIN besteht aus genau 4 Ziffern.")
    r.user["switch_pin"] = pin
    return me_json(r.user)


@route("POST", "/api/auth/password")
def change_password(r):
    u = r.user
    need(hmac.compare_digest(u["password"], r.b("current_password") or ""), 400, "Das aktuelle Passwort stimmt nicht.")
    if u["totp_secret"]:
        need(totp_ok(u["totp_secret"], (r.b("code") or "").strip()), 400, "Code ungültig.")
    check_rules(r.b("new_password"))
    u["password"] = r.b("new_password")
    for t in [t for t, uid in S["refresh"].items() if uid == u["id"]]:
        del S["refresh"][t]
    return {"ok": True}


@route("GET", "/api/auth/recovery-codes")
def recovery_status(r):
    return {"remaining": len(r.user["recovery_codes"]), "created": r.user["recovery_created"]}


@route("POST", "/api/auth/recovery-codes")
def recovery_create(r):
    u = r.user
    if u["totp_secret"]:
        need(totp_ok(u["totp_secret"], (r.b("code") or "").strip()), 400, "Code ungültig.")
    abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    u["recovery_codes"] = ["-".join("".join(secrets.choice(abc) for _ in range(4)) for _ in range(3)) for _ in range(10)]
    u["recovery_created"] = int(time.time())
    return {"codes": u["recovery_codes"]}


# ------------------------------------------------------------------ events
@route("GET", "/api/events")
def events(r):
    return "SSE"    # the handler keeps the connection open (Handler.stream_events)


# ------------------------------------------------------------------ libraries, catalog, details
@route("GET", "/api/libraries")
def libraries(r):
    return [{"id": l["id"], "name": l["name"], "media_type": l["media_type"]} for l in libs_for(r.user)]


@route("GET", "/api/catalog")
def get_catalog(r):
    lib = r.q("library_id")
    return [c for c in catalog(r.user) if not lib or c["library_id"] == lib]


@route("GET", "/api/videos/random")
def random_video(r):
    lib, exclude = r.q("library_id"), set(r.query.get("exclude", []))
    skip_seen = r.flag("unwatched") if r.q("unwatched") is not None else r.user["random_skip_watched"]
    pool = [v for v in S["videos"].values() if visible(r.user, v) and (not lib or v["library_id"] == lib)
            and v["id"] not in exclude and not (skip_seen and watched(r.user, v["id"]))]
    need(pool, 404, "Keine passenden Titel mehr übrig.")
    v = random.choice(pool)
    return {"id": v["id"], "title": v["title"]}


def visible_video(r, vid):
    v = S["videos"].get(vid)
    need(v and visible(r.user, v), 404, "Titel nicht gefunden.")
    return v


def visible_series(r, sid):
    s = S["series"].get(sid)
    need(s and visible(r.user, s), 404, "Serie nicht gefunden.")
    return s


@route("GET", "/api/videos/{id}")
def video(r):
    return video_json(r.user, visible_video(r, r.p["id"]))


@route("GET", "/api/series/{id}")
def series(r):
    return series_json(r.user, visible_series(r, r.p["id"]))


@route("GET", "/api/series/{id}/seasons/{number}")
def season(r):
    s = visible_series(r, r.p["id"])
    seasons = sorted((S["seasons"][i] for i in s["season_ids"]), key=lambda x: x["number"])
    nums = [x["number"] for x in seasons]
    need(r.p["number"].isdigit() and int(r.p["number"]) in nums, 404, "Staffel nicht gefunden.")
    i = nums.index(int(r.p["number"]))
    se = seasons[i]
    return dict(season_brief(r.user, se), series={"id": s["id"], "title": s["title"], "poster_url": pic(s, "poster"),
                                                  "backdrop_url": pic(s, "backdrop")},
                episodes=[episode_brief(r.user, e) for e in episodes_of(s["id"], se["id"])],
                prev_season=nums[i - 1] if i > 0 else None, next_season=nums[i + 1] if i + 1 < len(nums) else None)


@route("GET", "/api/videos/{id}/files")
def video_files(r):
    v = visible_video(r, r.p["id"])
    secs = v.get("duration_seconds") or 0
    return [{"name": f"{v['title']} ({v.get('year') or ''}).mkv", "size_bytes": int(secs * 625000), "container": "mkv",
             "streams": [{"type": "video", "codec": "h264", "width": 1920, "height": 1080},
                         {"type": "audio", "codec": "aac", "language": "Deutsch", "channels": 2}]}]


@route("GET", "/api/similar/{kind}/{id}")
def similar(r):
    src = S["videos"].get(r.p["id"]) or S["series"].get(r.p["id"])
    need(src, 404, "Titel nicht gefunden.")
    g = set(src.get("genres", []))
    return [c for c in catalog(r.user) if c["id"] != src["id"] and g & set(c["genres"])]


@route("GET", "/api/search")
def search(r):
    q = (r.q("q") or "").strip().lower()
    if not q:
        return {"items": [], "episodes": [], "people": []}
    hit = lambda *texts: any(q in (t or "").lower() for t in texts)
    items = [c for c in catalog(r.user) if hit(c["title"], c["original_title"], *c["genres"], *c["studios"])]
    eps = [e for e in S["videos"].values() if e["media_type"] == "episode" and visible(r.user, e) and hit(e["title"])]
    people = sorted({p["name"] for p in S["people"].values() if hit(p["name"])})
    return {"items": items, "people": people,
            "episodes": [dict(episode_brief(r.user, e), series_id=e["series_id"],
                              series_title=S["series"][e["series_id"]]["title"]) for e in eps]}


def has_person(it, name):
    return any((S["people"].get(c.get("tmdb_person_id"), {}).get("name") or c.get("name")) == name for c in it.get("cast", []))


@route("GET", "/api/people")
def people(r):
    kind, name = r.q("type", "person"), r.q("name", "")
    items = [v for v in S["videos"].values() if v["media_type"] == "movie"] + list(S["series"].values())
    match = (lambda i: name in i.get("studios", [])) if kind == "studio" else (lambda i: has_person(i, name))
    return [catalog_item(r.user, i) for i in items if visible(r.user, i) and match(i)]


@route("GET", "/api/persons/resolve")
def person_resolve(r):
    tvdb = r.q("tvdb_person_id")
    p = next((p for p in S["people"].values() if (tvdb and str(p.get("tvdb_person_id")) == tvdb)
              or p["name"].lower() == (r.q("name") or "").lower()), None)
    need(p, 404, "Person nicht gefunden.")
    return {"tmdb_id": p["tmdb_id"]}


@route("GET", "/api/persons/{tmdb_id}")
def person(r):
    need(r.p["tmdb_id"].isdigit(), 404, "Person nicht gefunden.")
    p = get_or_404("people", int(r.p["tmdb_id"]), "Person nicht gefunden.")
    pid, roles, items, eps = p["tmdb_id"], {}, [], []
    for it in [v for v in S["videos"].values() if v["media_type"] == "movie"] + list(S["series"].values()):
        c = next((c for c in it.get("cast", []) if c.get("tmdb_person_id") == pid), None)
        if c and visible(r.user, it):
            items.append(catalog_item(r.user, it))
            roles[it["id"]] = c.get("character") or ""
            if it["id"] in S["series"]:
                eps += [{"id": e["id"], "series_id": it["id"], "series_title": it["title"],
                         "season_number": e["season_number"], "episode_number": e["episode_number"], "title": e["title"],
                         "still_url": pic(e, "still"), "role": c.get("character")} for e in episodes_of(it["id"])]
    age = None
    if p.get("birthday"):
        end = datetime.strptime(p["deathday"], "%Y-%m-%d") if p.get("deathday") else datetime.now()
        b = datetime.strptime(p["birthday"], "%Y-%m-%d")
        age = end.year - b.year - ((end.month, end.day) < (b.month, b.day))
    req = [req_item(r.user, t) for t in S["tmdb"].values() if pid in t.get("cast", []) and not in_library(t)]
    return {"tmdb_id": pid, "name": p["name"], "photo_url": img("person", pid), "department": p.get("department"),
            "birthday": p.get("birthday"), "deathday": p.get("deathday"), "age": age, "biography": p.get("biography"),
            "items": items, "roles": roles, "episodes": eps, "requestable": req}


@route("GET", "/api/images/{kind}/{name}", auth=None)
def image(r):
    return Raw(placeholder_png(r.p["kind"] + "/" + r.p["name"]), "image/png")


# ------------------------------------------------------------------ playback
@route("GET", "/api/videos/{id}/play")
def play(r):
    v = visible_video(r, r.p["id"])
    media = S["seed"]["media"]
    sid = new_id("ps")
    quals = [{"id": "max", "label": "Original"}, {"id": "720", "label": "720p"}, {"id": "480", "label": "480p"}]
    q = r.q("quality", "max")
    q = q if q in [x["id"] for x in quals] else "max"
    subs = [{"id": "de", "language": "de", "label": "Deutsch", "forced": False, "kind": "text", "codec": "webvtt",
             "url": f"/api/videos/{v['id']}/subtitles/de"},
            {"id": "en", "language": "en", "label": "English", "forced": False, "kind": "text", "codec": "webvtt",
             "url": f"/api/videos/{v['id']}/subtitles/en"}]
    want = r.q("subtitle") or "off"
    sub = next((s["id"] for s in subs if want in (s["id"], "lang:" + s["language"])), None)
    S["plays"][sid] = {"session_id": sid, "video_id": v["id"], "user_id": r.user["id"], "started": time.time()}
    return {"mode": "direct", "stream_url": f"/media/{v['id']}.y4m", "offset": 0.0,
            "duration": float(media["seconds"]), "session_id": sid, "audio_index": 0, "audio_tracks": [],
            "reason": None, "quality": q, "quality_label": next(x["label"] for x in quals if x["id"] == q),
            "quality_auto": r.q("quality") == "auto", "qualities": quals, "bitrate": 2_000_000,
            "subtitle_tracks": subs, "subtitle": sub, "subtitle_burned": False}


@route("GET", "/api/videos/{id}/subtitles/{track}")
def subtitles(r):
    v = visible_video(r, r.p["id"])
    need(r.p["track"] in ("de", "en"), 404, "Untertitel nicht gefunden.")
    return Raw(vtt(v["title"]), "text/vtt; charset=utf-8")


@route("GET", "/media/{name}", auth=None)
def media(r):
    need(r.p["name"].endswith(".y4m") and r.p["name"][:-4] in S["videos"], 404, "Datei nicht gefunden.")
    return Raw(S["media"], "video/x-yuv4mpeg")      # Range requests are answered by Handler.send_raw


@route("DELETE", "/api/videos/sessions/{sid}", quiet=True)
def end_session(r):
    S["plays"].pop(r.p["sid"], None)
    return {"ok": True}


@route("GET", "/api/bandwidth-test", quiet=True)
def bandwidth(r):
    size = min(int(r.q("size", "100000") or 0), 4_000_000)
    return Raw(bytes(size), "application/octet-stream")


@route("POST", "/api/playback/heartbeat", quiet=True)
def heartbeat(r):
    v = get_or_404("videos", r.b("video_id"), "Titel nicht gefunden.")
    pid = r.b("play_id") or "?"
    sess = S["activity"].setdefault(pid, {"started_at": iso()})
    sess.update({k: r.b(k) for k in ("position", "duration", "state", "mode", "quality", "quality_label", "bitrate",
                                     "width", "height", "fullscreen", "subtitle", "session_id", "buffered")},
                play_id=pid, video_id=v["id"], title=v["title"], user_id=r.user["id"], email=r.user["email"],
                user_name=user_name(r.user), last_seen=time.time(), ended=False, client="desktop")
    cmd = S["commands"].get(pid)
    if cmd and r.b("ack") == cmd["id"]:
        del S["commands"][pid]
        cmd = None
    return {"command": cmd, "transcode": None}


@route("POST", "/api/playback/end", quiet=True)
def playback_end(r):
    sess = S["activity"].get(r.b("play_id") or "")
    if sess:
        sess["ended"] = True
    return {"ok": True}


# ------------------------------------------------------------------ progress
@route("GET", "/api/progress/{id}")
def get_progress(r):
    return progress_json(r.p["id"], prog(r.user, r.p["id"]))


@route("PUT", "/api/progress")
def put_progress(r):
    v = visible_video(r, r.b("video_id"))
    return progress_json(v["id"], set_progress(r.user, v["id"], r.b("position_seconds") or 0, r.b("completed")))


@route("PUT", "/api/progress/{id}/watched")
def put_watched(r):
    v = visible_video(r, r.p["id"])
    w = r.b("watched", True)
    return progress_json(v["id"], set_progress(r.user, v["id"], v.get("duration_seconds") or 0 if w else 0, w))


@route("PUT", "/api/progress/series/{id}/watched")
def put_series_watched(r):
    s = visible_series(r, r.p["id"])
    w, season = r.b("watched", True), r.b("season")
    eps = [e for e in episodes_of(s["id"]) if season is None or e["season_number"] == season]
    for e in eps:
        set_progress(r.user, e["id"], e.get("duration_seconds") or 0 if w else 0, w)
    return {"ok": True, "count": len(eps)}


@route("GET", "/api/continue-watching")
def continue_watching(r):
    rows = [(vid, p) for vid, p in S["progress"].get(r.user["id"], {}).items()
            if p["position_seconds"] > 0 and not p["completed"] and not p["hidden"] and vid in S["videos"]]
    rows.sort(key=lambda x: x[1]["updated_at"], reverse=True)
    return [dict(video_json(r.user, S["videos"][vid]), video_id=vid, position_seconds=p["position_seconds"],
                 updated_at=p["updated_at"]) for vid, p in rows if visible(r.user, S["videos"][vid])]


@route("DELETE", "/api/continue-watching/{id}")
def continue_hide(r):
    p = prog(r.user, r.p["id"])
    need(p, 404, "Nicht in „Weiterschauen“.")
    p["hidden"] = True
    return {"ok": True}


# ------------------------------------------------------------------ favourites
def favorite_json(u, f):
    if f["target_type"] in ("person", "studio"):
        return {"id": f["id"], "name": f["name"], "target_type": f["target_type"]}
    it = S["series"].get(f.get("series_id")) or S["videos"].get(f.get("video_id"))
    c = catalog_item(u, it) if it else {}
    out = dict(c, id=f["id"], video_id=it["id"], target_type=f["target_type"])
    if it and it.get("media_type") == "episode":
        out.update(series_title=S["series"][it["series_id"]]["title"], season_number=it["season_number"],
                   episode_number=it["episode_number"])
    return out


@route("GET", "/api/favorites")
def favorites(r):
    mine = [f for f in S["favorites"] if f["user_id"] == r.user["id"]]
    return {"videos": [favorite_json(r.user, f) for f in mine if f["target_type"] in ("video", "series")
                       and (S["videos"].get(f.get("video_id")) or S["series"].get(f.get("series_id")))],
            "people": [favorite_json(r.user, f) for f in mine if f["target_type"] == "person"],
            "studios": [favorite_json(r.user, f) for f in mine if f["target_type"] == "studio"]}


@route("POST", "/api/favorites")
def add_favorite(r):
    t = r.b("target_type")
    need(t in ("video", "series", "person", "studio"), 422, [{"loc": ["body", "target_type"], "msg": "unbekannter Typ"}])
    if t == "video":
        visible_video(r, r.b("video_id"))
    elif t == "series":
        visible_series(r, r.b("series_id"))
    else:
        need((r.b("name") or "").strip(), 422, [{"loc": ["body", "name"], "msg": "darf nicht leer sein"}])
    key = {k: r.b(k) for k in ("video_id", "series_id", "name") if r.b(k)}
    old = next((f for f in S["favorites"] if f["user_id"] == r.user["id"] and f["target_type"] == t
                and all(f.get(k) == v for k, v in key.items())), None)
    f = old or dict(key, id=new_id("f"), user_id=r.user["id"], target_type=t, created_at=iso())
    if not old:
        S["favorites"].append(f)
    return favorite_json(r.user, f)


def drop_favorites(r, pred):
    before = len(S["favorites"])
    S["favorites"][:] = [f for f in S["favorites"] if not (f["user_id"] == r.user["id"] and pred(f))]
    need(len(S["favorites"]) < before, 404, "Kein Favorit.")
    return {"ok": True}


@route("DELETE", "/api/favorites/video/{id}")
def del_fav_video(r):
    return drop_favorites(r, lambda f: f.get("video_id") == r.p["id"])


@route("DELETE", "/api/favorites/series/{id}")
def del_fav_series(r):
    return drop_favorites(r, lambda f: f.get("series_id") == r.p["id"])


@route("DELETE", "/api/favorites/{id}")
def del_fav(r):
    return drop_favorites(r, lambda f: f["id"] == r.p["id"])


# ------------------------------------------------------------------ user lists
def my_list(r):
    l = next((l for l in S["lists"] if l["id"] == r.p["id"] and l["user_id"] == r.user["id"]), None)
    need(l, 404, "Liste nicht gefunden.")
    return l


def list_json(u, l, items=False):
    out = {"id": l["id"], "name": l["name"], "item_count": len(l["items"])}
    if items:
        out["items"] = []
        for i in l["items"]:
            it = S["videos"].get(i) or S["series"].get(i)
            if it:
                c = catalog_item(u, it)
                out["items"].append({k: c[k] for k in ("id", "title", "poster_url", "media_type", "year")})
    return out


@route("GET", "/api/lists")
def lists(r):
    return [list_json(r.user, l) for l in S["lists"] if l["user_id"] == r.user["id"]]


@route("POST", "/api/lists")
def add_list(r):
    name = (r.b("name") or "").strip()
    need(name, 422, [{"loc": ["body", "name"], "msg": "darf nicht leer sein"}])
    need(not any(l["user_id"] == r.user["id"] and l["name"] == name for l in S["lists"]), 409, "Diese Liste gibt es schon.")
    l = {"id": new_id("l"), "user_id": r.user["id"], "name": name, "items": []}
    S["lists"].append(l)
    return list_json(r.user, l)


@route("GET", "/api/lists/{id}")
def get_list(r):
    return list_json(r.user, my_list(r), items=True)


@route("PATCH", "/api/lists/{id}")
def rename_list(r):
    l = my_list(r)
    need((r.b("name") or "").strip(), 422, [{"loc": ["body", "name"], "msg": "darf nicht leer sein"}])
    l["name"] = r.b("name").strip()
    return list_json(r.user, l)


@route("DELETE", "/api/lists/{id}")
def del_list(r):
    S["lists"].remove(my_list(r))
    return {"ok": True}


@route("POST", "/api/lists/{id}/items")
def add_list_item(r):
    l, vid = my_list(r), r.b("video_id")
    need(vid in S["videos"] or vid in S["series"], 404, "Titel nicht gefunden.")
    need(vid not in l["items"], 409, "Schon in der Liste.")
    l["items"].append(vid)
    return list_json(r.user, l)


@route("DELETE", "/api/lists/{id}/items/{vid}")
def del_list_item(r):
    l = my_list(r)
    need(r.p["vid"] in l["items"], 404, "Nicht in der Liste.")
    l["items"].remove(r.p["vid"])
    return list_json(r.user, l)


# ------------------------------------------------------------------ recommendations
@route("GET", "/api/recommendations/rows")
def reco_rows(r):
    u, votes = r.user, S["votes"].get(r.user["id"], {})
    items = catalog(u)
    liked = {}
    for c in items:
        weight = votes.get(c["id"], 0) + (1 if c["is_favorite"] else 0) + (1 if c["watched"] else 0)
        for g in c["genres"]:
            liked[g] = liked.get(g, 0) + weight
    out = {}
    for kind in ("movie", "series"):
        pool = [c for c in items if c["media_type"] == kind and votes.get(c["id"], 0) >= 0]
        top = max((g for g in liked if liked[g] > 0), key=lambda g: liked[g], default=None)
        rows = []
        if top:
            rows.append({"key": f"genre-{top}", "title": f"Weil du {top} magst",
                         "items": [dict(c, reason=f"Weil du {top} magst") for c in pool if top in c["genres"] and not c["watched"]]})
        rows.append({"key": "new", "title": "Neu hinzugefügt", "items": sorted(pool, key=lambda c: c["added_at"], reverse=True)})
        rows.append({"key": "unwatched", "title": "Noch nicht gesehen", "items": [c for c in pool if not c["watched"]]})
        out[kind] = [row for row in rows if row["items"]]
    return out


@route("PUT", "/api/recommendations/vote")
def reco_vote(r):
    vid = r.b("id") or r.b("video_id") or r.b("target_id")
    need(vid in S["videos"] or vid in S["series"], 404, "Titel nicht gefunden.")
    value = next((r.b(k) for k in ("vote", "value", "rating") if r.b(k) is not None), 0)
    need(isinstance(value, int) and -2 <= value <= 2, 422, [{"loc": ["body", "vote"], "msg": "zwischen -2 und 2"}])
    S["votes"].setdefault(r.user["id"], {})[vid] = value
    return {"ok": True, "id": vid, "vote": value}


# ------------------------------------------------------------------ requests ("Anfragen", wishes)
def tmdb_entry(kind, tmdb_id):
    t = S["tmdb"].get((kind, int(tmdb_id))) if str(tmdb_id).isdigit() else None
    need(t, 404, "Titel bei TMDB nicht gefunden.")
    return t


def page(r, items):
    size, n = 20, max(int(r.q("page", "1") or 1), 1)
    return {"items": items[(n - 1) * size:n * size], "page": n, "total_pages": max(1, -(-len(items) // size))}


def discover_items(r, kind=None, key=None):
    u, kind, key = r.user, kind or r.q("type"), key or r.q("key", "popular")
    pool = [t for t in S["tmdb"].values() if not kind or kind == "all" or t["media_type"] == kind]
    if r.q("genre") and r.q("genre") not in ("0", "-1"):
        pool = [t for t in pool if int(r.q("genre")) in t.get("genre_ids", [])]
    if key == "new":
        pool = [t for t in pool if not in_library(t)]
    sort = r.q("sort", "popularity")
    by = {"rating": lambda t: -(t.get("rating") or 0), "year": lambda t: -(t.get("year") or 0),
          "title": lambda t: t["title"]}.get(sort, lambda t: -(t.get("popularity") or 0))
    return [req_item(u, t) for t in sorted(pool, key=by)]


@route("GET", "/api/wishes/home")
def wishes_home(r):
    rows = [("popular", "Beliebt"), ("new", "Noch nicht in der Bibliothek"), ("rating", "Am besten bewertet")]
    out = []
    for key, title in rows:
        r.query["sort"] = ["rating"] if key == "rating" else ["popularity"]
        out.append({"key": key, "title": title, "items": discover_items(r, "all", key)})
    return out


@route("GET", "/api/wishes/discover/{key}")
def wishes_discover_key(r):
    return page(r, discover_items(r, key=r.p["key"]))


@route("GET", "/api/wishes/browse/{type}")
def wishes_browse(r):
    return page(r, discover_items(r, kind=r.p["type"]))


@route("GET", "/api/wishes/search")
def wishes_search(r):
    q = (r.q("q") or "").lower()
    return page(r, [req_item(r.user, t) for t in S["tmdb"].values() if q and q in t["title"].lower()])


@route("GET", "/api/wishes/genres")
def wishes_genres(r):
    kind = r.q("type")
    used = {g for t in S["tmdb"].values() if not kind or t["media_type"] == kind for g in t.get("genre_ids", [])}
    return [{"id": g["id"], "name": g["name"]} for g in S["genres"] if g["id"] in used]


@route("GET", "/api/wishes/detail/{type}/{tmdb_id}")
def wish_detail(r):
    t, u = tmdb_entry(r.p["type"], r.p["tmdb_id"]), r.user
    lib = in_library(t)
    have = set()
    if lib and t["media_type"] == "series":
        have = {S["seasons"][i]["number"] for i in S["series"][lib["id"]]["season_ids"]}
    today = now().strftime("%Y-%m-%d")
    seasons = [{"number": s["number"], "name": s["name"], "episode_count": s.get("episode_count", 0),
                "air_date": s.get("air_date"), "aired": (s.get("air_date") or "9") <= today,
                "poster_url": img("tmdb", f"{t['tmdb_id']}-{s['number']}"), "available": s["number"] in have,
                "request": req_state(u, t, s["number"])} for s in t.get("seasons", [])]
    mine = [wish_json(w) for w in S["wishes"].values() if w["tmdb_id"] == t["tmdb_id"] and w["user_id"] == u["id"]]
    abo = next((w for w in S["wishes"].values() if w["tmdb_id"] == t["tmdb_id"] and w["future_seasons"]), None)
    cast = [{"name": S["people"][p]["name"], "tmdb_person_id": p, "image": img("person", p)} for p in t.get("cast", [])
            if p in S["people"]]
    related = [req_item(u, x) for x in S["tmdb"].values() if x is not t and set(x.get("genre_ids", [])) & set(t.get("genre_ids", []))]
    return dict(req_item(u, t), original_title=t.get("original_title"), backdrop_url=img("tmdb-backdrop", t["tmdb_id"]),
                tagline=t.get("tagline"), certification=t.get("certification"), cast=cast, watch_providers=[],
                related=related, my_requests=mine, runtime=t.get("runtime"), director=t.get("director"),
                in_production=t.get("in_production", False), trailer_url=None, networks=t.get("networks", []),
                episode_runtime=t.get("episode_runtime"), seasons=seasons, future_request_id=abo["id"] if abo else None)


@route("GET", "/api/wishes/quota")
def wishes_quota(r):
    return quota(r.user)


@route("GET", "/api/wishes")
def my_wishes(r):
    return [wish_json(w) for w in sorted(S["wishes"].values(), key=lambda w: w["created_at"], reverse=True)
            if w["user_id"] == r.user["id"]]


@route("GET", "/api/wishes/all")
def all_wishes(r):
    return [wish_json(w) for w in sorted(S["wishes"].values(), key=lambda w: w["created_at"], reverse=True)]


@route("GET", "/api/wishes/users", auth="admin")
def wish_for_users(r):
    return [{"id": u["id"], "email": u["email"], "is_active": u["is_active"]} for u in S["users"].values()]


@route("POST", "/api/wishes")
def add_wish(r):
    u = r.user
    t = tmdb_entry(r.b("media_type"), r.b("tmdb_id"))
    seasons = r.b("seasons")
    lib = in_library(t)
    need(not (lib and not lib["partial"]), 409, "Das gibt es schon in der Bibliothek.")
    need(not any(req_state(u, t, s) for s in (seasons or [None])), 409, "Das ist schon angefragt.")
    owner = u
    if r.b("for_user_id"):
        need(u["is_admin"], 403, "Nur Admins können für andere anfragen.")
        owner = get_or_404("users", r.b("for_user_id"), "Benutzer nicht gefunden.")
    else:
        q = quota(u)[t["media_type"]]
        need(q["limit"] is None or q["used"] < q["limit"], 429,
             f"Limit erreicht: {q['limit']} Anfragen in {S['wish_limits']['days']} Tagen.")
    w = {"id": new_id("w"), "user_id": owner["id"], "media_type": t["media_type"], "tmdb_id": t["tmdb_id"],
         "status": "pending", "seasons": seasons, "future_seasons": bool(r.b("future_seasons")), "note": r.b("note"),
         "admin_note": None, "improvements": None, "auto_created": False, "for_user": owner is not u,
         "created_at": iso()}
    S["wishes"][w["id"]] = w
    tg = S["telegram"]["config"]["new"]
    if tg["enabled"]:
        record_telegram("new", fill(tg["template"], {"title": t["title"], "year": t.get("year", ""),
                                                     "user": user_name(owner), "seasons": seasons or ""}))
    return wish_json(w)


def wish_for(r, admin):
    w = get_or_404("wishes", r.p["id"], "Anfrage nicht gefunden.")
    need(admin or w["user_id"] == r.user["id"], 404, "Anfrage nicht gefunden.")
    return w


def patch_wish(r, admin):
    w = wish_for(r, admin)
    for k in ("future_seasons", "note", "seasons") + (("status", "admin_note") if admin else ()):
        if k in r.body:
            w[k] = r.body[k]
    w["updated_at"] = iso()
    return wish_json(w)


def delete_wish(r, admin):
    w = wish_for(r, admin)
    need(admin or w["status"] == "pending" or w["future_seasons"], 400, "Bearbeitete Anfragen können nicht zurückgezogen werden.")
    if r.flag("keep_future") and w["future_seasons"]:
        w["seasons"] = []
    else:
        del S["wishes"][w["id"]]
    return {"ok": True}


@route("PATCH", "/api/wishes/{id}")
def my_wish_patch(r):
    return patch_wish(r, False)


@route("DELETE", "/api/wishes/{id}")
def my_wish_delete(r):
    return delete_wish(r, False)


@route("GET", "/api/wishes/improve/open")
def improve_open(r):
    vid, sid = r.q("video_id"), r.q("series_id")
    return sorted({c for w in S["wishes"].values() if w["improvements"] and w["status"] == "pending"
                   and ((vid and w.get("video_id") == vid) or (sid and w.get("series_id") == sid)) for c in w["improvements"]})


@route("POST", "/api/wishes/improve")
def improve(r):
    vid, sid = r.b("video_id"), r.b("series_id")
    it = S["videos"].get(vid) or S["series"].get(sid)
    need(it, 404, "Titel nicht gefunden.")
    codes = r.b("improvements") or []
    need(codes, 422, [{"loc": ["body", "improvements"], "msg": "mindestens ein Punkt"}])
    need("sonstiges" not in codes or (r.b("note") or "").strip(), 422, [{"loc": ["body", "note"], "msg": "bitte beschreiben"}])
    kind = "series" if sid and not vid else "movie"
    w = {"id": new_id("w"), "user_id": r.user["id"], "media_type": kind, "tmdb_id": it.get("tmdb_id") or 0,
         "title": it["title"], "status": "pending", "seasons": None, "future_seasons": False,
         "note": (r.b("note") or "").strip() or None, "admin_note": None, "improvements": codes, "auto_created": False,
         "for_user": False, "video_id": vid, "series_id": sid, "created_at": iso()}
    S["wishes"][w["id"]] = w
    return wish_json(w)


# ------------------------------------------------------------------ suggestions
def suggestion(r, own=False):
    g = get_or_404("suggestions", r.p["id"], "Vorschlag nicht gefunden.")
    need(not own or g["user_id"] == r.user["id"], 403, "Nur eigene Vorschläge können geändert werden.")
    return g


def suggestion_fields(r):
    area, title = r.b("area"), (r.b("title") or "").strip()
    text = (r.b("description") or r.b("text") or "").strip()
    need(area in [a["id"] for a in S["seed"]["suggestion_areas"]], 422, [{"loc": ["body", "area"], "msg": "unbekannter Bereich"}])
    need(title and text, 422, [{"loc": ["body", "title" if not title else "description"], "msg": "darf nicht leer sein"}])
    return {"area": area, "title": title, "description": text}


@route("GET", "/api/suggestions/meta")
def suggestions_meta(r):
    return {"areas": S["seed"]["suggestion_areas"], "statuses": S["seed"]["suggestion_statuses"],
            "display_name": r.user.get("display_name")}


@route("GET", "/api/suggestions")
def suggestions(r):
    return [suggestion_json(r.user, g) for g in sorted(S["suggestions"].values(), key=lambda g: (-len(g["votes"]), g["created_at"]))]


@route("POST", "/api/suggestions")
def add_suggestion(r):
    g = dict(suggestion_fields(r), id=new_id("g"), user_id=r.user["id"], status="open", votes=[], admin_reply=None,
             image=None, created_at=iso())
    S["suggestions"][g["id"]] = g
    return suggestion_json(r.user, g)


@route("PUT", "/api/suggestions/display-name")
def suggestion_display_name(r):
    name = (r.b("display_name") or "").strip() or None
    r.user["display_name"] = name
    return {"display_name": name}


@route("PATCH", "/api/suggestions/{id}")
def edit_suggestion(r):
    g = suggestion(r, own=True)
    need(g["status"] == "open", 400, "Bearbeitete Vorschläge können nicht mehr geändert werden.")
    g.update(suggestion_fields(r))
    return suggestion_json(r.user, g)


@route("DELETE", "/api/suggestions/{id}")
def withdraw_suggestion(r):
    del S["suggestions"][suggestion(r, own=True)["id"]]
    return {"ok": True}


@route("POST", "/api/suggestions/{id}/vote")
def vote_suggestion(r):
    g = suggestion(r)
    need(g["user_id"] != r.user["id"], 400, "Für eigene Vorschläge kann man nicht stimmen.")
    if r.user["id"] not in g["votes"]:
        g["votes"].append(r.user["id"])
    return suggestion_json(r.user, g)


@route("DELETE", "/api/suggestions/{id}/vote")
def unvote_suggestion(r):
    g = suggestion(r)
    if r.user["id"] in g["votes"]:
        g["votes"].remove(r.user["id"])
    return suggestion_json(r.user, g)


@route("POST", "/api/suggestions/{id}/image")
def suggestion_image(r):
    g = suggestion(r, own=True)
    g["image"] = upload(r)
    return suggestion_json(r.user, g)


@route("DELETE", "/api/suggestions/{id}/image")
def suggestion_image_delete(r):
    suggestion(r, own=True)["image"] = None
    return {"ok": True}


@route("GET", "/api/suggestions/{id}/image", auth=None)
def suggestion_image_get(r):
    g = get_or_404("suggestions", r.p["id"], "Vorschlag nicht gefunden.")
    need(g["image"], 404, "Kein Bild.")
    return Raw(g["image"][1], g["image"][0])


def upload(r):
    """First file part of a multipart/form-data body -> (content type, bytes)."""
    m = re.search(r"boundary=\"?([^\";]+)", r.headers.get("Content-Type", ""))
    need(m, 400, "Es wurde keine Datei geschickt.")
    for part in r.raw.split(b"--" + m.group(1).encode())[1:-1]:
        head, _, data = part.partition(b"\r\n\r\n")
        if b"filename=" in head:
            ct = re.search(rb"Content-Type:\s*([^\r\n]+)", head, re.I)
            need(len(data) <= 5_000_000, 413, "Die Datei ist zu groß (höchstens 5 MB).")
            return (ct.group(1).decode() if ct else "application/octet-stream", data[:-2])
    fail(400, "Es wurde keine Datei geschickt.")


# ------------------------------------------------------------------ admin: wishes, limits, telegram, suggestions
@route("GET", "/api/admin/wishes", auth="admin")
def admin_wishes(r):
    st = r.q("status")
    return [wish_json(w) for w in sorted(S["wishes"].values(), key=lambda w: w["created_at"], reverse=True)
            if not st or st == "all" or w["status"] == st]


@route("PATCH", "/api/admin/wishes/{id}", auth="admin")
def admin_wish_patch(r):
    return patch_wish(r, True)


@route("DELETE", "/api/admin/wishes/{id}", auth="admin")
def admin_wish_delete(r):
    return delete_wish(r, True)


@route("POST", "/api/admin/wishes/{id}/decision", auth="admin")
def wish_decision(r):
    w = wish_for(r, True)
    status = {"approve": "approved", "decline": "declined", "available": "available", "done": "available"}.get(r.b("action"))
    need(status, 422, [{"loc": ["body", "action"], "msg": "approve, decline oder available"}])
    w.update(status=status, admin_note=r.b("note"), updated_at=iso())
    j = wish_json(w)
    owner = S["users"].get(w["user_id"])
    if owner:
        send_template("wish_decision", owner, title=j["title"], status=j["status_label"], note=r.b("note") or "")
    tg = S["telegram"]["config"]["available"]
    if status == "available" and tg["enabled"]:
        record_telegram("available", fill(tg["template"], {"title": j["title"], "year": j["year"] or ""}))
    return j


@route("GET", "/api/admin/wishes/limits", auth="admin")
def wish_limits(r):
    return S["wish_limits"]


@route("PUT", "/api/admin/wishes/limits", auth="admin")
def set_wish_limits(r):
    for k in ("movie", "series", "days"):
        v = r.b(k)
        need(isinstance(v, int) and v >= (1 if k == "days" else 0), 422, [{"loc": ["body", k], "msg": "ungültige Zahl"}])
        S["wish_limits"][k] = v
    return S["wish_limits"]


@route("GET", "/api/admin/wishes/users", auth="admin")
def wish_users(r):
    return [{"id": u["id"], "email": u["email"], "is_admin": u["is_admin"], "movie_limit": u.get("wish_movie_limit"),
             "series_limit": u.get("wish_series_limit"), "quota": quota(u),
             "total": sum(w["user_id"] == u["id"] for w in S["wishes"].values())} for u in S["users"].values()]


@route("PUT", "/api/admin/wishes/users/{id}/limits", auth="admin")
def set_user_limits(r):
    u = get_or_404("users", r.p["id"], "Benutzer nicht gefunden.")
    u["wish_movie_limit"], u["wish_series_limit"] = r.b("movie"), r.b("series")
    return {"ok": True}


@route("GET", "/api/admin/wishes/telegram", auth="admin")
def telegram(r):
    return S["telegram"]


@route("PUT", "/api/admin/wishes/telegram", auth="admin")
def set_telegram(r):
    for ev in ("new", "available"):
        if isinstance(r.b(ev), dict):
            S["telegram"]["config"][ev] = {"enabled": bool(r.b(ev).get("enabled")), "template": r.b(ev).get("template", "")}
    return S["telegram"]


@route("POST", "/api/admin/wishes/telegram/test", auth="admin")
def telegram_test(r):
    ev = r.b("event")
    need(ev in ("new", "available"), 422, [{"loc": ["body", "event"], "msg": "new oder available"}])
    text = fill(r.b("template") or S["telegram"]["defaults"][ev],
                {"title": "Sternenfahrt", "year": 2021, "user": user_name(r.user), "seasons": "1, 2"})
    record_telegram(ev + " (Test)", text)
    return {"sent": True, "with_poster": False, "text": text}


@route("PATCH", "/api/admin/suggestions/{id}", auth="admin")
def admin_suggestion_patch(r):
    g = suggestion(r)
    need(r.b("status") in [s["id"] for s in S["seed"]["suggestion_statuses"]], 422, [{"loc": ["body", "status"], "msg": "unbekannt"}])
    g.update(status=r.b("status"), admin_reply=(r.b("admin_reply") or "").strip() or None)
    author = S["users"].get(g["user_id"])
    if r.b("notify") and author:
        send_template("suggestion_reply", author, title=g["title"], reply=g["admin_reply"] or "")
    return suggestion_json(r.user, g)


@route("DELETE", "/api/admin/suggestions/{id}", auth="admin")
def admin_suggestion_delete(r):
    del S["suggestions"][suggestion(r)["id"]]
    return {"ok": True}


# ------------------------------------------------------------------ admin: libraries, scan, jobs
def admin_library_json(l):
    return {k: l.get(k) for k in ("id", "name", "path", "media_type", "genres", "include_ids", "exclude_ids")}


def library_fields(r):
    need((r.b("name") or "").strip(), 422, [{"loc": ["body", "name"], "msg": "darf nicht leer sein"}])
    need(r.b("media_type") in ("movie", "series"), 422, [{"loc": ["body", "media_type"], "msg": "movie oder series"}])
    return {"name": r.b("name").strip(), "path": r.b("path"), "media_type": r.b("media_type"), "genres": r.b("genres") or []}


@route("GET", "/api/admin/libraries", auth="admin")
def admin_libraries(r):
    return [admin_library_json(l) for l in S["libraries"].values()]


@route("POST", "/api/admin/libraries", auth="admin")
def add_library(r):
    l = dict(library_fields(r), id=new_id("lib-"), include_ids=[], exclude_ids=[])
    S["libraries"][l["id"]] = l
    return admin_library_json(l)


@route("PATCH", "/api/admin/libraries/{id}", auth="admin")
def edit_library(r):
    l = get_or_404("libraries", r.p["id"], "Bibliothek nicht gefunden.")
    l.update(library_fields(r))
    return admin_library_json(l)


@route("DELETE", "/api/admin/libraries/{id}", auth="admin")
def del_library(r):
    get_or_404("libraries", r.p["id"], "Bibliothek nicht gefunden.")
    need(not any(i["library_id"] == r.p["id"] for i in list(S["videos"].values()) + list(S["series"].values())),
         409, "Die Bibliothek enthält noch Titel.")
    del S["libraries"][r.p["id"]]
    return {"ok": True}


def add_job(lane, what):
    job = {"id": new_id("j"), "lane": lane, "what": what, "state": "done", "queued_at": iso(), "finished_at": iso()}
    S["jobs"].append(job)
    return job


@route("POST", "/api/admin/scan", auth="admin")
def scan(r):
    n = sum(1 for v in S["videos"].values() if v["media_type"] == "movie") + len(S["series"])
    return dict(add_job("scan", f"{len(S['libraries'])} Bibliotheken, {n} Titel geprüft"), queued=True)


@route("GET", "/api/admin/jobs", auth="admin")
def jobs(r):
    lanes = sorted({j["lane"] for j in S["jobs"]} | {"scan", "segments"})
    return {lane: {"running": None, "queue": [j for j in S["jobs"] if j["lane"] == lane and j["state"] == "queued"],
                   "done": [j for j in S["jobs"] if j["lane"] == lane and j["state"] != "queued"][-10:]} for lane in lanes}


@route("POST", "/api/admin/jobs/{lane}/cancel", auth="admin")
def cancel_job(r):
    hit = [j for j in S["jobs"] if j["lane"] == r.p["lane"] and j["state"] == "queued"]
    for j in hit if r.b("clear_queue") else hit[:1]:
        j["state"] = "cancelled"
    return {"ok": True, "cancelled": len(hit if r.b("clear_queue") else hit[:1])}


# ------------------------------------------------------------------ admin: users
@route("GET", "/api/admin/users", auth="admin")
def admin_users(r):
    return [admin_user_json(u) for u in S["users"].values()]


@route("POST", "/api/admin/users", auth="admin")
def add_user(r):
    email = (r.b("email") or "").strip()
    need(re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email), 422, [{"loc": ["body", "email"], "msg": "keine gültige E-Mail-Adresse"}])
    need(len(r.b("password") or "") >= 8, 422, [{"loc": ["body", "password"], "msg": "mindestens 8 Zeichen"}])
    need(not any(u["email"].lower() == email.lower() for u in S["users"].values()), 409, "Diese E-Mail gibt es schon.")
    u = {"id": new_id("u-"), "email": email, "password": r.b("password"), "display_name": r.b("first_name"),
         "is_admin": bool(r.b("is_admin")), "is_active": True, "theme": None, "library_ids": [], "skip_intro_auto": False,
         "random_skip_watched": True, "library_order": None, "totp_secret": None, "recovery_codes": [],
         "recovery_created": None, "created_at": iso()}
    S["users"][u["id"]] = u
    return admin_user_json(u)


@route("PATCH", "/api/admin/users/{id}", auth="admin")
def edit_user(r):
    u = get_or_404("users", r.p["id"], "Benutzer nicht gefunden.")
    need(u is not r.user or r.b("is_admin", True) and r.b("is_active", True), 400, "Das eigene Konto kann man sich nicht wegnehmen.")
    if "password" in r.body:
        need(len(r.b("password") or "") >= 8, 422, [{"loc": ["body", "password"], "msg": "mindestens 8 Zeichen"}])
    for k in ("password", "is_admin", "is_active", "display_name", "theme", "skip_intro_auto", "random_skip_watched",
              "wish_movie_limit", "wish_series_limit"):
        if k in r.body:
            u[k] = r.body[k]
    if r.b("clear_switch_pin"):
        u["switch_pin"] = None
    if not u["is_active"]:
        S["refresh"] = {t: i for t, i in S["refresh"].items() if i != u["id"]}
    return admin_user_json(u)


@route("PUT", "/api/admin/users/{id}/libraries", auth="admin")
def user_libraries(r):
    u = get_or_404("users", r.p["id"], "Benutzer nicht gefunden.")
    ids = r.b("library_ids") or []
    need(all(i in S["libraries"] for i in ids), 422, [{"loc": ["body", "library_ids"], "msg": "unbekannte Bibliothek"}])
    u["library_ids"] = ids
    return admin_user_json(u)


@route("POST", "/api/admin/users/{id}/reset-2fa", auth="admin")
def reset_2fa(r):
    u = get_or_404("users", r.p["id"], "Benutzer nicht gefunden.")
    u.update(totp_secret=None, recovery_codes=[])
    return admin_user_json(u)


@route("DELETE", "/api/admin/users/{id}", auth="admin")
def del_user(r):
    need(r.p["id"] != r.user["id"], 400, "Das eigene Konto kann nicht gelöscht werden.")
    get_or_404("users", r.p["id"], "Benutzer nicht gefunden.")
    del S["users"][r.p["id"]]
    S["refresh"] = {t: i for t, i in S["refresh"].items() if i != r.p["id"]}
    return {"ok": True}


@route("GET", "/api/admin/users/{id}/stats", auth="admin")
def user_stats(r):
    uid = get_or_404("users", r.p["id"], "Benutzer nicht gefunden.")["id"]
    ps = S["progress"].get(uid, {}).values()
    last = max([p["updated_at"] for p in ps] + [a.get("started_at") for a in S["activity"].values() if a["user_id"] == uid] or [None],
               key=lambda x: x or "")
    return {"watched": sum(p["completed"] for p in ps), "in_progress": sum(p["position_seconds"] > 0 and not p["completed"] for p in ps),
            "favorites": sum(f["user_id"] == uid for f in S["favorites"]), "lists": sum(l["user_id"] == uid for l in S["lists"]),
            "votes": len(S["votes"].get(uid, {})), "wishes": sum(w["user_id"] == uid for w in S["wishes"].values()),
            "last_activity": last}


# ------------------------------------------------------------------ admin: activity
@route("GET", "/api/admin/activity", auth="admin", quiet=True)
def activity(r):
    live = [a for a in S["activity"].values() if not a["ended"] and time.time() - a["last_seen"] < 60]
    recent = sorted((a for a in S["activity"].values() if a not in live), key=lambda a: -a["last_seen"])[:20]
    mem = {}
    try:
        for line in open("/proc/meminfo"):
            k, v = line.split(":")
            if k in ("MemTotal", "MemAvailable"):
                mem["total" if k == "MemTotal" else "available"] = int(v.split()[0]) * 1024
    except OSError:
        pass
    load = list(os.getloadavg()) if hasattr(os, "getloadavg") else []
    return {"server": {"load": load, "cpus": os.cpu_count() or 1, "memory": mem, "gpu": None, "transcodes": 0,
                       "streams": len(live), "bandwidth": sum(a.get("bitrate") or 0 for a in live), "max_transcodes": 2},
            "sessions": live, "orphan_transcodes": [], "recent": recent}


@route("POST", "/api/admin/activity/sessions/{play_id}/command", auth="admin")
def session_command(r):
    need(r.p["play_id"] in S["activity"], 404, "Wiedergabe nicht gefunden.")
    need(r.b("action") in ("stop", "pause", "message"), 422, [{"loc": ["body", "action"], "msg": "stop, pause oder message"}])
    cmd = {"id": new_id("c"), "action": r.b("action"), "message": r.b("message")}
    S["commands"][r.p["play_id"]] = cmd
    return cmd


@route("POST", "/api/admin/activity/transcodes/{sid}/stop", auth="admin")
def stop_transcode(r):
    fail(404, "Keine laufende Transkodierung mit dieser Kennung.")   # the stub only streams directly


# ------------------------------------------------------------------ admin: settings, mail
@route("GET", "/api/admin/settings", auth="admin")
def settings(r):
    s = S["settings"]
    return dict(s, smtp=dict(s["smtp"], password="********" if s["smtp"].get("password") else None))


@route("PUT", "/api/admin/settings", auth="admin")
def set_settings(r):
    s = S["settings"]
    if r.b("movie_metadata_priority") is not None:
        bad = [x for x in r.b("movie_metadata_priority") if x not in ("tmdb", "omdb", "tvdb")]
        need(not bad, 422, [{"loc": ["body", "movie_metadata_priority"], "msg": "unbekannte Quelle: " + ", ".join(bad)}])
        s["movie_metadata_priority"] = r.b("movie_metadata_priority")
    s["scan_interval_minutes"] = r.b("scan_interval_minutes")
    for k, v in (r.b("smtp") or {}).items():
        if k != "password" or v:
            s["smtp"][k] = v
    return settings(r)


@route("GET", "/api/admin/mail/status", auth="admin")
def mail_status(r):
    sm = S["settings"]["smtp"]
    return {"configured": bool(sm.get("host")), "host": sm.get("host") or "", "port": sm.get("port") or 0,
            "sender": sm.get("sender") or ""}


@route("POST", "/api/admin/mail/send", auth="admin")
def mail_send(r):
    subject, text = (r.b("subject") or "").strip(), r.b("text") or r.b("body") or ""
    need(subject and text.strip(), 422, [{"loc": ["body", "subject" if not subject else "text"], "msg": "darf nicht leer sein"}])
    ids = r.b("user_ids")
    to = [u for u in S["users"].values() if u["is_active"] and (ids is None or u["id"] in ids)]
    for u in to:
        record_mail(u["email"], subject, text)
    return {"sent": len(to), "failed": []}


def mail_catalog():
    tpls = [dict(t, **dict(t["default"], **S["mail_custom"].get(t["key"], {}))) for t in S["seed"]["mail_templates"]]
    return {"layout": S["mail_layout"], "layout_default": S["seed"]["mail_layout"],
            "has_logo": "mail_logo" in S["branding"], "templates": tpls}


@route("GET", "/api/admin/mail/templates", auth="admin")
def mail_templates(r):
    return mail_catalog()


@route("PUT", "/api/admin/mail/templates", auth="admin")
def set_mail_templates(r):
    known = {t["key"] for t in S["seed"]["mail_templates"]}
    need(set((r.b("templates") or {}).keys()) <= known, 422, [{"loc": ["body", "templates"], "msg": "unbekannte Vorlage"}])
    S["mail_layout"] = dict(S["mail_layout"], **(r.b("layout") or {}))
    for key, t in (r.b("templates") or {}).items():
        need((t.get("subject") or "").strip(), 422, [{"loc": ["body", "templates", key, "subject"], "msg": "darf nicht leer sein"}])
        S["mail_custom"][key] = {k: t.get(k, "") for k in ("subject", "text", "button")}
    return mail_catalog()


def preview(r):
    tpl = next((t for t in S["seed"]["mail_templates"] if t["key"] == r.b("key")), None)
    need(tpl, 404, "Vorlage nicht gefunden.")
    sample = {"name": user_name(r.user), "link": "https://media.example/reset?token=beispiel", "code": "123456",
              "title": "Sternenfahrt", "status": "angenommen", "note": "", "reply": "Danke für den Hinweis!"}
    t = r.b("template") or tpl["default"]
    lay = r.b("layout") or S["mail_layout"]
    body = "\n\n".join(x for x in (lay.get("header"), fill(t.get("text", ""), sample), lay.get("footer")) if x)
    return {"subject": fill(t.get("subject", ""), sample), "text": body}


@route("POST", "/api/admin/mail/templates/preview", auth="admin")
def mail_preview(r):
    return preview(r)


@route("POST", "/api/admin/mail/templates/test", auth="admin")
def mail_test(r):
    p = preview(r)
    record_mail(r.user["email"], p["subject"], p["text"])
    return {"sent": True, "to": r.user["email"]}


# ------------------------------------------------------------------ admin: branding
@route("GET", "/api/branding", auth=None)
def branding_public(r):
    return {slot: (f"/api/branding/{slot}" if slot in S["branding"] else None) for slot in S["seed"]["branding_slots"]}


@route("GET", "/api/admin/branding", auth="admin")
def branding(r):
    return branding_public(r)


@route("GET", "/api/branding/{slot}", auth=None)
def branding_image(r):
    b = S["branding"].get(r.p["slot"])
    need(b, 404, "Kein Bild.")
    return Raw(b[1], b[0])


@route("POST", "/api/admin/branding/{slot}", auth="admin")
def branding_upload(r):
    need(r.p["slot"] in S["seed"]["branding_slots"], 404, "Unbekannter Platz.")
    f = upload(r)
    need(f[0].startswith("image/"), 415, "Nur Bilder (PNG, JPEG, SVG).")
    S["branding"][r.p["slot"]] = f
    return branding_public(r)


@route("DELETE", "/api/admin/branding/{slot}", auth="admin")
def branding_delete(r):
    need(S["branding"].pop(r.p["slot"], None), 404, "Kein Bild.")
    return branding_public(r)


# ------------------------------------------------------------------ admin: metadata (videos, series, seasons)
def admin_video_json(v):
    lib = S["libraries"].get(v["library_id"], {})
    return dict(video_json({"id": "-"}, v), sort_title=v.get("sort_title"), status=v.get("status", "active"),
                metadata_locked=v.get("metadata_locked", False), tmdb_id=v.get("tmdb_id"), library_id=v["library_id"],
                library=lib.get("name"), path=f"{lib.get('path', '/srv/media')}/{v['title']}/{v['title']}.mkv")


@route("GET", "/api/admin/videos", auth="admin")
def admin_videos(r):
    q, st, kind = (r.q("q") or "").lower(), r.q("status"), r.q("media_type")
    return [admin_video_json(v) for v in S["videos"].values()
            if q in v["title"].lower() and (not st or v.get("status") == st) and (not kind or v["media_type"] == kind)]


@route("GET", "/api/admin/videos/{id}", auth="admin")
def admin_video(r):
    return admin_video_json(get_or_404("videos", r.p["id"], "Titel nicht gefunden."))


@route("PATCH", "/api/admin/videos/{id}", auth="admin")
def admin_video_patch(r):
    v = get_or_404("videos", r.p["id"], "Titel nicht gefunden.")
    if "title" in r.body:
        need((r.b("title") or "").strip(), 422, [{"loc": ["body", "title"], "msg": "darf nicht leer sein"}])
    need(r.b("status", "active") in ("active", "pending"), 422, [{"loc": ["body", "status"], "msg": "active oder pending"}])
    for k in ("title", "original_title", "sort_title", "description", "year", "metadata_locked", "status"):
        if k in r.body:
            v[k] = r.body[k]
    return admin_video_json(v)


@route("DELETE", "/api/admin/videos/{id}", auth="admin")
def admin_video_delete(r):
    v = get_or_404("videos", r.p["id"], "Titel nicht gefunden.")
    files = admin_video_json(v)["path"]
    del S["videos"][v["id"]]
    if v["media_type"] == "episode":
        S["seasons"][v["season_id"]]["episode_ids"].remove(v["id"])
    log(f"Titel {v['id']} gelöscht" + (f", Datei {files} vom Datenträger entfernt" if r.flag("files") else ""))
    return {"ok": True, "files_deleted": r.flag("files")}


@route("GET", "/api/admin/videos/{id}/delete-preview", auth="admin")
def delete_preview(r):
    path = admin_video_json(get_or_404("videos", r.p["id"], "Titel nicht gefunden."))["path"]
    return {"folder": path.rsplit("/", 1)[0], "files": [path]}


def candidates(kind, q):
    q = (q or "").lower()
    return [{"id": t["tvdb_id"] if kind == "series" else t["tmdb_id"], "title": t["title"], "year": t.get("year"),
             "overview": t.get("overview"), "poster_url": img("tmdb", t["tmdb_id"])}
            for t in S["tmdb"].values() if t["media_type"] == kind and q in t["title"].lower()
            and (kind == "movie" or t.get("tvdb_id"))]


@route("GET", "/api/admin/videos/{id}/candidates", auth="admin")
def video_candidates(r):
    v = get_or_404("videos", r.p["id"], "Titel nicht gefunden.")
    return candidates("movie", r.q("q", "")) + [{"id": v["tmdb_id"], "title": v["title"], "year": v.get("year"),
                                                  "overview": v.get("description"), "poster_url": img("poster", v["id"])}] * bool(v.get("tmdb_id"))


@route("POST", "/api/admin/videos/{id}/identify", auth="admin")
def identify(r):
    v = get_or_404("videos", r.p["id"], "Titel nicht gefunden.")
    tid = r.b("tmdb_id")
    t = S["tmdb"].get(("movie", tid))
    need(t or tid == v.get("tmdb_id"), 404, "Bei TMDB nicht gefunden.")
    v["tmdb_id"] = tid
    if t and not v.get("metadata_locked"):
        v.update(title=t["title"], year=t.get("year"), description=t.get("overview"), genres=genre_names(t.get("genre_ids", [])))
    return admin_video_json(v)


def image_candidates(key, kind):
    return [{"source": src, "url": img("cand", f"{key}-{kind}-{n}"), "thumb": img("cand", f"{key}-{kind}-{n}"),
             "language": lang} for n, (src, lang) in enumerate([("tmdb", "de"), ("tmdb", "en"), ("fanart", None)])]


def select_image(obj, r):
    kind = r.b("image_type")
    need(kind in ("poster", "backdrop", "logo", "still"), 422, [{"loc": ["body", "image_type"], "msg": "unbekannter Bildtyp"}])
    obj[kind + "_url"] = r.b("url")
    return {"ok": True, kind + "_url": r.b("url")}


@route("GET", "/api/admin/videos/{id}/images", auth="admin")
def video_images(r):
    return image_candidates(get_or_404("videos", r.p["id"], "Titel nicht gefunden.")["id"], r.q("type", "poster"))


@route("POST", "/api/admin/videos/{id}/image", auth="admin")
def video_image(r):
    return select_image(get_or_404("videos", r.p["id"], "Titel nicht gefunden."), r)


def series_admin_json(s):
    return {"id": s["id"], "title": s["title"], "year": s.get("year"), "library_id": s["library_id"],
            "poster_url": pic(s, "poster"), "tvdb_id": s.get("tvdb_id"), "locked": s.get("locked", False),
            "episode_count": len(episodes_of(s["id"])), "season_count": len(s["season_ids"])}


@route("GET", "/api/admin/series", auth="admin")
def admin_series_list(r):
    q = (r.q("q") or "").lower()
    return [series_admin_json(s) for s in S["series"].values() if q in s["title"].lower()]


@route("GET", "/api/admin/series/{id}", auth="admin")
def admin_series(r):
    s = get_or_404("series", r.p["id"], "Serie nicht gefunden.")
    return dict(series_admin_json(s), original_name=s.get("original_title"), sort_title=s.get("sort_title"),
                overview=s.get("description"), backdrop_url=pic(s, "backdrop"),
                logo_url=s.get("logo_url"), genres=s.get("genres", []), cast=cast_json(s.get("cast")),
                seasons=[{k: S["seasons"][i].get(k) for k in ("id", "number", "name", "description", "year")}
                         for i in s["season_ids"]])


@route("PUT", "/api/admin/series/{id}/metadata", auth="admin")
def admin_series_save(r):
    s = get_or_404("series", r.p["id"], "Serie nicht gefunden.")
    need((r.b("title") or "").strip(), 422, [{"loc": ["body", "title"], "msg": "darf nicht leer sein"}])
    names = {g["id"]: g["name"] for g in S["genres"]}
    s.update(title=r.b("title").strip(), original_title=r.b("original_name"), sort_title=r.b("sort_title"),
             description=r.b("overview"), year=r.b("year"), locked=bool(r.b("locked")),
             genres=[names[i] for i in r.b("genre_ids") or [] if i in names])
    for k in ("poster_url", "backdrop_url", "logo_url"):
        if r.b(k):
            s[k] = r.b(k)
    return series_admin_json(s)


@route("GET", "/api/admin/series/{id}/tvdb", auth="admin")
def series_tvdb_candidates(r):
    s = get_or_404("series", r.p["id"], "Serie nicht gefunden.")
    return candidates("series", r.q("q") or s["title"])


@route("POST", "/api/admin/series/{id}/tvdb", auth="admin")
def series_tvdb(r):
    s = get_or_404("series", r.p["id"], "Serie nicht gefunden.")
    tvdb = r.b("tvdb_id") or s.get("tvdb_id")
    t = next((t for t in S["tmdb"].values() if t["media_type"] == "series" and t.get("tvdb_id") == tvdb), None)
    need(t, 404, "Bei TheTVDB nicht gefunden.")
    s["tvdb_id"] = tvdb
    if not s.get("locked"):
        s.update(title=t["title"], year=t.get("year"), description=t.get("overview"))
    return series_admin_json(s)


@route("GET", "/api/admin/series/{id}/images", auth="admin")
def series_images(r):
    return image_candidates(get_or_404("series", r.p["id"], "Serie nicht gefunden.")["id"], r.q("type", "poster"))


@route("POST", "/api/admin/series/{id}/image", auth="admin")
def series_image(r):
    return select_image(get_or_404("series", r.p["id"], "Serie nicht gefunden."), r)


@route("PATCH", "/api/admin/seasons/{id}", auth="admin")
def season_patch(r):
    se = get_or_404("seasons", r.p["id"], "Staffel nicht gefunden.")
    for k in ("name", "description", "year"):
        if k in r.body:
            se[k] = r.body[k]
    return {k: se.get(k) for k in ("id", "number", "name", "description", "year")}


# ------------------------------------------------------------------ admin: segments (intro/credits markers)
SEG = ("intro_start", "intro_end", "credits_start", "recap_start", "recap_end", "preview_start", "preview_end")


def seg_episode(e):
    return dict({k: e.get(k) for k in SEG}, id=e["id"], title=e["title"], episode_number=e["episode_number"],
                duration_seconds=e.get("duration_seconds"), source=e.get("segment_source") or ("auto" if e.get("intro_start") is not None else None),
                locked=e.get("segments_locked", False), checked_at=e.get("checked_at"),
                suspicious="Intro länger als 3 Minuten" if e.get("intro_end") and e.get("intro_start") is not None
                and e["intro_end"] - e["intro_start"] > 180 else None)


def series_segments(s):
    return {"series_id": s["id"], "locked": all(e.get("segments_locked") for e in episodes_of(s["id"])),
            "seasons": [{"id": se["id"], "number": se["number"], "name": se.get("name"),
                         "locked": all(e.get("segments_locked") for e in episodes_of(s["id"], se["id"])),
                         "episodes": [seg_episode(e) for e in episodes_of(s["id"], se["id"])]}
                        for se in (S["seasons"][i] for i in s["season_ids"])]}


@route("GET", "/api/admin/segments", auth="admin")
def segments(r):
    out = []
    for s in S["series"].values():
        eps = [seg_episode(e) for e in episodes_of(s["id"])]
        out.append({"id": s["id"], "title": s["title"], "locked": all(e["locked"] for e in eps),
                    "library": S["libraries"].get(s["library_id"], {}).get("name", ""), "episodes": len(eps),
                    "with_intro": sum(e["intro_start"] is not None for e in eps),
                    "with_credits": sum(e["credits_start"] is not None for e in eps),
                    "checked": sum(bool(e["checked_at"]) for e in eps), "suspicious": sum(bool(e["suspicious"]) for e in eps)})
    return out


@route("GET", "/api/admin/segments/{series_id}", auth="admin")
def segments_series(r):
    return series_segments(get_or_404("series", r.p["series_id"], "Serie nicht gefunden."))


def set_segments(e, values):
    for k in SEG:
        if k in values:
            need(values[k] is None or 0 <= values[k] <= (e.get("duration_seconds") or 1e9), 422,
                 [{"loc": ["body", k], "msg": "liegt außerhalb der Folge"}])
            e[k] = values[k]
    e.update(segment_source="manual", segments_locked=values.get("locked", True), checked_at=iso())


@route("PUT", "/api/admin/videos/{id}/segments", auth="admin")
def video_segments(r):
    e = get_or_404("videos", r.p["id"], "Folge nicht gefunden.")
    set_segments(e, r.body)
    return seg_episode(e)


@route("PUT", "/api/admin/series/{id}/segments", auth="admin")
def series_segments_save(r):
    s = get_or_404("series", r.p["id"], "Serie nicht gefunden.")
    rows = r.b("episodes", r.body)
    rows = rows if isinstance(rows, dict) else {x["id"]: x for x in rows}
    for eid, values in rows.items():
        need(eid in S["videos"] and S["videos"][eid].get("series_id") == s["id"], 404, f"Folge {eid} nicht gefunden.")
        set_segments(S["videos"][eid], values)
    return series_segments(s)


def lock(eps, r):
    for e in eps:
        e["segments_locked"] = bool(r.b("locked"))
    return {"ok": True, "locked": bool(r.b("locked")), "count": len(eps)}


@route("PUT", "/api/admin/videos/{id}/segments-lock", auth="admin")
def video_lock(r):
    return lock([get_or_404("videos", r.p["id"], "Folge nicht gefunden.")], r)


@route("PUT", "/api/admin/seasons/{id}/segments-lock", auth="admin")
def season_lock(r):
    se = get_or_404("seasons", r.p["id"], "Staffel nicht gefunden.")
    return lock(episodes_of(se["series_id"], se["id"]), r)


@route("PUT", "/api/admin/series/{id}/segments-lock", auth="admin")
def series_lock(r):
    return lock(episodes_of(get_or_404("series", r.p["id"], "Serie nicht gefunden.")["id"]), r)


@route("POST", "/api/admin/segments/detect", auth="admin")
def detect(r):
    eps = [e for e in S["videos"].values() if e["media_type"] == "episode"
           and (not r.b("series_id") or e["series_id"] == r.b("series_id"))
           and (not r.b("season_id") or e["season_id"] == r.b("season_id"))
           and (not r.b("library_id") or e["library_id"] == r.b("library_id"))
           and not e.get("segments_locked") and (r.b("force", True) or not e.get("checked_at"))]
    for e in eps:
        if e.get("intro_start") is None:
            e.update(intro_start=30.0, intro_end=90.0, segment_source="auto")
        e["checked_at"] = iso()
    return dict(add_job("segments", f"{len(eps)} Folgen geprüft"), queued=len(eps))


# ------------------------------------------------------------------ admin: genres
def genre_json(g):
    used = [i for i in list(S["videos"].values()) + list(S["series"].values()) if g["name"] in i.get("genres", [])]
    return {"id": g["id"], "name": g["name"], "count": len(used)}


def genre(r):
    g = next((g for g in S["genres"] if str(g["id"]) == r.p["id"]), None)
    need(g, 404, "Genre nicht gefunden.")
    return g


def genre_name(r, current=None):
    name = (r.b("name") or "").strip()
    need(name, 422, [{"loc": ["body", "name"], "msg": "darf nicht leer sein"}])
    need(not any(g["name"].lower() == name.lower() and g is not current for g in S["genres"]), 409, "Dieses Genre gibt es schon.")
    return name


@route("GET", "/api/admin/genres", auth="admin")
def genres(r):
    return [genre_json(g) for g in sorted(S["genres"], key=lambda g: g["name"])]


@route("POST", "/api/admin/genres", auth="admin")
def add_genre(r):
    g = {"id": max([g["id"] for g in S["genres"]] + [0]) + 1, "name": genre_name(r)}
    S["genres"].append(g)
    return genre_json(g)


@route("PATCH", "/api/admin/genres/{id}", auth="admin")
def rename_genre(r):
    g = genre(r)
    old, g["name"] = g["name"], genre_name(r, g)
    for i in list(S["videos"].values()) + list(S["series"].values()):
        i["genres"] = [g["name"] if x == old else x for x in i.get("genres", [])]
    return genre_json(g)


@route("DELETE", "/api/admin/genres/{id}", auth="admin")
def del_genre(r):
    g = genre(r)
    S["genres"].remove(g)
    for i in list(S["videos"].values()) + list(S["series"].values()):
        i["genres"] = [x for x in i.get("genres", []) if x != g["name"]]
    return {"ok": True}


# ------------------------------------------------------------------ HTTP
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "BelteviaStub/1.0"

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_QUIET") != "1":
            print(f"[http] {self.command} {self.path} -> {args[1] if len(args) > 1 else ''}", flush=True)

    def do_GET(self): self.dispatch("GET")
    def do_HEAD(self): self.dispatch("GET", head=True)
    def do_POST(self): self.dispatch("POST")
    def do_PUT(self): self.dispatch("PUT")
    def do_PATCH(self): self.dispatch("PATCH")
    def do_DELETE(self): self.dispatch("DELETE")

    def dispatch(self, method, head=False):
        url = urlsplit(self.path)
        path = unquote(url.path)
        raw = self.read_body()
        try:
            hits = [(meth, rx.match(path), fn, auth, quiet) for meth, rx, fn, auth, quiet in ROUTES if rx.match(path)]
            need(hits, 404, "Nicht gefunden.")
            hit = next((h for h in hits if h[0] == method), None)
            need(hit, 405, "Methode nicht erlaubt.")
            _, m, fn, auth, quiet = hit
            try:
                body = json.loads(raw) if raw and b"multipart/" not in self.headers.get("Content-Type", "").encode() else {}
            except ValueError:
                fail(422, [{"loc": ["body"], "msg": "kein gültiges JSON"}])
            with LOCK:
                user = self.authenticate(auth)
                req = Req(user, m.groupdict(), parse_qs(url.query), body if body is not None else {}, self.headers, raw)
                result = fn(req)
            if result == "SSE":
                return self.stream_events()
            if isinstance(result, Raw):
                return self.send_raw(result, head)
            self.send_json(200, result, head)
            if method != "GET" and not quiet:
                changed()
        except HttpError as e:
            self.send_json(e.status, {"detail": e.detail}, head)
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as e:   # a stub bug: say so instead of hanging the client
            import traceback
            traceback.print_exc()
            self.send_json(500, {"detail": f"Stub-Fehler: {e}"}, head)

    def read_body(self):
        if "chunked" not in (self.headers.get("Transfer-Encoding") or "").lower():
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        out = b""
        while True:                       # chunked upload (e.g. multipart without a known length)
            n = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
            if n == 0:
                while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                    pass
                return out
            out += self.rfile.read(n)
            self.rfile.readline()

    def authenticate(self, auth):
        if auth is None:
            return None
        token = (self.headers.get("Authorization") or "")[7:]
        uid, exp = S["access"].get(token, (None, 0))
        need(uid in S["users"] and exp > time.time() and S["users"][uid]["is_active"], 401, "Nicht angemeldet oder Sitzung abgelaufen.")
        need(auth != "admin" or S["users"][uid]["is_admin"], 403, "Nur für Admins.")
        return S["users"][uid]

    def send_json(self, status, obj, head=False):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_raw(Raw(data, "application/json; charset=utf-8", status), head)

    def send_raw(self, res, head=False):
        data, status, extra = res.data, res.status, dict(res.headers)
        rng = self.headers.get("Range")
        if status == 200 and res.ctype.startswith("video/"):
            extra["Accept-Ranges"] = "bytes"
            m = re.fullmatch(r"bytes=(\d*)-(\d*)", (rng or "").strip())
            if m and (m.group(1) or m.group(2)):
                size = len(data)
                start, end = (int(m.group(1)), int(m.group(2) or size - 1)) if m.group(1) else (size - int(m.group(2)), size - 1)
                if start >= size or start > end:
                    self.send_response(416)
                    self.send_header("Content-Range", f"bytes */{size}")
                    self.send_header("Content-Length", "0")
                    self.end_headers()
                    return
                end = min(end, size - 1)
                status, data = 206, data[max(start, 0):end + 1]
                extra["Content-Range"] = f"bytes {max(start, 0)}-{end}/{size}"
        self.send_response(status)
        self.send_header("Content-Type", res.ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in extra.items():
            self.send_header(k, v)
        self.end_headers()
        if not head:
            self.wfile.write(data)

    def stream_events(self):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True
        seen = VERSION[0]
        try:
            self.wfile.write(b": verbunden\n\n")
            self.wfile.flush()
            while True:
                with CHANGED:
                    CHANGED.wait_for(lambda: VERSION[0] != seen, timeout=PING_SECONDS)
                    now_v = VERSION[0]
                self.wfile.write(b"event: change\n\n" if now_v != seen else b": ping\n\n")
                self.wfile.flush()
                seen = now_v
        except (BrokenPipeError, ConnectionResetError, OSError):
            pass


PING_SECONDS = 15


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the real Beltevia media server.")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--seed", default=os.path.join(HERE, "seed.json"))
    ap.add_argument("--access-ttl", type=int, help="lifetime of access tokens in seconds (default from the seed)")
    a = ap.parse_args()
    load(a.seed)
    if a.access_ttl:
        S["seed"]["server"]["access_token_ttl"] = a.access_ttl
    srv = ThreadingHTTPServer((a.host, a.port), Handler)
    srv.daemon_threads = True
    log(f"Beltevia-Stub läuft auf http://{a.host}:{a.port}")
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
