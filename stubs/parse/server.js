// Stand-in for the game's hosted Parse service, which is gone: parse-server on the local
// PostgreSQL, listening on 127.0.0.1 only, with the game's cloud code stand-in (cloud.js).
const { ParseServer } = require('parse-server');

ParseServer.startApp({
  appId: 'sorcery',
  clientKey: 'sorcery-client',
  masterKey: 'sorcery-master',
  databaseURI: process.env.DATABASE_URI || 'postgres://sorcery:sorcery@127.0.0.1:5432/sorcery',
  serverURL: 'http://127.0.0.1:1337/parse',
  cloud: __dirname + '/cloud.js',
  // The SDK's first save of a class creates it.
  allowClientClassCreation: true,
  // Cloud code reaches the data over HTTP: 9.10.0's in-process route lookup fails.
  directAccess: false,
  mountPath: '/parse',
  host: '127.0.0.1',
  port: 1337,
});
