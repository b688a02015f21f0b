// Stand-in for the app's backend (REST + Socket.IO), in-memory, for local runs and tests.
// REST under /api/v1, uploaded files under /uploads (public, Range), Socket.IO at /socket.io/ on the same port.
'use strict';
const fs = require('fs');
const path = require('path');
const http = require('http');
const crypto = require('crypto');
const express = require('express');
const S = require('./store');
const chat = require('./chat');
const { db, fail, now, nextSeq, newId, str, int, page, last10 } = S;

const PORT = Number(process.env.PORT || 8787);
const UPLOAD_DIR = path.resolve(process.env.UPLOAD_DIR || path.join(__dirname, 'uploads'));
fs.mkdirSync(UPLOAD_DIR, { recursive: true });

const app = express();
const api = express.Router();
app.disable('x-powered-by');
app.use(express.json({ limit: '10mb' }));

function auth(req, res, next) {
  const m = /^Bearer\s+(\S+)/i.exec(req.get('authorization') || '');
  const a = m && S.authToken(m[1]);
  if (!a) return res.status(401).json({ error: 'unauthorized', message: 'Authentication required' });
  req.user = a.user;
  req.session = a.session;
  next();
}
// Handlers return the JSON body, or undefined for 204. open = no auth (a stale Bearer header is ignored).
function route(method, p, fn, open = false, ...extra) {
  api[method](p, ...(open ? [] : [auth]), ...extra, (req, res) => {
    const out = fn(req, req.body && typeof req.body === 'object' ? req.body : {}, req.user);
    if (out === undefined) res.status(204).end();
    else res.json(out);
  });
}
const OPEN = true;

// ---- auth ----
function checkNewPassword(pw) {
  if (typeof pw !== 'string' || pw.length < 8) fail(400, 'Password must be at least 8 characters');
}
const USERNAME = /^[A-Za-z0-9_.]{3,32}$/;
function checkUsername(name, selfId) {
  if (!USERNAME.test(name)) fail(400, 'Username must be 3-32 letters, digits, dots or underscores');
  for (const u of db.users.values()) if (u.id !== selfId && u.username.toLowerCase() === name.toLowerCase()) fail(409, 'This username is taken');
}
const authResponse = (u) => ({ user: S.userDto(u, u.id), ...S.issueTokens(u.id) });
function revokeAll(userId, keep) {
  const gone = [...db.sessions.values()].filter((s) => s.userId === userId && !s.revoked && s !== keep);
  gone.forEach(S.revokeSession);
  chat.dropSessions(gone.map((s) => s.id));
}

route('post', '/auth/refresh', (req, b) => {
  const s = db.sessions.get(db.refresh.get(str(b.refreshToken)));
  if (!s || s.revoked) fail(401, 'Session expired, please sign in again');
  return S.issueTokens(s.userId, s);
}, OPEN);
route('post', '/auth/register', (req, b) => {
  const email = str(b.email).toLowerCase();
  const username = str(b.username).replace(/^@/, '');
  const displayName = str(b.displayName);
  const phone = str(b.phone);
  if (!/^[^\s@]+@[^\s@]+$/.test(email)) fail(400, 'Enter a valid e-mail address');
  if (!displayName) fail(400, 'Display name is required');
  checkNewPassword(b.password);
  checkUsername(username);
  for (const u of db.users.values()) {
    if (u.email === email) fail(409, 'This e-mail is already registered');
    if (phone && u.phone && last10(u.phone) === last10(phone)) fail(409, 'This phone number is already registered');
  }
  const t = now();
  const u = {
    id: newId(), email, username, displayName, phone: phone || null, publicKey: null, avatarUrl: null, messagePrivacy: 'EVERYONE',
    deletionRequestedAt: null, password: S.hashPassword(b.password), termsVersion: str(b.termsVersion), createdAt: t, lastSeenAt: t,
  };
  db.users.set(u.id, u);
  return authResponse(u);
}, OPEN);
route('post', '/auth/login', (req, b) => {
  const u = S.findUserByIdentifier(b.email);
  if (!u || !S.checkPassword(b.password, u.password)) fail(400, 'Wrong e-mail or password');
  return authResponse(u);
}, OPEN);
route('post', '/auth/logout', (req) => {
  S.revokeSession(req.session);
  chat.dropSessions([req.session.id]);
});
route('patch', '/auth/password', (req, b, me) => {
  if (!S.checkPassword(b.currentPassword, me.password)) fail(400, 'Current password is incorrect');
  checkNewPassword(b.newPassword);
  me.password = S.hashPassword(b.newPassword);
  revokeAll(me.id, req.session);
});
route('post', '/auth/password-reset/request', (req, b) => {
  const identifier = str(b.identifier) || fail(400, 'Enter your e-mail, username or phone');
  const u = S.findUserByIdentifier(identifier);
  if (u) console.log(`password-reset-token ${identifier.replace(/\s+/g, '')} ${S.createResetToken(u)}`);
}, OPEN);
route('post', '/auth/password-reset/confirm', (req, b) => {
  const r = db.resets.get(str(b.token));
  if (!r || r.exp < Date.now()) fail(400, 'This reset link is invalid or has expired');
  checkNewPassword(b.newPassword);
  const u = S.findUser(r.userId);
  db.resets.delete(str(b.token));
  u.password = S.hashPassword(b.newPassword);
  revokeAll(u.id);
  return authResponse(u);
}, OPEN);

// ---- users ----
route('get', '/users/search', (req, b, me) => {
  const q = str(req.query.q).toLowerCase().replace(/^@/, '');
  const hp = req.query.hasPublicProfile;
  if (!q) return { users: [] };
  const digits = /^[+\d\s()-]{7,}$/.test(q) ? last10(q) : null;
  const users = [...db.users.values()].filter((u) => u.id !== me.id && !S.isBlocked(me.id, u.id) && (
    u.username.toLowerCase().includes(q) || u.displayName.toLowerCase().includes(q) || u.email === q || (digits && u.phone && last10(u.phone) === digits)
  ) && (hp == null || String(!!S.profileOfUser(u.id)) === String(hp)));
  return { users: users.slice(0, 30).map((u) => S.userDto(u, me.id)) };
});
route('get', '/users/public-keys', (req) => {
  const ids = [...new Set(str(req.query.ids).split(',').map((s) => s.trim()).filter(Boolean))];
  return { publicKeys: ids.map((userId) => ({ userId, publicKey: db.users.get(userId)?.publicKey || null })) };
});
function rememberContacts(uid, phones) {
  const set = db.contacts.get(uid) || new Set();
  for (const p of Array.isArray(phones) ? phones : []) if (last10(p)) set.add(last10(p));
  db.contacts.set(uid, set);
  return set;
}
route('post', '/users/by-phones', (req, b, me) => {
  const wanted = new Set((Array.isArray(b.phones) ? b.phones : []).map(last10).filter(Boolean));
  rememberContacts(me.id, [...wanted]);
  const matches = [...db.users.values()].filter((u) => u.id !== me.id && u.phone && wanted.has(last10(u.phone)))
    .map((u) => ({ id: u.id, normalizedPhone: last10(u.phone), username: u.username, displayName: u.displayName, avatarUrl: u.avatarUrl || undefined }));
  return { matches };
});
route('get', '/users/blocked', (req, b, me) => {
  const { items, nextCursor } = page(db.blocks.filter((x) => x.blockerId === me.id), req.query.before, req.query.limit);
  return { blocks: items.map((x) => { const u = db.users.get(x.blockedId); return { userId: u.id, username: u.username, displayName: u.displayName, createdAt: x.createdAt }; }), nextCursor };
});
route('patch', '/users/me', (req, b, me) => {
  if (b.displayName != null) me.displayName = str(b.displayName) || fail(400, 'Display name is required');
  if (b.username != null) { const name = str(b.username).replace(/^@/, ''); checkUsername(name, me.id); me.username = name; }
  if (b.avatarUrl != null) me.avatarUrl = str(b.avatarUrl) || null;
  if (b.messagePrivacy != null) {
    if (!['EVERYONE', 'REQUESTS'].includes(b.messagePrivacy)) fail(400, 'messagePrivacy must be EVERYONE or REQUESTS');
    me.messagePrivacy = b.messagePrivacy;
  }
  if (b.publicKey != null) {
    const key = str(b.publicKey) || fail(400, 'publicKey is empty');
    if (me.publicKey && me.publicKey !== key && !b.forcePublicKeyRestore && !b.forceUpdate) fail(409, 'A different public key is already registered');
    me.publicKey = key;
  }
  return { user: S.userDto(me, me.id) };
});
route('post', '/users/me/deletion-request', (req, b, me) => {
  me.deletionRequestedAt = me.deletionRequestedAt || now();
  return { user: S.userDto(me, me.id) };
});
route('delete', '/users/me/deletion-request', (req, b, me) => {
  me.deletionRequestedAt = null;
  return { user: S.userDto(me, me.id) };
});
route('get', '/users/:id/presence', (req) => chat.presence(req.params.id));
route('post', '/users/:id/block', (req, b, me) => {
  const u = S.findUser(req.params.id);
  if (u.id === me.id) fail(400, "You can't block yourself");
  if (!db.blocks.some((x) => x.blockerId === me.id && x.blockedId === u.id)) {
    db.blocks.push({ seq: nextSeq(), blockerId: me.id, blockedId: u.id, reason: str(b.reason) || null, createdAt: now() });
  }
});
route('delete', '/users/:id/block', (req, b, me) => {
  db.blocks = db.blocks.filter((x) => !(x.blockerId === me.id && x.blockedId === req.params.id));
});

// ---- conversations ----
const roleOf = (conv, uid) => conv.participants.get(uid).role;
function groupConv(cid, me, managers) {
  const conv = chat.memberConv(cid, me.id);
  if (!conv.isGroup) fail(400, 'This is not a group');
  if (managers && !managers.includes(roleOf(conv, me.id))) fail(403, managers.length === 1 ? 'Only the group owner can do this' : 'Only the owner or an admin can do this');
  return conv;
}
const envelope = (conv, me) => ({ conversation: S.convDto(conv, me.id) });

route('get', '/conversations', (req, b, me) => {
  const active = (c) => c.lastMessage?.createdAt || c.createdAt;
  const conversations = [...db.conversations.values()].filter((c) => c.participants.has(me.id) && !c.participants.get(me.id).hidden)
    .map((c) => S.convDto(c, me.id)).sort((x, y) => (active(y) > active(x) ? 1 : active(y) < active(x) ? -1 : 0));
  return { conversations };
});
route('post', '/conversations', (req, b, me) => {
  const peerId = str(b.participantUserId) || fail(400, 'participantUserId is required');
  if (peerId === me.id) fail(400, "You can't start a chat with yourself");
  const peer = S.findUser(peerId);
  rememberContacts(me.id, b.contactPhones);
  let conv = chat.directBetween(me.id, peerId);
  if (conv) {
    conv.participants.get(me.id).hidden = false;
    return envelope(conv, me);
  }
  if (S.isBlocked(me.id, peerId)) fail(403, "You can't message this user");
  if (peer.messagePrivacy === 'REQUESTS' && !chat.related(me.id, peerId)) fail(428, `${peer.displayName} accepts new chats only through a message request`);
  conv = chat.newConversation(false, me.id, [peerId]);
  chat.toUser(peerId, 'conversation:created', S.convDto(conv, peerId));
  return envelope(conv, me);
});
route('post', '/conversations/group', (req, b, me) => {
  const name = str(b.name) || fail(400, 'Group name is required');
  const ids = [...new Set((Array.isArray(b.participantUserIds) ? b.participantUserIds : []).filter((id) => id !== me.id))];
  ids.forEach(S.findUser);
  const conv = chat.newConversation(true, me.id, ids, name);
  for (const uid of ids) chat.toUser(uid, 'conversation:created', S.convDto(conv, uid));
  return envelope(conv, me);
});
const byCode = (code) => chat.byInviteCode(code) || fail(404, 'This invite link is invalid or has been reset');
route('get', '/conversations/join/:code/preview', (req, b, me) => {
  const conv = byCode(req.params.code);
  return { preview: { name: conv.name || undefined, description: conv.description || undefined, avatarUrl: conv.avatarUrl || undefined, participantCount: conv.participants.size, alreadyMember: conv.participants.has(me.id) } };
});
route('post', '/conversations/join/:code', (req, b, me) => {
  const conv = byCode(req.params.code);
  if (conv.participants.has(me.id)) conv.participants.get(me.id).hidden = false;
  else chat.addMembers(conv, me, [me.id]);
  return envelope(conv, me);
});
route('patch', '/conversations/:cid', (req, b, me) => {
  const conv = groupConv(req.params.cid, me, ['owner', 'admin']);
  if (b.name != null) conv.name = str(b.name) || fail(400, 'Group name is required');
  if (b.description != null) conv.description = str(b.description) || null;
  if (b.avatarUrl != null) conv.avatarUrl = str(b.avatarUrl) || null;
  chat.toConv(conv, 'conversation:info_updated', { conversationId: conv.id, name: conv.name || null, description: conv.description || null, avatarUrl: conv.avatarUrl || null });
  return envelope(conv, me);
});
route('delete', '/conversations/:cid', (req, b, me) => {
  const conv = chat.memberConv(req.params.cid, me.id);
  if (b.forEveryone === true) {
    if (conv.isGroup && roleOf(conv, me.id) !== 'owner') fail(403, 'Only the group owner can delete the group for everyone');
    chat.deleteConversation(conv);
  } else {
    Object.assign(conv.participants.get(me.id), { hidden: true, clearedSeq: db.seq });
    chat.toUser(me.id, 'conversation:deleted', { conversationId: conv.id });
  }
});
route('get', '/conversations/:cid/messages', (req, b, me) => {
  const conv = chat.memberConv(req.params.cid, me.id);
  const p = conv.participants.get(me.id);
  const { items, nextCursor } = page(conv.msgs.filter((m) => S.visibleTo(m, p, me.id)), req.query.before, req.query.limit, 50);
  return { messages: items.map(S.messageDto), nextCursor };
});
function messageIn(req, me) {
  const { conv, m } = chat.memberMessage(req.params.mid, me.id);
  if (conv.id !== req.params.cid) fail(404, 'Message not found');
  return { conv, m };
}
route('put', '/conversations/:cid/messages/:mid/reaction', (req, b, me) => {
  const { conv, m } = messageIn(req, me);
  m.reactions.set(me.id, str(b.emoji) || fail(400, 'emoji is required'));
  return chat.reactionsUpdated(conv, m);
});
route('delete', '/conversations/:cid/messages/:mid/reaction', (req, b, me) => {
  const { conv, m } = messageIn(req, me);
  m.reactions.delete(me.id);
  return chat.reactionsUpdated(conv, m);
});
route('patch', '/conversations/:cid/mute', (req, b, me) => {
  const conv = chat.memberConv(req.params.cid, me.id);
  const until = b.mutedUntil == null ? null : str(b.mutedUntil);
  if (until !== null && Number.isNaN(Date.parse(until))) fail(400, 'mutedUntil must be an ISO-8601 time or null');
  conv.participants.get(me.id).mutedUntil = until && new Date(until).toISOString();
});
route('post', '/conversations/:cid/participants', (req, b, me) => {
  const conv = groupConv(req.params.cid, me, ['owner', 'admin']);
  const ids = b.userIds || b.clientIds;
  if (!Array.isArray(ids) || !ids.length) fail(400, 'userIds is required');
  chat.addMembers(conv, me, ids);
  return envelope(conv, me);
});
route('post', '/conversations/:cid/admin', (req, b, me) => {
  const conv = groupConv(req.params.cid, me, ['owner']);
  const uid = str(b.userId || b.clientId);
  if (!conv.participants.has(uid)) fail(404, 'This user is not in the group');
  if (roleOf(conv, uid) === 'owner') fail(400, "The owner's role can't be changed");
  conv.participants.get(uid).role = (b.isAdmin ?? b.admin) ? 'admin' : 'member';
  chat.participantsUpdated(conv);
  return envelope(conv, me);
});
route('post', '/conversations/:cid/owner', (req, b, me) => {
  const conv = groupConv(req.params.cid, me, ['owner']);
  const uid = str(b.userId || b.clientId);
  if (!conv.participants.has(uid) || uid === me.id) fail(400, 'Choose another member of the group');
  conv.participants.get(uid).role = 'owner';
  conv.participants.get(me.id).role = 'admin';
  chat.participantsUpdated(conv);
  return envelope(conv, me);
});
route('get', '/conversations/:cid/invite-code', (req, b, me) => {
  const conv = groupConv(req.params.cid, me, ['owner', 'admin']);
  conv.inviteCode = conv.inviteCode || chat.newInviteCode();
  return { code: conv.inviteCode };
});
route('post', '/conversations/:cid/invite-code/regenerate', (req, b, me) => {
  const conv = groupConv(req.params.cid, me, ['owner', 'admin']);
  conv.inviteCode = chat.newInviteCode();
  return { code: conv.inviteCode };
});
route('delete', '/conversations/:cid/participants/:uid', (req, b, me) => {
  const conv = groupConv(req.params.cid, me);
  const uid = req.params.uid;
  const mine = roleOf(conv, me.id);
  if (uid === me.id) {
    if (mine === 'owner' && conv.participants.size > 1) fail(400, 'Transfer ownership to another member before leaving');
    if (mine === 'owner') chat.deleteConversation(conv);
    else chat.removeMember(conv, me, me.id);
    return { conversation: null };
  }
  if (!conv.participants.has(uid)) fail(404, 'This user is not in the group');
  const theirs = roleOf(conv, uid);
  if (theirs === 'owner') fail(403, "The group owner can't be removed");
  if (!(mine === 'owner' || (mine === 'admin' && theirs === 'member'))) fail(403, 'Only the owner or an admin can remove members');
  chat.removeMember(conv, me, uid);
  return envelope(conv, me);
});
route('get', '/conversations/:cid/media', (req, b, me) => {
  const conv = chat.memberConv(req.params.cid, me.id);
  const category = req.query.category;
  if (!['media', 'files'].includes(category)) fail(400, 'category must be media or files');
  const p = conv.participants.get(me.id);
  const items = [];
  for (const m of conv.msgs) {
    if (!S.visibleTo(m, p, me.id)) continue;
    m.attachments.forEach((a, i) => {
      if ((category === 'media') === ['IMAGE', 'VIDEO'].includes(a.type)) items.push({ ...a, messageId: m.id, createdAt: m.createdAt, seq: m.seq * 1000 + i });
    });
  }
  const { items: out, nextCursor } = page(items, req.query.before, req.query.limit, 50);
  return { items: out.map(({ seq, ...a }) => a), nextCursor };
});

// ---- E2E keys ----
route('post', '/conversations/:cid/key-envelopes', (req, b, me) => {
  const conv = chat.memberConv(req.params.cid, me.id);
  const envs = Array.isArray(b.envelopes) ? b.envelopes : fail(400, 'envelopes is required');
  for (const e of envs) {
    if (!conv.participants.has(e.userId)) fail(400, 'Envelope for a user who is not in this conversation');
    if (!e.encryptedKey || !e.nonce || !e.senderPublicKey) fail(400, 'Envelope is incomplete');
  }
  for (const e of envs) conv.envelopes.set(e.userId, { encryptedKey: e.encryptedKey, nonce: e.nonce, senderPublicKey: e.senderPublicKey });
});
route('get', '/conversations/:cid/key-envelope', (req, b, me) => {
  const conv = chat.memberConv(req.params.cid, me.id);
  const e = conv.envelopes.get(me.id);
  return { envelope: e ? { conversationId: conv.id, ...e } : null };
});
const BACKUP_FIELDS = ['salt', 'iterations', 'nonce', 'encryptedSecretKey', 'recoverySalt', 'recoveryIterations', 'recoveryNonce', 'recoveryEncryptedSecretKey'];
function backupEnvelope(uid) {
  const k = db.keyBackups.get(uid);
  return { backup: k && k.salt && k.iterations != null && k.nonce && k.encryptedSecretKey ? { ...k } : null };
}
route('get', '/key-backup', (req, b, me) => backupEnvelope(me.id));
route('put', '/key-backup', (req, b, me) => {
  const k = db.keyBackups.get(me.id) || {};
  for (const f of BACKUP_FIELDS) if (b[f] != null) k[f] = /terations$/.test(f) ? int(b[f]) : String(b[f]);
  db.keyBackups.set(me.id, k);
  return backupEnvelope(me.id);
});

// ---- message requests ----
function pendingRequest(id, me) {
  const r = db.requests.get(id);
  if (!r || r.recipientId !== me.id) fail(404, 'Message request not found');
  if (r.status !== 'PENDING') fail(409, 'This request has already been answered');
  return r;
}
route('get', '/message-requests', (req, b, me) => {
  const list = [...db.requests.values()].filter((r) => r.recipientId === me.id && r.status === 'PENDING' && (!req.query.category || r.inboxCategory === req.query.category));
  const { items, nextCursor } = page(list, req.query.before, req.query.limit);
  return { requests: items.map(S.requestDto), nextCursor };
});
route('get', '/message-requests/sent', (req, b, me) => {
  const { items, nextCursor } = page([...db.requests.values()].filter((r) => r.senderId === me.id), req.query.before, req.query.limit);
  return { requests: items.map(S.requestDto), nextCursor };
});
route('post', '/message-requests', (req, b, me) => {
  const to = S.findUser(str(b.recipientUserId));
  const introText = str(b.introText) || fail(400, 'Write a short introduction');
  if (to.id === me.id) fail(400, "You can't send a request to yourself");
  if (S.isBlocked(me.id, to.id)) fail(403, "You can't message this user");
  if (chat.directBetween(me.id, to.id)) fail(409, 'You already have a chat with this user');
  const existing = [...db.requests.values()].find((r) => r.senderId === me.id && r.recipientId === to.id && r.status === 'PENDING');
  if (existing) return { request: S.requestDto(existing) };
  const r = {
    id: newId(), seq: nextSeq(), senderId: me.id, recipientId: to.id, introText: introText.slice(0, 1000), status: 'PENDING',
    inboxCategory: chat.related(me.id, to.id) ? 'primary' : 'other', createdAt: now(),
  };
  db.requests.set(r.id, r);
  chat.toUser(to.id, 'message_request:created', S.requestDto(r));
  chat.notify(to.id, me.id, 'MESSAGE_REQUEST_RECEIVED');
  return { request: S.requestDto(r) };
});
route('post', '/message-requests/:id/accept', (req, b, me) => {
  const r = pendingRequest(req.params.id, me);
  let conv = chat.directBetween(r.senderId, me.id);
  if (!conv) {
    conv = chat.newConversation(false, r.senderId, [me.id]);
    for (const uid of [r.senderId, me.id]) chat.toUser(uid, 'conversation:created', S.convDto(conv, uid));
  }
  const m = chat.postMessage(conv, r.senderId, { body: r.introText, encrypted: false });
  chat.markRead(conv, me.id);
  Object.assign(r, { status: 'ACCEPTED', respondedAt: now(), conversationId: conv.id });
  const dto = S.requestDto(r);
  chat.toUser(r.senderId, 'message_request:accepted', dto);
  chat.toUser(me.id, 'message_request:accepted', dto);
  chat.notify(r.senderId, me.id, 'MESSAGE_REQUEST_ACCEPTED', { conversationId: conv.id });
  return { request: dto, conversationId: conv.id, message: S.messageDto(m) };
});
route('post', '/message-requests/:id/reject', (req, b, me) => {
  const r = pendingRequest(req.params.id, me);
  Object.assign(r, { status: 'REJECTED', respondedAt: now() });
  chat.toUser(r.senderId, 'message_request:rejected', S.requestDto(r));
  return { request: S.requestDto(r) };
});

// ---- uploads ----
const MIME = {
  jpg: 'image/jpeg', jpeg: 'image/jpeg', png: 'image/png', gif: 'image/gif', webp: 'image/webp', heic: 'image/heic',
  mp4: 'video/mp4', webm: 'video/webm', mov: 'video/quicktime', '3gp': 'video/3gpp', m4a: 'audio/mp4', aac: 'audio/aac',
  ogg: 'audio/ogg', opus: 'audio/opus', mp3: 'audio/mpeg', wav: 'audio/wav', pdf: 'application/pdf', txt: 'text/plain', zip: 'application/zip',
};
function fileParts(buf, contentType) {
  const m = /boundary=(?:"([^"]+)"|([^;\s]+))/i.exec(contentType || '');
  if (!m || !Buffer.isBuffer(buf)) fail(400, 'Expected multipart/form-data');
  const delim = Buffer.from('\r\n--' + (m[1] || m[2]));
  const parts = [];
  let pos = buf.indexOf(delim.subarray(2));
  while (pos !== -1) {
    const start = pos + (buf[pos] === 13 ? delim.length : delim.length - 2);
    if (buf[start] === 45 && buf[start + 1] === 45) break;
    const headEnd = buf.indexOf('\r\n\r\n', start);
    const next = headEnd === -1 ? -1 : buf.indexOf(delim, headEnd + 4);
    if (next === -1) break;
    parts.push({ head: buf.subarray(start + 2, headEnd).toString('utf8'), data: buf.subarray(headEnd + 4, next) });
    pos = next;
  }
  return parts;
}
route('post', '/uploads', (req) => {
  const part = fileParts(req.body, req.get('content-type')).find((p) => /name="file"/i.test(p.head)) || fail(400, 'Missing form part "file"');
  const fileName = (/filename="([^"]*)"/i.exec(part.head) || [])[1] || undefined;
  const ext = ((fileName || '').match(/\.([A-Za-z0-9]{1,8})$/) || [])[1]?.toLowerCase();
  const given = (/^content-type:\s*([^\r\n;]+)/im.exec(part.head) || [])[1]?.trim();
  const mimeType = (given !== 'application/octet-stream' && given) || MIME[ext] || given || 'application/octet-stream';
  const suffix = ext || Object.keys(MIME).find((k) => MIME[k] === mimeType);
  const name = crypto.randomBytes(12).toString('hex') + (suffix ? '.' + suffix : '');
  fs.writeFileSync(path.join(UPLOAD_DIR, name), part.data);
  db.uploads.set(name, { mimeType });
  return { url: '/uploads/' + name, fileName, mimeType, size: part.data.length };
}, false, express.raw({ type: () => true, limit: `${Number(process.env.MAX_UPLOAD_MB || 200)}mb` }));

// ---- public profiles, posts, comments ----
const findProfile = (id) => db.profiles.get(id) || fail(404, 'Profile not found');
const requirePublicProfile = (me) => S.profileOfUser(me.id) || fail(403, 'Create your public profile first');
function viewable(prof, me) {
  if (!S.canViewPosts(prof, me.id)) fail(403, 'This profile is private');
  return prof;
}
function manager(prof, me) {
  if (!['OWNER', 'ADMIN'].includes(S.roleIn(prof, me.id))) fail(403, 'Only the profile owner or an admin can do this');
  return prof;
}
function findPost(id, me) {
  const post = db.posts.get(id) || fail(404, 'Post not found');
  if (!S.canViewPosts(db.profiles.get(post.profileId), me.id)) fail(404, 'Post not found');
  return post;
}
const postsPage = (list, req, me) => {
  const { items, nextCursor } = page(list, req.query.before, req.query.limit, 20);
  return { posts: items.map((p) => S.postDto(p, me.id)), nextCursor };
};
function feedPosts(me, scope) {
  return [...db.posts.values()].filter((p) => {
    const prof = db.profiles.get(p.profileId);
    return scope === 'recommended' ? S.canViewPosts(prof, me.id) : S.roleIn(prof, me.id) || S.isFollowing(me.id, prof.id);
  });
}
route('get', '/feed', (req, b, me) => postsPage(feedPosts(me, req.query.scope === 'recommended' ? 'recommended' : 'following'), req, me));
route('get', '/feed/new-count', (req, b, me) => {
  const since = db.posts.get(str(req.query.since));
  return { count: feedPosts(me, 'following').filter((p) => !since || p.seq > since.seq).length };
});
route('post', '/posts', (req, b, me) => {
  const prof = findProfile(str(b.profileId));
  if (!['OWNER', 'ADMIN', 'EDITOR'].includes(S.roleIn(prof, me.id))) fail(403, "You can't post on this profile");
  const body = str(b.body) || undefined;
  const media = (Array.isArray(b.media) ? b.media : []).map((x, i) => ({
    id: newId(), url: str(x.url) || fail(400, 'Media url is required'), width: int(x.width) || 0, height: int(x.height) || 0, size: int(x.size) || 0, order: int(x.order) ?? i,
  })).sort((x, y) => x.order - y.order);
  if (!body && !media.length) fail(400, 'A post needs text or media');
  const post = { id: newId(), seq: nextSeq(), profileId: prof.id, authorId: me.id, body, media, likes: new Set(), shareCount: 0, comments: [], createdAt: now() };
  db.posts.set(post.id, post);
  return { post: S.postDto(post, me.id) };
});
route('get', '/posts/:id', (req, b, me) => ({ post: S.postDto(findPost(req.params.id, me), me.id) }));
route('patch', '/posts/:id', (req, b, me) => {
  const post = findPost(req.params.id, me);
  if (!S.postDto(post, me.id).canEdit) fail(403, "You can't edit this post");
  const body = str(b.body) || undefined;
  if (!body && !post.media.length) fail(400, 'A post needs text or media');
  Object.assign(post, { body, editedAt: now() });
  return { post: S.postDto(post, me.id) };
});
route('delete', '/posts/:id', (req, b, me) => {
  const post = findPost(req.params.id, me);
  if (!S.postDto(post, me.id).canDelete) fail(403, "You can't delete this post");
  post.comments.forEach((c) => db.comments.delete(c.id));
  db.posts.delete(post.id);
});
route('post', '/posts/:id/like', (req, b, me) => {
  requirePublicProfile(me);
  const post = findPost(req.params.id, me);
  if (post.likes.has(me.id)) return;
  post.likes.add(me.id);
  chat.notify(db.profiles.get(post.profileId).ownerId, me.id, 'POST_LIKED', { postId: post.id });
});
route('delete', '/posts/:id/like', (req, b, me) => {
  requirePublicProfile(me);
  findPost(req.params.id, me).likes.delete(me.id);
});
route('get', '/posts/:id/comments', (req, b, me) => {
  const post = findPost(req.params.id, me);
  const { items, nextCursor } = page(post.comments, req.query.before, req.query.limit, 30, true);
  return { comments: items.map((c) => S.commentDto(c, me.id)), nextCursor };
});
route('post', '/posts/:id/comments', (req, b, me) => {
  requirePublicProfile(me);
  const post = findPost(req.params.id, me);
  const body = str(b.body) || fail(400, 'Comment is empty');
  const reply = b.replyToId ? post.comments.find((c) => c.id === b.replyToId) || fail(404, 'The comment you reply to was deleted') : null;
  const asProfile = b.profileId && S.roleIn(db.profiles.get(b.profileId), me.id) ? b.profileId : undefined;
  const c = { id: newId(), seq: nextSeq(), postId: post.id, authorId: me.id, asProfileId: asProfile, body, replyToId: reply?.id, likes: new Set(), createdAt: now() };
  post.comments.push(c);
  db.comments.set(c.id, c);
  const owner = db.profiles.get(post.profileId).ownerId;
  chat.notify(owner, me.id, 'POST_COMMENTED', { postId: post.id, commentPreview: body.slice(0, 120) });
  if (reply && reply.authorId !== owner) chat.notify(reply.authorId, me.id, 'POST_COMMENTED', { postId: post.id, commentPreview: body.slice(0, 120) });
  return { comment: S.commentDto(c, me.id) };
});
function findComment(req, me) {
  const post = findPost(req.params.id, me);
  return post.comments.find((c) => c.id === req.params.commentId) || fail(404, 'Comment not found');
}
route('patch', '/posts/:id/comments/:commentId', (req, b, me) => {
  const c = findComment(req, me);
  if (c.authorId !== me.id) fail(403, 'You can only edit your own comments');
  Object.assign(c, { body: str(b.body) || fail(400, 'Comment is empty'), editedAt: now() });
  return { comment: S.commentDto(c, me.id) };
});
route('delete', '/posts/:id/comments/:commentId', (req, b, me) => {
  const c = findComment(req, me);
  if (!S.commentDto(c, me.id).canDelete) fail(403, "You can't delete this comment");
  const post = db.posts.get(c.postId);
  post.comments = post.comments.filter((x) => x !== c);
  db.comments.delete(c.id);
});
route('post', '/posts/:id/comments/:commentId/like', (req, b, me) => {
  requirePublicProfile(me);
  findComment(req, me).likes.add(me.id);
});
route('delete', '/posts/:id/comments/:commentId/like', (req, b, me) => {
  requirePublicProfile(me);
  findComment(req, me).likes.delete(me.id);
});

function follow(userId, prof) {
  if (!S.isFollowing(userId, prof.id)) db.follows.push({ seq: nextSeq(), userId, profileId: prof.id, createdAt: now() });
}
const followerDto = (f) => S.party(db.users.get(f.userId));
route('post', '/profiles/follow-requests/:rid/accept', (req, b, me) => {
  const r = db.followRequests.get(req.params.rid) || fail(404, 'Follow request not found');
  const prof = manager(findProfile(r.profileId), me);
  db.followRequests.delete(r.id);
  follow(r.userId, prof);
  chat.notify(r.userId, prof.ownerId, 'FOLLOW_REQUEST_ACCEPTED');
});
route('post', '/profiles/follow-requests/:rid/reject', (req, b, me) => {
  const r = db.followRequests.get(req.params.rid) || fail(404, 'Follow request not found');
  manager(findProfile(r.profileId), me);
  db.followRequests.delete(r.id);
});
route('get', '/profiles/:username', (req, b, me) => {
  const key = req.params.username.replace(/^@/, '').toLowerCase();
  const prof = db.profiles.get(req.params.username) || [...db.profiles.values()].find((p) => db.users.get(p.ownerId).username.toLowerCase() === key) || fail(404, 'Profile not found');
  return { profile: S.profileDto(prof, me.id) };
});
route('post', '/profiles', (req, b, me) => {
  if (S.profileOfUser(me.id)) fail(409, 'You already have a public profile');
  const prof = {
    id: newId(), seq: nextSeq(), ownerId: me.id, displayName: str(b.displayName) || fail(400, 'Display name is required'),
    bio: str(b.bio) || null, bannerUrl: null, isPrivate: false, members: new Map(), createdAt: now(),
  };
  db.profiles.set(prof.id, prof);
  return { profile: S.profileDto(prof, me.id) };
});
route('patch', '/profiles/:pid', (req, b, me) => {
  const prof = manager(findProfile(req.params.pid), me);
  if (b.displayName != null) prof.displayName = str(b.displayName) || fail(400, 'Display name is required');
  if (b.bio != null) prof.bio = str(b.bio) || null;
  if (b.bannerUrl != null) prof.bannerUrl = str(b.bannerUrl) || null;
  if (b.isPrivate != null) prof.isPrivate = b.isPrivate === true;
  if (!prof.isPrivate) {
    for (const r of [...db.followRequests.values()]) if (r.profileId === prof.id) { db.followRequests.delete(r.id); follow(r.userId, prof); }
  }
  return { profile: S.profileDto(prof, me.id) };
});
route('post', '/profiles/:pid/follow', (req, b, me) => {
  requirePublicProfile(me);
  const prof = findProfile(req.params.pid);
  if (prof.ownerId === me.id) fail(400, "You can't follow your own profile");
  if (S.isFollowing(me.id, prof.id)) return;
  if (!prof.isPrivate) {
    follow(me.id, prof);
    return void chat.notify(prof.ownerId, me.id, 'NEW_FOLLOWER');
  }
  if ([...db.followRequests.values()].some((r) => r.profileId === prof.id && r.userId === me.id)) return;
  const r = { id: newId(), seq: nextSeq(), profileId: prof.id, userId: me.id, createdAt: now() };
  db.followRequests.set(r.id, r);
  chat.notify(prof.ownerId, me.id, 'FOLLOW_REQUEST_RECEIVED');
});
route('delete', '/profiles/:pid/follow', (req, b, me) => {
  const pid = findProfile(req.params.pid).id;
  db.follows = db.follows.filter((f) => !(f.userId === me.id && f.profileId === pid));
  for (const r of [...db.followRequests.values()]) if (r.profileId === pid && r.userId === me.id) db.followRequests.delete(r.id);
});
route('get', '/profiles/:pid/follow-status', (req, b, me) => {
  const pid = findProfile(req.params.pid).id;
  return { following: S.isFollowing(me.id, pid), requested: [...db.followRequests.values()].some((r) => r.profileId === pid && r.userId === me.id) };
});
route('get', '/profiles/:pid/followers', (req, b, me) => {
  const prof = viewable(findProfile(req.params.pid), me);
  const { items, nextCursor } = page(db.follows.filter((f) => f.profileId === prof.id), req.query.before, req.query.limit);
  return { followers: items.map(followerDto), nextCursor };
});
route('get', '/profiles/:pid/following', (req, b, me) => {
  const prof = viewable(findProfile(req.params.pid), me);
  const { items, nextCursor } = page(db.follows.filter((f) => f.userId === prof.ownerId), req.query.before, req.query.limit);
  return { profiles: items.map((f) => S.profileDto(db.profiles.get(f.profileId), me.id)), nextCursor };
});
route('get', '/profiles/:pid/follow-requests', (req, b, me) => {
  const prof = manager(findProfile(req.params.pid), me);
  const { items, nextCursor } = page([...db.followRequests.values()].filter((r) => r.profileId === prof.id), req.query.before, req.query.limit);
  return { requests: items.map((r) => ({ id: r.id, requester: followerDto(r), profileId: r.profileId, createdAt: r.createdAt })), nextCursor };
});
route('get', '/profiles/:pid/posts', (req, b, me) => {
  const prof = viewable(findProfile(req.params.pid), me);
  return postsPage([...db.posts.values()].filter((p) => p.profileId === prof.id), req, me);
});
const PROFILE_ROLES = ['ADMIN', 'EDITOR', 'MODERATOR'];
route('post', '/profiles/:pid/invitations', (req, b, me) => {
  const prof = manager(findProfile(req.params.pid), me);
  const invited = S.findUser(str(b.invitedUserId));
  if (!PROFILE_ROLES.includes(b.role)) fail(400, 'role must be ADMIN, EDITOR or MODERATOR');
  if (S.roleIn(prof, invited.id)) fail(409, 'This user is already on the team');
  if ([...db.invitations.values()].some((i) => i.profileId === prof.id && i.invitedUserId === invited.id && i.status === 'PENDING')) fail(409, 'This user already has a pending invitation');
  const inv = { id: newId(), seq: nextSeq(), profileId: prof.id, invitedUserId: invited.id, invitedById: me.id, role: b.role, status: 'PENDING', createdAt: now() };
  db.invitations.set(inv.id, inv);
  chat.notify(invited.id, me.id, 'PROFILE_INVITATION_RECEIVED', { profileDisplayName: prof.displayName, invitationRole: inv.role });
  return { invitation: S.invitationDto(inv) };
});
const memberDto = (uid, m) => ({ ...S.party(db.users.get(uid)), role: m.role, addedByUserId: m.addedByUserId, createdAt: m.createdAt });
route('get', '/profiles/:pid/members', (req, b, me) => {
  const prof = findProfile(req.params.pid);
  return { members: [...prof.members.entries()].map(([uid, m]) => memberDto(uid, m)) };
});
route('patch', '/profiles/:pid/members/:uid', (req, b, me) => {
  const prof = manager(findProfile(req.params.pid), me);
  const m = prof.members.get(req.params.uid) || fail(404, 'This user is not on the team');
  if (!PROFILE_ROLES.includes(b.role)) fail(400, 'role must be ADMIN, EDITOR or MODERATOR');
  m.role = b.role;
  return { member: memberDto(req.params.uid, m) };
});
route('get', '/profiles/:pid/invitations', (req, b, me) => {
  const prof = manager(findProfile(req.params.pid), me);
  return { invitations: [...db.invitations.values()].filter((i) => i.profileId === prof.id).map(S.invitationDto) };
});
route('delete', '/profiles/:pid/members/:uid', (req, b, me) => {
  const prof = findProfile(req.params.pid);
  if (req.params.uid !== me.id) manager(prof, me);
  if (!prof.members.delete(req.params.uid)) fail(404, 'This user is not on the team');
});

// ---- notifications, profile invitations ----
route('get', '/notifications', (req, b, me) => {
  const { items, nextCursor } = page(db.notifications.filter((n) => n.userId === me.id), req.query.before, req.query.limit);
  return { notifications: items.map(S.notificationDto), nextCursor };
});
route('get', '/notifications/unread-count', (req, b, me) => ({ count: db.notifications.filter((n) => n.userId === me.id && !n.read).length }));
route('post', '/notifications/read-all', (req, b, me) => {
  for (const n of db.notifications) if (n.userId === me.id) n.read = true;
});
function myInvitation(req, me) {
  const inv = db.invitations.get(req.params.id);
  if (!inv || inv.invitedUserId !== me.id) fail(404, 'Invitation not found');
  if (inv.status !== 'PENDING') fail(409, 'This invitation is no longer pending');
  return inv;
}
route('get', '/invitations', (req, b, me) => ({
  invitations: [...db.invitations.values()].filter((i) => i.invitedUserId === me.id && i.status === 'PENDING' && db.profiles.has(i.profileId)).map(S.invitationDto),
}));
route('post', '/invitations/:id/accept', (req, b, me) => {
  const inv = myInvitation(req, me);
  const prof = findProfile(inv.profileId);
  prof.members.set(me.id, { role: inv.role, addedByUserId: inv.invitedById, createdAt: now() });
  Object.assign(inv, { status: 'ACCEPTED', respondedAt: now() });
});
route('post', '/invitations/:id/decline', (req, b, me) => {
  Object.assign(myInvitation(req, me), { status: 'DECLINED', respondedAt: now() });
});
route('delete', '/invitations/:id', (req, b, me) => {
  const inv = db.invitations.get(req.params.id) || fail(404, 'Invitation not found');
  manager(findProfile(inv.profileId), me);
  if (inv.status === 'PENDING') Object.assign(inv, { status: 'REVOKED', respondedAt: now() });
});

// ---- devices, reports ----
route('post', '/devices/push-token', (req, b, me) => {
  const pushToken = str(b.pushToken) || fail(400, 'pushToken is required');
  db.pushTokens.set(pushToken, { userId: me.id, platform: str(b.platform) || 'android', updatedAt: now() });
});
route('delete', '/devices/push-token', (req, b) => {
  db.pushTokens.delete(str(b.pushToken));
}, OPEN);
// Not in the app's API: lets a test or a host see whom a device token is registered to.
route('get', '/devices/push-token/:token', (req) => {
  const t = db.pushTokens.get(req.params.token) || fail(404, 'Push token not found');
  return { userId: t.userId, platform: t.platform };
}, OPEN);
route('post', '/reports', (req, b, me) => {
  if (!['POST', 'COMMENT', 'PROFILE'].includes(b.targetType)) fail(400, 'Invalid targetType');
  if (!['SPAM', 'NUDITY', 'HATE_SPEECH', 'VIOLENCE', 'HARASSMENT', 'FALSE_INFO', 'FRAUD', 'SELF_HARM', 'OTHER'].includes(b.reason)) fail(400, 'Invalid reason');
  db.reports.push({ id: newId(), reporterId: me.id, targetType: b.targetType, targetId: str(b.targetId) || fail(400, 'targetId is required'), reason: b.reason, description: str(b.description) || null, createdAt: now() });
});

app.use('/api/v1', api);
app.use('/uploads', express.static(UPLOAD_DIR, {
  index: false,
  setHeaders: (res, file) => {
    const meta = db.uploads.get(path.basename(file));
    if (meta) res.setHeader('Content-Type', meta.mimeType);
  },
}));
app.use((req, res) => res.status(404).json({ error: 'not_found', message: 'Not found' }));
app.use((err, req, res, next) => {
  const status = err.status || err.statusCode || 500;
  if (status >= 500) console.error(err);
  res.status(status).json({ error: http.STATUS_CODES[status] || 'error', message: status >= 500 ? 'Internal server error' : err.message });
});

const server = http.createServer(app);
chat.attach(server);
server.listen(PORT, '127.0.0.1', () => console.log(`listening 127.0.0.1:${PORT}`));
