// Stand-in for the app's "healthy" HTTP API and its socket.io push server, for the tests and for
// trying the app. The JVM's proxy settings point every request of the app here, so requests come
// in proxy absolute form (GET http://203.0.113.1:8084/healthy/... HTTP/1.1) and are answered by
// path whatever host or port they name. State lives in memory, starting from data.json.
// Start: node stubs/server.js (port from STUB_PORT, default 18084). Control routes under /stub/.
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const zlib = require('zlib');
const Busboy = require('busboy');
const Captcha = require('captchapng');
const socketio = require('socket.io');

const PORT = Number(process.env.STUB_PORT || 18084);
const HOST = process.env.STUB_HOST || '127.0.0.1';
const DATA_FILE = path.join(__dirname, 'data.json');
const PRIVATE_KEY = fs.readFileSync(path.join(__dirname, 'rsa_private.pem'), 'utf8');
const CODE_TTL_MS = 30 * 60 * 1000;

// ---------------------------------------------------------------- state

let state;                  // accounts, consultations, archives, fees, feedback, version, pushes
const tokens = new Map();   // token -> userId (kept across /stub/reset for the start accounts)
const uploads = new Map();  // served path -> {data, type} (kept across /stub/reset)
let codes = new Map();      // mobile -> {code, type, sentAt, used}: the last code sent
let captchas = new Map();   // uuid -> {text, createdAt}
let pendingPushes = new Map(); // pushId -> push not yet acknowledged
let nextPushId = 1;

function minutesAgo(m) { return Date.now() - (m || 0) * 60000; }

function loadState() {
  const d = JSON.parse(fs.readFileSync(DATA_FILE, 'utf8'));
  const year = new Date().getFullYear();
  const s = {
    users: d.users.map(u => Object.assign({ pending: false }, u)),
    patients: d.patients,
    archives: d.archives.map(a => Object.assign({}, a, {
      dateFinalExamed: fmtDate(Date.now() - (a.daysAgo || 0) * 86400000, false).slice(0, 10),
    })),
    knowledge: d.knowledge,
    consultations: d.consultations.map(c => ({
      id: c.id, doctorId: c.doctorId, patientId: c.patientId, title: c.title, status: c.status,
      ispaid: !!c.ispaid, fee: c.fee || 0, score: c.score || 0,
      paidTime: c.ispaid ? minutesAgo(c.paidMinutesAgo) : null, consultDocTime: c.consultDocTime || 3600,
      createTime: minutesAgo(c.records[0].minutesAgo), endReason: null, backReason: null,
      records: c.records.map(r => ({
        id: r.id, type: r.type, content: r.content || '', createTime: minutesAgo(r.minutesAgo),
        read: r.type === 2 ? true : !!r.read,
        atts: (r.atts || []).map(a => ({
          id: a.id, type: a.type, name: a.name || '', path: a.path, length: a.length || 0,
          isRead: a.isRead === undefined ? true : !!a.isRead,
        })),
      })),
    })),
    fees: d.fees.map(f => {
      const [md, hm] = f.date.split(' ');
      const [mo, da] = md.split('-').map(Number);
      const [hh, mi] = (hm || '00:00').split(':').map(Number);
      const t = new Date(year - (f.yearsAgo || 0), mo - 1, da, hh, mi).getTime();
      return { id: f.id, doctorId: f.doctorId, time: t, fee: f.fee, name: f.name, received: !!f.received };
    }),
    feedback: [],
    version: null,
    pushes: [],
    pushAcks: [],
  };
  const maxOf = (arr, f) => arr.reduce((m, x) => Math.max(m, f(x)), 0);
  const allRecords = s.consultations.flatMap(c => c.records);
  s.next = {
    user: maxOf(s.users, u => Number(u.userId)) + 1,
    consult: maxOf(s.consultations, c => c.id) + 1,
    record: maxOf(allRecords, r => r.id) + 1,
    att: maxOf(allRecords.flatMap(r => r.atts), a => a.id) + 1,
    fee: maxOf(s.fees, f => f.id) + 1,
  };
  return s;
}

function resetState() {
  state = loadState();
  // tokens stay valid across a reset, except those of accounts the start data does not have
  for (const [t, uid] of tokens) if (!state.users.some(u => u.userId === uid)) tokens.delete(t);
  codes = new Map();
  captchas = new Map();
  pendingPushes = new Map();
  nextPushId = 1;
}

// ---------------------------------------------------------------- helpers

const pad = n => String(n).padStart(2, '0');
function fmtDate(ms, seconds) {
  const d = new Date(ms);
  const s = `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())} ${pad(d.getHours())}:${pad(d.getMinutes())}`;
  return seconds ? s + ':' + pad(d.getSeconds()) : s;
}
// The app URL-encodes record texts (java.net.URLEncoder) and URL-decodes them when shown.
const urlEncode = s => encodeURIComponent(s || '').replace(/%20/g, '+');
function urlDecode(s) {
  try { return decodeURIComponent(String(s).replace(/\+/g, ' ')); } catch (e) { return String(s); }
}
const money = n => (Math.round(n * 100) / 100).toFixed(2);
const escapeHtml = s => String(s).replace(/[&<>"']/g, c => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;' }[c]));

const ok = result => ({ json: { success: true, result: result === undefined ? {} : result } });
const fail = msg => ({ json: { success: false, result: msg } });
const notLogin = () => ok({ isLogin: false });
const html = (title, body, status) => ({
  status: status || 200, type: 'text/html; charset=UTF-8',
  body: `<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">` +
    `<title>${escapeHtml(title)}</title></head><body><h3>${escapeHtml(title)}</h3>${body}</body></html>`,
});
const notFound = () => ({ status: 404, type: 'text/plain; charset=UTF-8', body: 'not found' });

const findUser = id => state.users.find(u => u.userId === String(id) && !u.pending);
const userByMobile = m => state.users.find(u => u.mobile === m && !u.pending);
const patientName = id => (state.patients.find(p => p.patientId === Number(id)) || { name: '患者' + id }).name;

// The user a request acts for: its token must have been issued for that userId.
function auth(p) {
  const uid = p.token && tokens.get(p.token);
  if (!uid || (p.userId && p.userId !== uid)) return null;
  return findUser(uid) || null;
}

function issueToken(userId) {
  const t = crypto.randomBytes(16).toString('hex');
  tokens.set(t, userId);
  return t;
}

function userJson(u) {
  return {
    userId: u.userId, username: u.mobile, mobile: u.mobile, realname: u.realname || '',
    jobNumber: u.jobNumber || '', departName: u.departName || '', profSubspecialty: u.profSubspecialty || '',
    position: u.position || '', label: u.label || '', role: u.role,
    idPatientArchive: u.idPatientArchive || null, idCard: u.idCard || null,
    isAccept: u.isAccept, receiveMessageFlag: u.receiveMessageFlag, isFree: u.isFree,
    capacity: u.capacity, workDay: u.workDay, startTime: u.startTime, endTime: u.endTime,
    startTime2: u.startTime2, endTime2: u.endTime2, schedule: u.schedule,
  };
}

function newUser(mobile) {
  const u = {
    userId: String(state.next.user++), mobile, password: null, pending: true, realname: '', jobNumber: '',
    departName: '', profSubspecialty: '', position: '', label: '', role: 1, isAccept: 1,
    receiveMessageFlag: 1, followUpMessageFlag: 1, motionMonitorFlag: 0, isFree: 0, capacity: 0,
    workDay: '', startTime: '', endTime: '', startTime2: '', endTime2: '', schedule: '{"worktimes":[]}',
  };
  state.users.push(u);
  return u;
}

// ---------------------------------------------------------------- consultations

const unreadRecords = c => c.records.filter(r => r.type === 1 && !r.read);
const isOpen = c => c.status === 1 || c.status === 2;

function endConsult(c, reason, byTimeout) {
  c.status = 3;
  c.endReason = reason || '';
  c.endedByTimeout = !!byTimeout;
  c.endTime = Date.now();
  if (c.ispaid && c.fee > 0) {
    state.fees.push({ id: state.next.fee++, doctorId: c.doctorId, time: Date.now(), fee: c.fee,
      name: patientName(c.patientId) + ' 图文咨询', received: false, consultId: c.id });
  }
}

// A paid consultation ends by itself when its time (consultDocTime seconds from payment) is over.
function expire() {
  for (const c of state.consultations) {
    if (isOpen(c) && c.ispaid && c.paidTime && Date.now() > c.paidTime + c.consultDocTime * 1000) {
      endConsult(c, '咨询时间已到', true);
    }
  }
}

function askRow(c) {
  const last = c.records[c.records.length - 1];
  return {
    id: c.id, title: c.title, content: c.records[0].content, ispaid: c.ispaid, score: c.score,
    type: c.status, opera: isOpen(c) ? 1 : 0, isRead: unreadRecords(c).length === 0,
    answerCount: String(c.records.filter(r => r.type === 2).length),
    createTime: fmtDate(c.createTime), latestTime: fmtDate(last.createTime),
  };
}

function recordRow(r) {
  return {
    recordId: r.id, type: r.type, content: urlEncode(r.content), createTime: fmtDate(r.createTime),
    consultAtts: r.atts.map(a => ({
      id: a.id, name: a.name, path: a.path, type: a.type, length: a.length, isRead: a.isRead,
      typeName: a.type === 2 ? 'voice' : 'picture', description: '',
    })),
  };
}

function doctorConsult(u, id) {
  return state.consultations.find(c => c.id === Number(id) && c.doctorId === u.userId);
}

function placeholderAtts(n, voiceLength, prefix) {
  const atts = [];
  for (let i = 0; i < n; i++) {
    const id = state.next.att++;
    atts.push({ id, type: 1, name: `图片${i + 1}.png`, path: `/healthy/upload/consult/${prefix}_${id}.png`, length: 0, isRead: true });
  }
  if (voiceLength > 0) {
    const id = state.next.att++;
    atts.push({ id, type: 2, name: 'voice.amr', path: `/healthy/upload/consult/${prefix}_${id}.amr`, length: voiceLength, isRead: false });
  }
  return atts;
}

// ---------------------------------------------------------------- push (socket.io 2)

const sockets = new Map(); // user_id -> Set of sockets

function emitPush(push) {
  const set = sockets.get(push.userId);
  if (!set) return 0;
  for (const s of set) {
    s.emit('news', { content: { message: push.message, extend: { function_type: push.functionType } } }, { pushId: push.pushId });
  }
  return set.size;
}

// Pushes stay pending until acknowledged and are sent again when the user connects.
function push(userId, functionType, message) {
  const p = { pushId: nextPushId++, userId: String(userId), functionType, message, time: fmtDate(Date.now(), true) };
  pendingPushes.set(p.pushId, p);
  p.sentTo = emitPush(p);
  state.pushes.push(p);
  console.log(`push ${p.pushId} to ${p.userId} (${functionType}): ${message} -> ${p.sentTo} socket(s)`);
  return p;
}

// ---------------------------------------------------------------- PNG, AMR

const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function pngChunk(type, data) {
  const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
  const td = Buffer.concat([Buffer.from(type, 'ascii'), data]);
  const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(td));
  return Buffer.concat([len, td, crc]);
}
// A small RGB picture whose colour follows the name: stands in for pictures referenced in the data.
function placeholderPng(name, size = 96) {
  const h = crypto.createHash('md5').update(name).digest();
  const rows = [];
  for (let y = 0; y < size; y++) {
    const row = Buffer.alloc(1 + size * 3);
    for (let x = 0; x < size; x++) {
      const border = x < 4 || y < 4 || x >= size - 4 || y >= size - 4;
      const stripe = ((x + y) >> 3) % 2 === 0;
      const k = border ? 0.5 : stripe ? 1 : 0.8;
      row[1 + x * 3] = h[0] * k; row[2 + x * 3] = h[1] * k; row[3 + x * 3] = h[2] * k;
    }
    rows.push(row);
  }
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4);
  ihdr[8] = 8; ihdr[9] = 2; // 8 bit, RGB
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    pngChunk('IHDR', ihdr), pngChunk('IDAT', zlib.deflateSync(Buffer.concat(rows))), pngChunk('IEND', Buffer.alloc(0))]);
}
// AMR-NB file of "no data" frames (20 ms each): stands in for voice clips referenced in the data.
const placeholderAmr = seconds => Buffer.concat([Buffer.from('#!AMR\n'), Buffer.alloc(50 * seconds, 0x7c)]);

function captchaPng(text) {
  const p = new Captcha(80, 30, text);
  p.color(255, 255, 255, 255);
  p.color(40, 60, 140, 255);
  return Buffer.from(p.getBase64(), 'base64');
}

const TYPES = { '.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.gif': 'image/gif', '.amr': 'audio/amr', '.apk': 'application/vnd.android.package-archive' };
const typeOf = name => TYPES[path.extname(name).toLowerCase()] || 'application/octet-stream';

// Keeps uploaded files; answers the paths they are served under.
function storeUploads(files, dir) {
  return files.map(f => {
    let ext = path.extname(f.filename || '').toLowerCase();
    if (!ext) ext = f.mimeType === 'image/png' ? '.png' : f.mimeType && f.mimeType.startsWith('audio') ? '.amr' : '.jpg';
    const p = `/healthy/upload/${dir}/${Date.now()}_${crypto.randomBytes(4).toString('hex')}${ext}`;
    uploads.set(p, { data: f.data, type: f.mimeType && f.mimeType !== 'application/octet-stream' ? f.mimeType : typeOf(p) });
    console.log(`upload stored: ${p} (${f.data.length} bytes, ${f.filename || 'no name'})`);
    return { path: p, name: f.filename || path.basename(p) };
  });
}

// ---------------------------------------------------------------- API routes (path under /healthy/)

const api = {};

api['user/user_loginByDoctor.action'] = p => {
  const u = userByMobile(p.username);
  if (!u || !p.password || u.password !== p.password) return fail('用户名或密码错误');
  return ok({ token: issueToken(u.userId), userId: u.userId, name: u.realname, role: u.role });
};

api['user/user_getAuthenticodeRandom.action'] = () => {
  for (const [k, v] of captchas) if (Date.now() - v.createdAt > CODE_TTL_MS) captchas.delete(k);
  const uuid = crypto.randomUUID();
  const text = String(crypto.randomInt(1000, 10000));
  captchas.set(uuid, { text, createdAt: Date.now() });
  return ok({ uuid, authenticodeUrl: `/healthy/user/authenticode?uuid=${uuid}` });
};

api['user/authenticode'] = p => {
  const c = captchas.get(p.uuid);
  if (!c) return notFound();
  return { type: 'image/png', body: captchaPng(c.text) };
};

api['user/user_getPhoneCode.action'] = p => {
  const mobile = p.mobile || '';
  const type = Number(p.type);
  if (!/^1\d{10}$/.test(mobile)) return fail('请输入正确的手机号');
  if (p.uuid) { // the captcha check; RegisterSecurityCode's resend sends no uuid
    const c = captchas.get(p.uuid);
    captchas.delete(p.uuid); // one try per captcha
    if (!c) return fail('图形验证码已失效，请刷新');
    let plain = null;
    try {
      plain = crypto.privateDecrypt({ key: PRIVATE_KEY, padding: crypto.constants.RSA_PKCS1_OAEP_PADDING },
        Buffer.from(p.authenticode || '', 'base64')).toString('utf8');
    } catch (e) { plain = null; }
    if (plain !== c.text + mobile.slice(-4)) return fail('图形验证码错误');
  }
  let account = userByMobile(mobile);
  let userId;
  if (type === 1) {
    if (account) return fail('该手机号已注册');
    account = state.users.find(u => u.mobile === mobile && u.pending) || newUser(mobile);
    userId = account.userId;
  } else if (type === 2) {
    if (!account || (p.userId && p.userId !== account.userId)) return fail('手机号与当前账号绑定的手机号不一致');
    userId = account.userId;
  } else if (type === 3) {
    if (!account) return fail('该手机号未注册');
    userId = account.userId;
  } else if (type === 4) {
    if (account) return fail('该手机号已被使用');
    userId = p.userId || null;
  } else {
    return fail('验证码类型错误');
  }
  const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
  codes.set(mobile, { code, type, sentAt: Date.now() });
  console.log(`SMS to ${mobile}: verification code ${code} (type ${type})`);
  return ok({ verificationCode: code, mobile, userId });
};

function codeMatches(mobile, code) {
  const c = codes.get(mobile);
  return !!c && !c.used && !!code && c.code === code && Date.now() - c.sentAt < CODE_TTL_MS;
}

api['user/user_addUser.action'] = p => {
  const u = state.users.find(x => x.userId === p.userId);
  if (!u) return fail('用户不存在');
  if (!p.password) return fail('请输入密码');
  if (p.password !== p.confirmPassword) return fail('两次输入的密码不一致');
  if (!codeMatches(u.mobile, p.verificationCode)) return fail('短信验证码错误或已过期');
  u.password = p.password;
  u.pending = false;
  codes.get(u.mobile).used = true; // a code works once
  console.log(`account ${u.userId} (${u.mobile}): password set`);
  return ok({ token: issueToken(u.userId), mobile: u.mobile, userId: u.userId });
};

api['user/user_changeMobileByDoc.action'] = p => {
  const u = findUser(p.userId);
  if (!u) return fail('用户不存在');
  const m = p.newMobile || '';
  if (!/^1\d{10}$/.test(m)) return fail('请输入正确的手机号');
  if (userByMobile(m)) return fail('该手机号已被使用');
  if (!codeMatches(m, p.verificationCode)) return fail('短信验证码错误或已过期');
  codes.get(m).used = true;
  console.log(`account ${u.userId}: mobile ${u.mobile} -> ${m}`);
  u.mobile = m;
  return ok({ mobile: m });
};

api['user/user_getUserInfoByDoc.action'] = p => {
  const u = auth(p);
  return u ? ok(userJson(u)) : notLogin();
};

api['user/user_updateUserInfoByDoc.action'] = p => {
  const u = auth(p);
  if (!u) return notLogin();
  const changes = {};
  for (const k of ['workDay', 'startTime', 'endTime', 'startTime2', 'endTime2']) {
    if (p[k] !== undefined) changes[k] = p[k].replace(/,+$/, '');
  }
  for (const k of ['isAccept', 'receiveMessageFlag', 'isFree']) {
    if (p[k] !== undefined) {
      if (p[k] !== '0' && p[k] !== '1') return fail('参数错误');
      changes[k] = Number(p[k]);
    }
  }
  if (p.capacity !== undefined && p.capacity !== '') {
    if (!/^\d+$/.test(p.capacity)) return fail('接诊人数须为数字');
    changes.capacity = Number(p.capacity);
  }
  if (p.schedule !== undefined) {
    let sent;
    try { sent = JSON.parse(p.schedule).worktimes; } catch (e) { sent = null; }
    if (!Array.isArray(sent)) return fail('排班格式错误');
    let have = [];
    try { have = JSON.parse(u.schedule).worktimes || []; } catch (e) { have = []; }
    for (const w of sent) {
      const day = Number(w.workday);
      if (!(day >= 1 && day <= 7)) return fail('排班格式错误');
      have = have.filter(x => Number(x.workday) !== day).concat([Object.assign({}, w, { workday: day })]);
    }
    have.sort((a, b) => a.workday - b.workday);
    changes.schedule = JSON.stringify({ worktimes: have });
  }
  Object.assign(u, changes);
  console.log(`account ${u.userId} updated: ${Object.keys(changes).join(', ') || '(nothing)'}`);
  return ok({});
};

api['feedback/feedback_doFeedback.action'] = p => {
  const content = (p.feedbackContent || '').trim();
  if (!content) return fail('请填写反馈内容');
  const f = { userId: p.userId || null, content, time: fmtDate(Date.now(), true) };
  state.feedback.push(f);
  console.log(`feedback from ${f.userId || 'anonymous'}: ${content}`);
  return ok({});
};

api['doc/consult/getConsultByDoctor.action'] = p => {
  const u = auth(p);
  if (!u) return notLogin();
  expire();
  const type = Number(p.type);
  if (![1, 2, 3].includes(type)) return fail('参数错误');
  const page = Math.max(1, Number(p.page) || 1);
  const limit = Math.max(1, Number(p.limit) || 10);
  const mine = state.consultations.filter(c => c.doctorId === u.userId);
  const list = mine.filter(c => c.status === type)
    .sort((a, b) => b.records[b.records.length - 1].createTime - a.records[a.records.length - 1].createTime);
  return ok({
    rows: list.slice((page - 1) * limit, page * limit).map(askRow),
    total: list.length,
    sum: mine.filter(c => c.status === 2 && unreadRecords(c).length > 0).length,
    queueSize: mine.filter(c => c.status === 1).length,
  });
};

api['doc/consult/getConsultInfoByDoctorNew.action'] = p => {
  const u = auth(p);
  if (!u) return notLogin();
  expire();
  const c = doctorConsult(u, p.consultId);
  if (!c) return fail('咨询不存在');
  const limit = Math.max(1, Number(p.limit) || 10);
  const before = p.id === undefined || p.id === '' ? -1 : Number(p.id);
  const others = c.records.slice(1);
  let rows;
  if (before === -1) { // full load: the question first, then the newest records
    rows = [c.records[0]].concat(others.slice(-limit));
    for (const r of c.records) if (r.type === 1) r.read = true;
  } else {
    rows = others.filter(r => r.id < before).slice(-limit);
  }
  const result = {
    rows: rows.map(recordRow),
    idRows: state.archives.filter(a => a.idPatient === c.patientId)
      .sort((a, b) => b.dateFinalExamed.localeCompare(a.dateFinalExamed))
      .map(a => ({ idRow: a.idRow, idPatient: a.idPatient, hospitalName: a.hospitalName, dateFinalExamed: a.dateFinalExamed,
        thumbnailPath: a.thumbnailPath, examUserId: a.examUserId, sex: a.sex, age: a.age })),
    ispaid: c.ispaid,
    status: c.status,
    timeOut: c.status === 3 ? (c.endedByTimeout ? 1 : 2) : 0,
  };
  if (c.ispaid) {
    result.paidTime = fmtDate(c.paidTime, true);
    result.consultDocTime = c.consultDocTime;
  }
  return ok(result);
};

api['doc/consult/addAnswer.action'] = (p, files) => {
  const u = auth(p);
  if (!u) return notLogin();
  expire();
  const c = doctorConsult(u, p.consultId);
  if (!c) return fail('咨询不存在');
  if (c.status === 3) return fail('咨询已结束，不能回复');
  if (c.status === 4) return fail('咨询已移交平台处理，不能回复');
  const text = p.content ? urlDecode(p.content) : '';
  const type = Number(p.type) === 2 ? 2 : 1;
  if (!files.length && !text.trim()) return fail('请填写回复内容');
  const stored = storeUploads(files, 'consult');
  const r = {
    id: state.next.record++, type: 2, content: text, createTime: Date.now(), read: true,
    atts: stored.map(s => ({ id: state.next.att++, type, name: s.name, path: s.path,
      length: type === 2 ? Number(p.length) || 0 : 0, isRead: true })),
  };
  c.records.push(r);
  if (c.status === 1) c.status = 2;
  console.log(`answer ${r.id} to consultation ${c.id}: ${text || stored.length + ' file(s)'}`);
  return ok({ recordId: r.id, paths: stored.map(s => s.path) });
};

api['doc/consult/backConsult.action'] = p => {
  const u = auth(p);
  if (!u) return notLogin();
  const c = doctorConsult(u, p.consultId);
  if (!c) return fail('咨询不存在');
  if (!isOpen(c)) return fail(c.status === 3 ? '咨询已结束' : '咨询已移交平台处理');
  c.status = 4;
  c.backReason = p.content || '';
  console.log(`consultation ${c.id} given back to the platform: ${c.backReason}`);
  return ok({});
};

api['doc/consult/terminateConsult.action'] = p => {
  const u = auth(p);
  if (!u) return notLogin();
  const c = doctorConsult(u, p.consultId);
  if (!c) return fail('咨询不存在');
  if (!isOpen(c)) return fail(c.status === 3 ? '咨询已结束' : '咨询已移交平台处理');
  endConsult(c, p.content || '', false);
  console.log(`consultation ${c.id} ended: ${c.endReason}`);
  return ok({});
};

api['consult/consult_updateConsultRecordAttr.action'] = p => {
  const u = auth(p);
  if (!u) return notLogin();
  for (const c of state.consultations.filter(x => x.doctorId === u.userId)) {
    for (const r of c.records) {
      const a = r.atts.find(x => x.id === Number(p.id));
      if (a) { a.isRead = true; return ok({ id: a.id }); }
    }
  }
  return fail('附件不存在');
};

api['user/user_getAccountByDoctor.action'] = p => {
  const u = auth(p);
  if (!u) return notLogin();
  const mine = state.fees.filter(f => f.doctorId === u.userId);
  return ok({
    totalIncome: money(mine.reduce((s, f) => s + f.fee, 0)),
    unReceived: money(mine.filter(f => !f.received).reduce((s, f) => s + f.fee, 0)),
  });
};

api['user/user_getAccountInfoByDoctor.action'] = p => {
  const u = auth(p);
  if (!u) return notLogin();
  const year = Number(p.year) || new Date().getFullYear();
  const months = new Map();
  for (const f of state.fees.filter(x => x.doctorId === u.userId && new Date(x.time).getFullYear() === year)
    .sort((a, b) => b.time - a.time)) {
    const month = fmtDate(f.time).slice(0, 7);
    if (!months.has(month)) months.set(month, []);
    months.get(month).push(f);
  }
  const rows = [...months.entries()].map(([month, fs]) => ({
    month, sum: money(fs.reduce((s, f) => s + f.fee, 0)),
    details: fs.map(f => ({ fee: money(f.fee), month, name: f.name, time: fmtDate(f.time) })),
  }));
  return ok({ rows });
};

api['version/version_checkUpdateByDoc.action'] = p => {
  const v = state.version;
  if (v && Number(p.versionCode) < v.versionCode) {
    return ok({ apkUrl: v.apkUrl, updateMessage: v.updateMessage, versionCode: v.versionCode });
  }
  return fail('已是最新版本');
};

api['download/'] = (p, files, rest) => {
  const v = state.version;
  if (!v || '/healthy/download/' + rest !== v.apkUrl) return notFound();
  return { type: TYPES['.apk'], body: Buffer.from(`stand-in apk, versionCode ${v.versionCode}\n${v.updateMessage}\n`), download: path.basename(v.apkUrl) };
};

api['upload/'] = (p, files, rest) => {
  const full = '/healthy/upload/' + rest;
  const f = uploads.get(full);
  if (f) return { type: f.type, body: f.data };
  // the seed's and the patients' attachments have no file: a placeholder of their kind
  const att = state.consultations.flatMap(c => c.records).flatMap(r => r.atts).find(a => a.path === full);
  if (!att) return notFound();
  if (att.type === 2) return { type: 'audio/amr', body: placeholderAmr(att.length) };
  return { type: 'image/png', body: placeholderPng(full) };
};

// ---------------------------------------------------------------- pages opened in WebViews

const PAGES = {
  'templates/jsp/aboutDoctor.jsp': ['关于我们', '<p>云B医生是面向医生的在线咨询工具：医生可在手机上接诊患者的图文和语音咨询，查看患者的体检档案，管理出诊时间和收入账单。</p><p>（本页由测试用的替身服务器提供。）</p>'],
  'templates/jsp/aboutCooperate.jsp': ['关于合作', '<p>欢迎医疗机构、体检中心与我们合作，共同为患者提供连续的健康管理服务。</p><p>合作咨询：请联系平台运营。</p>'],
  'templates/jsp/helpForDoc.jsp': ['使用帮助', '<ol><li>在“待接诊”中点击“接诊”回复患者，咨询即进入“进行中”。</li><li>付费咨询从付费起计时，时间到后自动结束。</li><li>不能处理的咨询可撤回给平台。</li><li>在“我的”中可以设置出诊时间、是否接诊和消息提醒。</li></ol>'],
};
for (const [k, [title, body]] of Object.entries(PAGES)) api[k] = () => html(title, body);

api['exam2/html_getExamSuggestionHtml.action'] = p => {
  if (!auth(p)) return html('登录已失效', '<p>登录已失效，请重新登录。</p>', 401);
  const a = state.archives.find(x => x.idRow === Number(p.idRow));
  if (!a || (p.examUserId && p.examUserId !== a.examUserId)) return html('报告不存在', '<p>没有找到这份体检报告。</p>', 404);
  const link = t => `<a href="http://203.0.113.10:8084/healthy/knowledge/html_getKnowledgeDetailHtml.action?term=${encodeURIComponent(t)}">${escapeHtml(t)}</a>`;
  const items = a.items.map(i => `<tr><td>${escapeHtml(i.name)}</td><td>${escapeHtml(i.result)}</td><td>${i.term ? link(i.term) : ''}</td></tr>`).join('');
  return html('体检报告', `<p>${escapeHtml(patientName(a.idPatient))}（${escapeHtml(a.sex)}，${escapeHtml(a.age)}）<br>` +
    `${escapeHtml(a.hospitalName)}　体检日期：${escapeHtml(a.dateFinalExamed)}</p>` +
    `<table border="1" cellspacing="0" cellpadding="4"><tr><th>项目</th><th>结果</th><th>名词解释</th></tr>${items}</table>` +
    `<h4>健康建议</h4><p>${escapeHtml(a.suggestion)}</p>`);
};

api['knowledge/html_getKnowledgeDetailHtml.action'] = p => {
  const text = p.term && state.knowledge[p.term];
  if (!text) return html('名词解释', `<p>暂无“${escapeHtml(p.term || '')}”的解释。</p>`, 404);
  return html(p.term, `<p>${escapeHtml(text)}</p>`);
};

// ---------------------------------------------------------------- control routes

const control = {};

control['/stub/reset'] = () => {
  resetState();
  console.log('state reset to data.json');
  return ok(true);
};

control['/stub/patient/consult'] = p => {
  const doctorId = p.userId || state.users[0].userId;
  const u = findUser(doctorId);
  if (!u) return fail('医生不存在');
  if (u.isAccept === 0) return fail('该医生暂停接诊');
  if (!p.title || !p.content) return fail('请填写标题和内容');
  const patientId = Number(p.patientId) || state.patients[0].patientId;
  const id = state.next.consult++;
  const c = {
    id, doctorId: u.userId, patientId, title: p.title, status: 1, ispaid: p.ispaid === 'true' || p.ispaid === '1',
    fee: Number(p.fee) || 30, score: 0, paidTime: null, consultDocTime: Number(p.consultDocTime) || 3600,
    createTime: Date.now(), endReason: null, backReason: null,
    records: [{ id: state.next.record++, type: 1, content: p.content, createTime: Date.now(), read: false,
      atts: placeholderAtts(Number(p.pictures) || 0, 0, id) }],
  };
  if (c.ispaid) c.paidTime = Date.now();
  state.consultations.push(c);
  push(u.userId, 'consult_add', `您有一条新的咨询：${c.title}`);
  return ok({ consultId: id });
};

control['/stub/patient/ask'] = p => {
  const c = state.consultations.find(x => x.id === Number(p.consultId));
  if (!c) return fail('咨询不存在');
  expire();
  if (!isOpen(c)) return fail('咨询已结束');
  const atts = placeholderAtts(Number(p.pictures) || 0, Number(p.voiceLength) || 0, c.id);
  if (!p.content && !atts.length) return fail('请填写内容');
  const r = { id: state.next.record++, type: 1, content: p.content || '', createTime: Date.now(), read: false, atts };
  c.records.push(r);
  push(c.doctorId, 'consult_askOrAnswer', `${patientName(c.patientId)}：${p.content || '[附件]'}`);
  return ok({ consultId: c.id, recordId: r.id });
};

control['/stub/patient/pay'] = p => {
  const c = state.consultations.find(x => x.id === Number(p.consultId));
  if (!c) return fail('咨询不存在');
  if (!isOpen(c)) return fail('咨询已结束');
  if (c.ispaid) return fail('已付费');
  c.ispaid = true;
  c.paidTime = Date.now();
  push(c.doctorId, 'consult', `${patientName(c.patientId)}已为咨询“${c.title}”付费`);
  return ok({ consultId: c.id, paidTime: fmtDate(c.paidTime, true) });
};

control['/stub/version'] = p => {
  const code = Number(p.versionCode);
  if (!code) { state.version = null; return ok({ version: null }); }
  state.version = { versionCode: code, updateMessage: p.updateMessage || `新版本 ${code}`,
    apkUrl: `/healthy/download/cloudbdoctor_${code}.apk` };
  console.log(`now holding version ${code}: ${state.version.updateMessage}`);
  return ok(state.version);
};

control['/stub/sms'] = p => {
  const c = codes.get(p.mobile || '');
  if (!c) return fail('没有发给该手机号的验证码');
  return ok({ mobile: p.mobile, verificationCode: c.code, type: c.type, used: !!c.used, sentAt: fmtDate(c.sentAt, true) });
};

control['/stub/captcha'] = p => {
  const c = captchas.get(p.uuid || '');
  return c ? ok({ uuid: p.uuid, text: c.text }) : fail('没有这个验证码');
};

control['/stub/state'] = () => ok(Object.assign({}, state, {
  tokens: [...tokens.entries()].map(([token, userId]) => ({ token, userId })),
  uploads: [...uploads.keys()],
  pendingPushes: [...pendingPushes.keys()],
  connected: [...sockets.entries()].map(([userId, set]) => ({ userId, sockets: set.size })),
}));

// ---------------------------------------------------------------- HTTP

function readParams(req, callback) {
  const url = new URL(req.url, 'http://stub');
  const params = {};
  for (const [k, v] of url.searchParams) params[k] = v;
  const files = [];
  const ctype = (req.headers['content-type'] || '').toLowerCase();
  const done = err => {
    for (const k of Object.keys(params)) if (params[k] === 'null') delete params[k]; // a Java null sent as text
    callback(err, url.pathname, params, files);
  };
  if (ctype.startsWith('multipart/form-data')) {
    let bb;
    try { bb = Busboy({ headers: req.headers, defParamCharset: 'utf8', limits: { fileSize: 20 * 1024 * 1024 } }); } catch (e) { return done(e); }
    bb.on('field', (name, value) => { params[name] = value; });
    bb.on('file', (name, stream, info) => {
      const chunks = [];
      stream.on('data', d => chunks.push(d));
      stream.on('end', () => {
        const data = Buffer.concat(chunks);
        if (data.length || info.filename) files.push({ field: name, filename: info.filename, mimeType: info.mimeType, data });
      });
    });
    bb.on('close', () => done(null));
    bb.on('error', e => done(e));
    req.pipe(bb);
    return;
  }
  const chunks = [];
  req.on('data', d => chunks.push(d));
  req.on('end', () => {
    const body = Buffer.concat(chunks).toString('utf8');
    try {
      if (ctype.includes('json') && body.trim()) Object.assign(params, JSON.parse(body));
      else if (body) for (const [k, v] of new URLSearchParams(body)) params[k] = v;
      for (const k of Object.keys(params)) if (params[k] !== null && typeof params[k] !== 'string') params[k] = String(params[k]);
      done(null);
    } catch (e) { done(e); }
  });
  req.on('error', done);
}

function send(res, out) {
  if (out.json) {
    res.writeHead(out.status || 200, { 'Content-Type': 'application/json; charset=UTF-8' });
    res.end(JSON.stringify(out.json));
    return;
  }
  const headers = { 'Content-Type': out.type || 'application/octet-stream', 'Content-Length': Buffer.byteLength(out.body) };
  if (out.download) headers['Content-Disposition'] = `attachment; filename="${out.download}"`;
  res.writeHead(out.status || 200, headers);
  res.end(out.body);
}

function route(pathname, params, files) {
  if (control[pathname]) return control[pathname](params, files);
  if (!pathname.startsWith('/healthy/')) return notFound();
  const rel = pathname.slice('/healthy/'.length);
  if (api[rel]) return api[rel](params, files, '');
  for (const prefix of ['upload/', 'download/']) {
    if (rel.startsWith(prefix)) return api[prefix](params, files, rel.slice(prefix.length));
  }
  return notFound();
}

const server = http.createServer((req, res) => {
  readParams(req, (err, pathname, params, files) => {
    if (err) { send(res, { status: 400, type: 'text/plain; charset=UTF-8', body: 'bad request: ' + err.message }); return; }
    let out;
    try { out = route(pathname, params, files); } catch (e) {
      console.log('error: ' + (e.stack || e));
      out = { status: 500, type: 'text/plain; charset=UTF-8', body: 'stand-in error' };
    }
    send(res, out);
  });
});

const io = socketio(server, { transports: ['polling'], serveClient: false });
// After socket.io has attached (engine.io takes over the 'request' listeners then): turn the
// proxy's absolute form into a path, for engine.io and for the routes above.
server.prependListener('request', req => {
  const line = `${req.method} ${req.url}`;
  req.url = req.url.replace(/^https?:\/\/[^/]+/, '') || '/';
  if (!(req.url.startsWith('/socket.io/') && /[?&]sid=/.test(req.url))) console.log(line); // not every poll
});

io.on('connection', socket => {
  const uid = String(socket.handshake.query.user_id || '');
  if (!sockets.has(uid)) sockets.set(uid, new Set());
  sockets.get(uid).add(socket);
  console.log(`push: user ${uid} connected (${socket.id})`);
  socket.on('pushAck', data => {
    console.log(`pushAck from ${uid}: ${JSON.stringify(data)}`);
    state.pushAcks.push({ userId: uid, data, time: fmtDate(Date.now(), true) });
    const id = data && Number(data.pushId);
    if (id) pendingPushes.delete(id);
  });
  socket.on('disconnect', reason => {
    const set = sockets.get(uid);
    if (set) { set.delete(socket); if (!set.size) sockets.delete(uid); }
    console.log(`push: user ${uid} disconnected (${reason})`);
  });
  for (const p of pendingPushes.values()) {
    if (p.userId === uid) {
      socket.emit('news', { content: { message: p.message, extend: { function_type: p.functionType } } }, { pushId: p.pushId });
    }
  }
});

resetState();
server.listen(PORT, HOST, () => {
  console.log(`stub listening on ${PORT}`);
});
