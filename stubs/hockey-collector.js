// Stand-in for HockeyApp's crash API, which is gone: a small crash collector on 127.0.0.1. It
// accepts crash logs posted to /api/2/apps/<app id>/crashes/ (form-encoded, the log in field
// "raw"), keeps each one, and lists them as JSON, oldest first, at GET /crashes.
const http = require('http');

const crashes = [];
http.createServer((req, res) => {
  const upload = req.url.match(/^\/api\/2\/apps\/([^/]+)\/crashes\/?$/);
  if (req.method === 'POST' && upload) {
    let body = '';
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
      const raw = new URLSearchParams(body).get('raw');
      if (raw === null) {
        res.writeHead(422).end();
        return;
      }
      crashes.push({ app: upload[1], raw });
      res.writeHead(201, { 'Content-Type': 'application/json' }).end(JSON.stringify({ id: crashes.length }));
    });
  } else if (req.method === 'GET' && req.url === '/crashes') {
    res.writeHead(200, { 'Content-Type': 'application/json' }).end(JSON.stringify(crashes));
  } else {
    res.writeHead(404).end();
  }
}).listen(Number(process.env.PORT || 8042), '127.0.0.1');
