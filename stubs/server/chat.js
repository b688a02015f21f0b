// Stand-in for the app's backend (REST + Socket.IO), in-memory, for local runs and tests.
// Conversations, messages, read state, presence and notifications, plus the Socket.IO handlers.
'use strict';
const { Server } = require('socket.io');
const crypto = require('crypto');
const S = require('./store');
const { db, fail, now, nextSeq, newId, str, int } = S;

let io;
const toUser = (uid, event, payload) => io && io.to('user:' + uid).emit(event, payload);
const toConv = (conv, event, payload) => { for (const uid of conv.participants.keys()) toUser(uid, event, payload); };
const isOnline = (uid) => !!(io && io.sockets.adapter.rooms.get('user:' + uid)?.size);
function usersInRoom(cid) {
  const ids = (io && io.sockets.adapter.rooms.get('conv:' + cid)) || [];
  return new Set([...ids].map((id) => io.sockets.sockets.get(id)?.data.userId).filter(Boolean));
}

function addParticipant(conv, uid, role) {
  conv.participants.set(uid, { role, lastReadAt: now(), readSeq: db.seq, clearedSeq: 0, mutedUntil: null, hidden: false });
}
function newConversation(isGroup, creatorId, memberIds, name) {
  const conv = {
    id: newId(), seq: nextSeq(), isGroup, name: name || null, description: null, avatarUrl: null, createdAt: now(),
    participants: new Map(), msgs: [], envelopes: new Map(), clientIds: new Map(), inviteCode: null,
  };
  addParticipant(conv, creatorId, isGroup ? 'owner' : 'member');
  for (const uid of memberIds) addParticipant(conv, uid, 'member');
  db.conversations.set(conv.id, conv);
  return conv;
}
const directBetween = (a, b) => [...db.conversations.values()].find((c) => !c.isGroup && c.participants.has(a) && c.participants.has(b));
function memberConv(cid, uid) {
  const conv = db.conversations.get(cid);
  if (!conv || !conv.participants.has(uid)) fail(404, 'Conversation not found');
  return conv;
}
function memberMessage(mid, uid) {
  const m = db.messages.get(mid);
  const conv = m && db.conversations.get(m.conversationId);
  const p = conv && conv.participants.get(uid);
  if (!p || !S.visibleTo(m, p, uid)) fail(404, 'Message not found');
  return { conv, m };
}
const newInviteCode = () => crypto.randomBytes(8).toString('base64url');
const byInviteCode = (code) => [...db.conversations.values()].find((c) => c.inviteCode && c.inviteCode === code);

// Would `recipientId` want a chat from `senderId` without a message request?
function related(senderId, recipientId) {
  const sender = db.users.get(senderId);
  if ([...db.conversations.values()].some((c) => c.participants.has(senderId) && c.participants.has(recipientId))) return true;
  if ([...db.requests.values()].some((r) => r.status === 'ACCEPTED' && [r.senderId, r.recipientId].includes(senderId) && [r.senderId, r.recipientId].includes(recipientId))) return true;
  const prof = S.profileOfUser(senderId);
  if (prof && S.isFollowing(recipientId, prof.id)) return true;
  return !!(sender.phone && db.contacts.get(recipientId)?.has(S.last10(sender.phone)));
}

function markRead(conv, uid) {
  const p = conv.participants.get(uid);
  if (!p) return;
  p.readSeq = db.seq;
  p.lastReadAt = now();
  for (const m of conv.msgs) if (m.senderId !== uid && !m.readAt) m.readAt = p.lastReadAt;
  toConv(conv, 'conversation:read', { conversationId: conv.id, readAt: p.lastReadAt, readerId: uid });
}
function postMessage(conv, senderId, fields) {
  const m = {
    id: newId(), seq: nextSeq(), conversationId: conv.id, senderId, createdAt: now(), encrypted: false,
    attachments: [], type: 'TEXT', reactions: new Map(), hiddenFor: new Set(), ...fields,
  };
  if ([...conv.participants.keys()].some((uid) => uid !== senderId && isOnline(uid))) m.deliveredAt = m.createdAt;
  db.messages.set(m.id, m);
  conv.msgs.push(m);
  for (const p of conv.participants.values()) p.hidden = false;
  toConv(conv, 'message:new', S.messageDto(m));
  if (conv.participants.has(senderId)) markRead(conv, senderId);
  const watching = usersInRoom(conv.id);
  for (const uid of conv.participants.keys()) if (uid !== senderId && watching.has(uid)) markRead(conv, uid);
  return m;
}
function removeMessage(conv, m) {
  db.messages.delete(m.id);
  conv.msgs = conv.msgs.filter((x) => x !== m);
}
function reactionsUpdated(conv, m) {
  const reactions = S.messageDto(m).reactions;
  toConv(conv, 'message:reaction_updated', { conversationId: conv.id, messageId: m.id, reactions });
  return { reactions };
}
const participantsUpdated = (conv) => toConv(conv, 'conversation:participants_updated', {
  conversationId: conv.id, participants: [...conv.participants.keys()].map((uid) => S.participantDto(conv, uid)),
});

function addMembers(conv, actor, uids) {
  const added = [...new Set(uids)].filter((uid) => S.findUser(uid) && !conv.participants.has(uid));
  if (!added.length) return;
  for (const uid of added) addParticipant(conv, uid, 'member');
  for (const uid of added) toUser(uid, 'conversation:created', S.convDto(conv, uid));
  participantsUpdated(conv);
  for (const uid of added) {
    postMessage(conv, actor.id, { type: 'SYSTEM_ADDED', systemActorName: actor.displayName, systemTargetName: db.users.get(uid).displayName });
  }
}
function removeMember(conv, actor, uid) {
  conv.participants.delete(uid);
  conv.envelopes.delete(uid);
  io.in('user:' + uid).socketsLeave('conv:' + conv.id);
  toUser(uid, 'conversation:deleted', { conversationId: conv.id });
  participantsUpdated(conv);
  postMessage(conv, actor.id, {
    type: actor.id === uid ? 'SYSTEM_LEFT' : 'SYSTEM_REMOVED', systemActorName: actor.displayName, systemTargetName: db.users.get(uid).displayName,
  });
}
function deleteConversation(conv) {
  for (const m of conv.msgs) db.messages.delete(m.id);
  db.conversations.delete(conv.id);
  toConv(conv, 'conversation:deleted', { conversationId: conv.id });
  io.in('conv:' + conv.id).socketsLeave('conv:' + conv.id);
}

function peersOf(uid) {
  const peers = new Set();
  for (const c of db.conversations.values()) if (c.participants.has(uid)) for (const k of c.participants.keys()) if (k !== uid) peers.add(k);
  return peers;
}
function presence(uid) {
  const u = S.findUser(uid);
  const online = isOnline(uid);
  return { online, lastSeenAt: online ? now() : u.lastSeenAt };
}
function broadcastPresence(uid) {
  const p = presence(uid);
  const payload = { userId: uid, status: p.online ? 'online' : 'offline', lastSeenAt: p.lastSeenAt };
  for (const peer of peersOf(uid)) toUser(peer, 'presence:update', payload);
}

function notify(userId, actorId, type, extra = {}) {
  if (!userId || userId === actorId) return;
  const n = { id: newId(), seq: nextSeq(), userId, actorId, type, read: false, createdAt: now(), ...extra };
  db.notifications.push(n);
  toUser(userId, 'notification:created', S.notificationDto(n));
}

const ATTACHMENT_TYPES = ['IMAGE', 'FILE', 'VOICE', 'VIDEO_NOTE', 'VIDEO'];
function attachment(a) {
  if (!a || !str(a.url)) fail(400, 'Attachment url is required');
  const duration = Number(a.duration);
  return {
    id: newId(), url: str(a.url), type: ATTACHMENT_TYPES.includes(a.type) ? a.type : 'FILE', width: int(a.width), height: int(a.height),
    duration: a.duration != null && Number.isFinite(duration) ? duration : undefined, size: int(a.size) || 0,
    fileName: str(a.fileName) || undefined, mimeType: str(a.mimeType) || undefined,
  };
}

const handlers = {
  'conversation:join'(uid, d, socket) {
    const conv = memberConv(d.conversationId, uid);
    socket.join('conv:' + conv.id);
    markRead(conv, uid);
  },
  'conversation:leave'(uid, d, socket) { socket.leave('conv:' + str(d.conversationId)); },
  'message:send'(uid, d) {
    const conv = memberConv(d.conversationId, uid);
    const clientMessageId = str(d.clientMessageId) || fail(400, 'clientMessageId is required');
    const key = uid + ':' + clientMessageId;
    const dup = db.messages.get(conv.clientIds.get(key));
    if (dup) return { message: S.messageDto(dup) };
    const peer = !conv.isGroup && [...conv.participants.keys()].find((k) => k !== uid);
    if (peer && S.isBlocked(uid, peer)) fail(403, "You can't message this user");
    const attachments = (Array.isArray(d.attachments) ? d.attachments : []).map(attachment);
    const body = typeof d.body === 'string' && d.body !== '' ? d.body : undefined;
    const post = d.sharedPostId ? db.posts.get(d.sharedPostId) || fail(404, 'Post not found') : null;
    if (!body && !attachments.length && !post) fail(400, 'Message is empty');
    const reply = d.replyToId && db.messages.get(d.replyToId);
    if (post) post.shareCount++;
    const m = postMessage(conv, uid, {
      body, nonce: body ? d.nonce || undefined : undefined, encrypted: !!(body && d.encrypted), attachments, clientMessageId,
      replyToId: reply && reply.conversationId === conv.id ? reply.id : undefined, sharedPostId: post ? post.id : undefined,
      notificationBody: typeof d.notificationBody === 'string' ? d.notificationBody : undefined,
    });
    conv.clientIds.set(key, m.id);
    return { message: S.messageDto(m) };
  },
  'message:edit'(uid, d) {
    const { conv, m } = memberMessage(d.messageId, uid);
    if (m.senderId !== uid || m.type !== 'TEXT') fail(403, 'You can only edit your own messages');
    if (typeof d.body !== 'string' || !d.body) fail(400, 'Message text is required');
    Object.assign(m, { body: d.body, nonce: d.nonce || undefined, encrypted: !!d.encrypted, editedAt: now() });
    const message = S.messageDto(m);
    toConv(conv, 'message:edited', message);
    return { message };
  },
  'message:delete'(uid, d) {
    const { conv, m } = memberMessage(d.messageId, uid);
    const payload = { messageId: m.id, conversationId: conv.id };
    if (d.forEveryone === true) {
      const role = conv.participants.get(uid).role;
      if (m.senderId !== uid && !(conv.isGroup && ['owner', 'admin'].includes(role))) fail(403, 'You can only delete your own messages for everyone');
      removeMessage(conv, m);
      toConv(conv, 'message:deleted', payload);
    } else {
      m.hiddenFor.add(uid);
      toUser(uid, 'message:deleted', payload);
    }
  },
  'message:forward'(uid, d) {
    const target = memberConv(d.targetConversationId, uid);
    if (!Array.isArray(d.messageIds) || !d.messageIds.length) fail(400, 'messageIds is required');
    const bodies = new Map((Array.isArray(d.reencryptedBodies) ? d.reencryptedBodies : []).map((b) => [b.messageId, b]));
    const sources = d.messageIds.map((id) => memberMessage(id, uid).m).filter((m) => m.type === 'TEXT').sort((a, b) => a.seq - b.seq);
    const messages = [];
    for (const src of sources) {
      const re = d.attachmentId ? null : bodies.get(src.id);
      const plain = !d.attachmentId && !src.encrypted ? src.body : undefined;
      const body = re ? re.body || undefined : plain;
      const attachments = src.attachments.filter((a) => !d.attachmentId || a.id === d.attachmentId).map((a) => ({ ...a, id: newId() }));
      const sharedPostId = d.attachmentId ? undefined : src.sharedPostId;
      if (!body && !attachments.length && !sharedPostId) continue;
      const m = postMessage(target, uid, {
        body, nonce: re ? re.nonce || undefined : body ? src.nonce : undefined, encrypted: re ? !!re.encrypted : false,
        notificationBody: re ? re.notificationBody : undefined, attachments, sharedPostId,
        forwardedFrom: src.forwardedFrom || { senderId: src.senderId, senderDisplayName: db.users.get(src.senderId)?.displayName || '' },
      });
      messages.push(S.messageDto(m));
    }
    if (!messages.length) fail(400, 'Nothing to forward');
    return { messages };
  },
};

function attach(server) {
  io = new Server(server);
  io.use((socket, next) => {
    const a = S.authToken(socket.handshake.auth && socket.handshake.auth.token, true);
    if (!a) return next(new Error('unauthorized'));
    socket.data.userId = a.user.id;
    socket.data.sessionId = a.session.id;
    next();
  });
  io.on('connection', (socket) => {
    const uid = socket.data.userId;
    const first = !isOnline(uid);
    socket.join('user:' + uid);
    for (const c of db.conversations.values()) {
      if (c.participants.has(uid)) for (const m of c.msgs) if (m.senderId !== uid && !m.deliveredAt) m.deliveredAt = now();
    }
    if (first) broadcastPresence(uid);
    for (const [event, fn] of Object.entries(handlers)) {
      socket.on(event, (payload, ack) => {
        if (typeof payload === 'function') [payload, ack] = [{}, payload];
        let res;
        try {
          res = { ok: true, ...(fn(uid, payload && typeof payload === 'object' ? payload : {}, socket) || {}) };
        } catch (e) {
          if (!(e instanceof S.HttpError)) console.error(e);
          res = { ok: false, error: e instanceof S.HttpError ? e.message : 'Internal server error' };
        }
        if (typeof ack === 'function') ack(res);
      });
    }
    socket.on('disconnect', () => {
      if (isOnline(uid)) return;
      const u = db.users.get(uid);
      if (u) u.lastSeenAt = now();
      broadcastPresence(uid);
    });
  });
  return io;
}
function dropSessions(sessionIds) {
  if (io) for (const s of io.sockets.sockets.values()) if (sessionIds.includes(s.data.sessionId)) s.disconnect(true);
}

module.exports = {
  attach, toUser, toConv, newConversation, directBetween, memberConv, memberMessage, related, markRead, postMessage,
  reactionsUpdated, participantsUpdated, addMembers, removeMember, deleteConversation, presence, notify,
  newInviteCode, byInviteCode, dropSessions,
};
