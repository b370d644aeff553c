/*
 * Stand-in for the app's backend server (local only).
 *
 * The app talks to its backend through the Parse Android SDK. This file runs the real
 * parse-server package (7.5.x) on PostgreSQL on this machine, with the backend's cloud code
 * replaced by ../cloud/main.js (written from the app's callers) and the SMS and voice-call
 * gateways replaced by stand-ins inside that cloud code.
 *
 *   URL            http://localhost:1337/parse   (listens on 127.0.0.1)
 *   applicationId  liltrips
 *   clientKey      liltrips-client-key           (what the app sends)
 *   masterKey      liltrips-master-key           (server, seed and tests only; from 127.0.0.1/::1)
 *   maintenanceKey liltrips-maintenance-key      (seed only; from 127.0.0.1/::1)
 *
 * Start it with stubs/backend.sh start (or `node index.js` from this folder).
 */
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

// Files (e.g. a child's Photo) and logs are kept next to this file, whatever the caller's cwd.
process.chdir(__dirname);

const PORT = 1337;
const HOST = '127.0.0.1';
const MOUNT = '/parse';

const config = {
  databaseURI: process.env.LILTRIPS_DATABASE_URI || 'postgres://liltrips:liltrips@localhost:5432/liltrips',
  appId: 'liltrips',
  clientKey: 'liltrips-client-key',
  masterKey: 'liltrips-master-key',
  masterKeyIps: ['127.0.0.1', '::1'],
  // Lets seed.js give its rows fixed ids, and (with the maintenance key) past createdAt dates
  // for the trip log and recorded locations. Rows the app creates still get generated ids.
  allowCustomObjectId: true,
  maintenanceKey: 'liltrips-maintenance-key',
  maintenanceKeyIps: ['127.0.0.1', '::1'],
  serverURL: 'http://' + HOST + ':' + PORT + MOUNT,
  publicServerURL: 'http://localhost:' + PORT + MOUNT,
  cloud: path.join(__dirname, '..', 'cloud', 'main.js'),
  // The app creates GPSTrackerData, TripTechnicalLog and TransportStopLog rows itself.
  allowClientClassCreation: true,
  // EnterPhoneNumberActivity looks a user up by username before it logs in, with no session yet.
  enforcePrivateUsers: false,
  filesAdapter: new FSFilesAdapter(),
  logsFolder: path.join(__dirname, 'logs'),
  logLevel: process.env.LILTRIPS_LOG_LEVEL || 'warn',
};

async function main() {
  const server = new ParseServer(config);
  await server.start();
  const app = express();
  app.use(MOUNT, server.app);
  app.listen(PORT, HOST, () => {
    console.log('backend stand-in listening on http://' + HOST + ':' + PORT + MOUNT);
  });
}

main().catch((error) => {
  console.error('backend stand-in failed to start:', error);
  process.exit(1);
});
