// Stand-in for the app's backend (REST + Socket.IO), in-memory, for local runs and tests.
// In-memory data, password hashing, tokens, paging and the JSON shapes the client's DTOs decode.
'use strict';
const crypto = require('crypto');

const ACCESS_TTL_MS = Number(process.env.ACCESS_TOKEN_TTL_SECONDS || 3600) * 1000;
const RESET_TTL_MS = 60 * 60 * 1000;

const db = {
  seq: 0,
  users: new Map(), sessions: new Map(), access: new Map(), refresh: new Map(), resets: new Map(),
  conversations: new Map(), messages: new Map(), keyBackups: new Map(), requests: new Map(),
  profiles: new Map(), follows: [], followRequests: new Map(), posts: new Map(), comments: new Map(),
  notifications: [], invitations: new Map(), blocks: [], reports: [], pushTokens: new Map(),
  uploads: new Map(), contacts: new Map(),
};

class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}
const fail = (status, message) => { throw new HttpError(status, message); };
const now = () => new Date().toISOString();
const nextSeq = () => ++db.seq;
const newId = () => crypto.randomUUID();
const randomToken = () => crypto.randomBytes(32).toString('base64url');
const last10 = (p) => String(p || '').replace(/\D/g, '').slice(-10);
const str = (v) => (typeof v === 'string' ? v.trim() : '');
const int = (v) => (Number.isFinite(Number(v)) ? Math.round(Number(v)) : undefined);

// Sorts by seq (newest first unless asc), continues after the `before` cursor, returns {items, nextCursor}.
function page(list, before, limit, def = 30, asc = false) {
  const n = Math.min(Math.max(int(limit) || def, 1), 100);
  const cur = before != null && before !== '' ? Number(before) : null;
  const sorted = [...list].sort((a, b) => (asc ? a.seq - b.seq : b.seq - a.seq))
    .filter((x) => cur == null || Number.isNaN(cur) || (asc ? x.seq > cur : x.seq < cur));
  const items = sorted.slice(0, n);
  return { items, nextCursor: sorted.length > n ? String(items[items.length - 1].seq) : undefined };
}

function hashPassword(pw) {
  const salt = crypto.randomBytes(16);
  return `${salt.toString('hex')}:${crypto.scryptSync(pw, salt, 32).toString('hex')}`;
}
function checkPassword(pw, stored) {
  const [salt, hash] = stored.split(':');
  return crypto.timingSafeEqual(crypto.scryptSync(String(pw || ''), Buffer.from(salt, 'hex'), 32), Buffer.from(hash, 'hex'));
}

function issueTokens(userId, session) {
  if (!session) {
    session = { id: newId(), userId, revoked: false };
    db.sessions.set(session.id, session);
  }
  if (session.refreshToken) db.refresh.delete(session.refreshToken);
  session.refreshToken = randomToken();
  db.refresh.set(session.refreshToken, session.id);
  const accessToken = randomToken();
  db.access.set(accessToken, { sessionId: session.id, userId, exp: Date.now() + ACCESS_TTL_MS });
  return { accessToken, refreshToken: session.refreshToken };
}
// lenient: sockets keep working with an expired access token of a live session (the app never rebuilds its socket).
function authToken(token, lenient = false) {
  const a = token && db.access.get(token);
  const s = a && db.sessions.get(a.sessionId);
  if (!s || s.revoked || (!lenient && a.exp < Date.now())) return null;
  return { user: db.users.get(a.userId), session: s };
}
function revokeSession(s) {
  s.revoked = true;
  db.refresh.delete(s.refreshToken);
  for (const [k, a] of db.access) if (a.sessionId === s.id) db.access.delete(k);
}
function createResetToken(user) {
  const token = randomToken();
  db.resets.set(token, { userId: user.id, exp: Date.now() + RESET_TTL_MS });
  return token;
}

const findUser = (id) => db.users.get(id) || fail(404, 'User not found');
function findUserByIdentifier(identifier) {
  const id = str(identifier).toLowerCase();
  if (!id) return null;
  for (const u of db.users.values()) {
    if (u.email.toLowerCase() === id || (u.username || '').toLowerCase() === id.replace(/^@/, '')) return u;
  }
  const digits = last10(id);
  if (digits.length >= 7 && !/[a-z@]/.test(id)) for (const u of db.users.values()) if (u.phone && last10(u.phone) === digits) return u;
  return null;
}
const isBlocked = (a, b) => db.blocks.some((x) => (x.blockerId === a && x.blockedId === b) || (x.blockerId === b && x.blockedId === a));
const profileOfUser = (uid) => [...db.profiles.values()].find((p) => p.ownerId === uid);

// ---- JSON shapes ----
function userDto(u, viewerId) {
  const self = u.id === viewerId;
  return {
    id: u.id, email: self ? u.email : '', username: u.username, phone: self ? u.phone || undefined : undefined,
    displayName: u.displayName, publicKey: u.publicKey || undefined, avatarUrl: u.avatarUrl || undefined,
    messagePrivacy: self ? u.messagePrivacy : undefined, deletionRequestedAt: self ? u.deletionRequestedAt || undefined : undefined,
  };
}
const party = (u) => ({ userId: u.id, username: u.username, displayName: u.displayName, avatarUrl: u.avatarUrl || undefined });

function participantDto(conv, uid) {
  const u = db.users.get(uid);
  const p = conv.participants.get(uid);
  return {
    userId: uid, displayName: u.displayName, avatarUrl: u.avatarUrl || undefined, username: u.username,
    isOwner: p.role === 'owner', isAdmin: p.role === 'admin', isSystemAccount: false,
    hasPublicProfile: !!profileOfUser(uid), lastReadAt: p.lastReadAt,
  };
}
const visibleTo = (m, p, uid) => m.seq > p.clearedSeq && !m.hiddenFor.has(uid);
function convDto(conv, viewerId) {
  const p = conv.participants.get(viewerId);
  const visible = p ? conv.msgs.filter((m) => visibleTo(m, p, viewerId)) : [];
  const last = visible[visible.length - 1];
  return {
    id: conv.id, isGroup: conv.isGroup, name: conv.name || undefined, description: conv.description || undefined,
    avatarUrl: conv.avatarUrl || undefined, createdAt: conv.createdAt,
    participants: [...conv.participants.keys()].map((uid) => participantDto(conv, uid)),
    lastMessage: last ? messageDto(last) : undefined,
    unreadCount: p ? visible.filter((m) => m.senderId !== viewerId && m.seq > p.readSeq).length : 0,
    mutedUntil: (p && p.mutedUntil) || undefined, encryptionEnabled: conv.envelopes.size > 0,
  };
}
function messageDto(m) {
  const r = m.replyToId && db.messages.get(m.replyToId);
  const post = m.sharedPostId && db.posts.get(m.sharedPostId);
  return {
    id: m.id, conversationId: m.conversationId, senderId: m.senderId, body: m.body, nonce: m.nonce,
    encrypted: !!m.encrypted, attachments: m.attachments, createdAt: m.createdAt, editedAt: m.editedAt,
    deliveredAt: m.deliveredAt, readAt: m.readAt, clientMessageId: m.clientMessageId,
    replyTo: r ? { id: r.id, senderId: r.senderId, body: r.body, hasAttachments: r.attachments.length > 0, nonce: r.nonce, encrypted: !!r.encrypted } : undefined,
    forwardedFrom: m.forwardedFrom,
    sharedPost: post ? { id: post.id, profile: profileSummary(db.profiles.get(post.profileId)), body: post.body, media: post.media } : undefined,
    type: m.type, systemActorName: m.systemActorName, systemTargetName: m.systemTargetName,
    reactions: [...m.reactions].map(([userId, emoji]) => ({ userId, emoji })),
  };
}
function requestDto(r) {
  return {
    id: r.id, sender: party(db.users.get(r.senderId)), recipient: party(db.users.get(r.recipientId)),
    introText: r.introText, status: r.status, inboxCategory: r.inboxCategory, conversationId: r.conversationId,
    createdAt: r.createdAt, respondedAt: r.respondedAt,
  };
}

// ---- public profiles ----
const profileUsername = (prof) => db.users.get(prof.ownerId).username || prof.id;
function roleIn(prof, uid) {
  if (!prof || !uid) return null;
  if (prof.ownerId === uid) return 'OWNER';
  const m = prof.members.get(uid);
  return m ? m.role : null;
}
const isFollowing = (uid, pid) => db.follows.some((f) => f.userId === uid && f.profileId === pid);
const canViewPosts = (prof, uid) => !prof.isPrivate || !!roleIn(prof, uid) || isFollowing(uid, prof.id);
const profileSummary = (prof) => ({ id: prof.id, username: profileUsername(prof), displayName: prof.displayName, avatarUrl: db.users.get(prof.ownerId).avatarUrl || undefined });
function profileDto(prof, viewerId) {
  const role = roleIn(prof, viewerId);
  return {
    ...profileSummary(prof), ownerId: prof.ownerId, bio: prof.bio || undefined, bannerUrl: prof.bannerUrl || undefined,
    followerCount: db.follows.filter((f) => f.profileId === prof.id).length,
    followingCount: db.follows.filter((f) => f.userId === prof.ownerId).length,
    postCount: [...db.posts.values()].filter((p) => p.profileId === prof.id).length,
    isOwn: role === 'OWNER', viewerRole: role && role !== 'OWNER' ? role : undefined,
    isPrivate: !!prof.isPrivate, canViewPosts: canViewPosts(prof, viewerId), createdAt: prof.createdAt,
  };
}
function postDto(post, viewerId) {
  const role = roleIn(db.profiles.get(post.profileId), viewerId);
  return {
    id: post.id, profile: profileSummary(db.profiles.get(post.profileId)), body: post.body, media: post.media,
    likeCount: post.likes.size, shareCount: post.shareCount, commentCount: post.comments.length,
    likedByViewer: post.likes.has(viewerId), canDelete: post.authorId === viewerId || ['OWNER', 'ADMIN', 'MODERATOR'].includes(role),
    canEdit: post.authorId === viewerId, createdAt: post.createdAt, editedAt: post.editedAt,
  };
}
function commentDto(c, viewerId) {
  const post = db.posts.get(c.postId);
  const asProfile = (x) => (x.asProfileId && db.profiles.has(x.asProfileId) ? profileSummary(db.profiles.get(x.asProfileId)) : undefined);
  const r = c.replyToId && db.comments.get(c.replyToId);
  const role = roleIn(db.profiles.get(post.profileId), viewerId);
  return {
    id: c.id, postId: c.postId, author: party(db.users.get(c.authorId)), asProfile: asProfile(c), body: c.body,
    createdAt: c.createdAt, editedAt: c.editedAt, canDelete: c.authorId === viewerId || ['OWNER', 'ADMIN', 'MODERATOR'].includes(role),
    canEdit: c.authorId === viewerId, likeCount: c.likes.size, likedByViewer: c.likes.has(viewerId),
    replyTo: r ? { id: r.id, author: party(db.users.get(r.authorId)), asProfile: asProfile(r), body: r.body } : undefined,
  };
}
function notificationDto(n) {
  return {
    id: n.id, type: n.type, actor: party(db.users.get(n.actorId)), postId: n.postId, commentPreview: n.commentPreview,
    conversationId: n.conversationId, profileDisplayName: n.profileDisplayName, invitationRole: n.invitationRole,
    read: n.read, createdAt: n.createdAt,
  };
}
function invitationDto(inv) {
  const prof = db.profiles.get(inv.profileId);
  return {
    id: inv.id, profileId: inv.profileId, profileDisplayName: prof ? prof.displayName : '',
    profileAvatarUrl: prof ? db.users.get(prof.ownerId).avatarUrl || undefined : undefined,
    invitedUser: party(db.users.get(inv.invitedUserId)), invitedByUser: party(db.users.get(inv.invitedById)),
    role: inv.role, status: inv.status, createdAt: inv.createdAt, respondedAt: inv.respondedAt,
  };
}

module.exports = {
  db, HttpError, fail, now, nextSeq, newId, last10, str, int, page, hashPassword, checkPassword,
  issueTokens, authToken, revokeSession, createResetToken, findUser, findUserByIdentifier, isBlocked,
  profileOfUser, userDto, party, participantDto, convDto, messageDto, visibleTo, requestDto, roleIn,
  isFollowing, canViewPosts, profileDto, postDto, commentDto, notificationDto, invitationDto,
};
