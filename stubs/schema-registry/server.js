// Stand-in for a schema registry server (its REST API as the program's Avro codecs and the
// client classes in ../schema-registry-client call it), kept in memory.
//
//   node server.js [port] [basic user:password | bearer token]
//
// Port 0 (the default) picks a free port; the first line printed is "listening <port>".
// With basic or bearer, every request must carry the matching Authorization header.
// POST /subjects/{s}/versions takes {"schema": "...", "id": n?}; "id" registers under that id.
'use strict';
const http = require('http');

const port = Number(process.argv[2] || 0);
const scheme = (process.argv[3] || '').toLowerCase();
const secret = process.argv[4] || '';
const expected = scheme === 'basic' ? 'Basic ' + Buffer.from(secret).toString('base64')
  : scheme === 'bearer' ? 'Bearer ' + secret : null;

const subjects = new Map(); // subject -> [id of version 1, id of version 2, ...]
const schemas = new Map();  // id -> schema text
let nextId = 1;

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/vnd.schemaregistry.v1+json' });
  res.end(JSON.stringify(body));
}

function error(res, status, code, message) {
  send(res, status, { error_code: code, message });
}

function register(subject, text, wantedId) {
  let id = wantedId;
  if (id == null) {
    for (const [known, schema] of schemas) if (schema === text) id = known;
  }
  if (id == null) {
    while (schemas.has(nextId)) nextId++;
    id = nextId;
  }
  schemas.set(id, text);
  const versions = subjects.get(subject) || [];
  if (!versions.includes(id)) versions.push(id);
  subjects.set(subject, versions);
  return id;
}

function handle(req, res, body) {
  if (expected && req.headers.authorization !== expected) {
    return error(res, 401, 401, 'Unauthorized');
  }
  const url = new URL(req.url, 'http://localhost');
  const parts = url.pathname.split('/').filter(p => p.length > 0).map(decodeURIComponent);

  if (req.method === 'GET' && parts.length === 1 && parts[0] === 'subjects') {
    return send(res, 200, [...subjects.keys()]);
  }
  if (req.method === 'GET' && parts.length === 4 && parts[0] === 'subjects' && parts[2] === 'versions') {
    const versions = subjects.get(parts[1]);
    if (!versions) return error(res, 404, 40401, `Subject '${parts[1]}' not found.`);
    const version = parts[3] === 'latest' ? versions.length : Number(parts[3]);
    if (!(version >= 1 && version <= versions.length)) {
      return error(res, 404, 40402, `Version ${parts[3]} not found.`);
    }
    const id = versions[version - 1];
    return send(res, 200, { subject: parts[1], version, id, schema: schemas.get(id) });
  }
  if (req.method === 'GET' && parts.length === 3 && parts[0] === 'schemas' && parts[1] === 'ids') {
    const id = Number(parts[2]);
    const subject = url.searchParams.get('subject');
    const inSubject = subject === null || (subjects.get(subject) || []).includes(id);
    if (!schemas.has(id) || !inSubject) return error(res, 404, 40403, `Schema ${parts[2]} not found`);
    return send(res, 200, { schema: schemas.get(id) });
  }
  if (req.method === 'POST' && parts.length === 3 && parts[0] === 'subjects' && parts[2] === 'versions') {
    let request;
    try {
      request = JSON.parse(body);
      JSON.parse(request.schema);
    } catch (e) {
      return error(res, 422, 42201, 'Invalid schema: ' + e.message);
    }
    return send(res, 200, { id: register(parts[1], request.schema, request.id) });
  }
  return error(res, 404, 404, 'HTTP 404 Not Found');
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', chunk => chunks.push(chunk));
  req.on('end', () => handle(req, res, Buffer.concat(chunks).toString('utf8')));
});
server.listen(port, '127.0.0.1', () => console.log('listening ' + server.address().port));
