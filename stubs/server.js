// Stand-in for the control panel server, which this project does not hold (it commands the door
// locks). It answers the app's API calls from data.json and what each request carries; a booking
// extended through auto_extension is kept in memory until the server stops.
// Start: node stubs/server.js [data file]   (port: PORT, default 18080, the one strings.xml names)
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const port = Number(process.env.PORT || 18080);
const data = JSON.parse(fs.readFileSync(process.argv[2] || path.join(__dirname, 'data.json'), 'utf8'));
const image = path.join(__dirname, '..', 'src', 'main', 'res', 'drawable', 'pattern_password_img.png');
const EXTENSION_MINUTES = 30;

function panelOf(terminalId) {
  const id = data.terminals[terminalId];
  return id === undefined ? null : { id, ...data.panels[id] };
}

function regists(req) {
  const panel = panelOf(req.terminal_id);
  if (!panel) return { status: '1', message: '' };
  const reply = { status: '0', control_panel_id: panel.id, control_panel_image_url: `http://localhost:${port}/image.png` };
  for (const key of ['control_panel_service_name', 'control_panel_name', 'mac_address', 'reception_set_id',
    'floor_list_id', 'qr_auth', 'screen_saver_flag', 'screen_saver_text']) {
    reply[key] = panel[key];
  }
  return reply;
}

// unlock (pattern and password) and qr (QR password) share the rules; only the match differs.
function unlock(req, matches) {
  const panel = panelOf(req.terminal_id);
  if (!panel) return { status: '1', message: '' };
  const user = data.users.find((u) => u.control_panel_id === panel.id && matches(u));
  if (!user) return { status: '1', message: '認証に失敗しました。' };
  const now = Date.now();
  const booking = data.reservations.find((r) => r.user_id === user.user_id && r.control_panel_id === panel.id
    && Date.parse(r.start) <= now);
  if (booking && Date.parse(booking.end) >= now) {
    const reply = { status: '0', message: '解錠しました。' };
    if (req.unlock_permission !== '1') reply.param = { reservation_id: booking.reservation_id, user_id: user.user_id };
    return reply;
  }
  if (booking) {
    return { status: '-1', message: '予約時間を過ぎています。', param: { reservation_id: booking.reservation_id, user_id: user.user_id } };
  }
  if (panel.bookable) {
    return { status: '-1', message: '予約がありません。', param: { ...panel.bookable, user_id: user.user_id } };
  }
  return { status: '0', message: '解錠しました。' };
}

function autoExtension(req) {
  const booking = panelOf(req.terminal_id) && data.reservations.find((r) => r.reservation_id === req.reservation_id);
  if (!booking) return { status: '1', message: '予約が見つかりません。' };
  booking.end = new Date(Date.now() + EXTENSION_MINUTES * 60000).toISOString();
  return { status: '0', message: '' };
}

function reception(req) {
  const panel = panelOf(req.terminal_id);
  if (!panel) return { status: '1', message: '' };
  if (req.update_time === panel.reception.update_time) return '{}';
  return { status: '0', ...panel.reception };
}

const api = {
  '/api/terminal/regists': regists,
  '/api/terminal/unlock': (req) => unlock(req, (u) => u.key_pattern === req.key_pattern && u.key_password === req.key_password),
  '/api/terminal/qr': (req) => unlock(req, (u) => u.qr_password === req.qr_password),
  '/api/terminal/auto_extension': autoExtension,
  '/api/terminal/reception': reception,
};

http.createServer((request, response) => {
  let body = '';
  request.on('data', (chunk) => { body += chunk; });
  request.on('end', () => {
    const url = new URL(request.url, `http://localhost:${port}`);
    if (url.pathname === '/image.png') {
      response.writeHead(200, { 'Content-Type': 'image/png' });
      response.end(fs.readFileSync(image));
      return;
    }
    const handler = api[url.pathname];
    let json;
    try {
      json = JSON.parse(new URLSearchParams(body).get('json'));
    } catch (e) {
      json = null;
    }
    if (request.method !== 'POST' || !handler || !json) {
      response.writeHead(404);
      response.end();
      return;
    }
    const reply = JSON.stringify(handler(json));
    console.log(`${url.pathname} ${JSON.stringify(json)} -> ${reply}`);
    response.writeHead(200, { 'Content-Type': 'application/json; charset=utf-8' });
    response.end(reply);
  });
}).listen(port, 'localhost', () => console.log(`API stand-in on http://localhost:${port}/`));
