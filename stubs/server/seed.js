/*
 * Seed data for the local stand-in of the app's backend (see index.js).
 *
 * Idempotent: every class listed in WIPED_CLASSES is emptied, then the seeded rows are created
 * again with the same fixed object ids. Rows the app or the cloud code wrote (trip status, codes,
 * SMS/voice stand-in records, logs, locations) are wiped too. Parse users (_User, _Session) are
 * kept: the app signs users up with username = password = their staff/teacher object id, and
 * those ids stay the same across seeds.
 *
 * Run (the server must be up):  node stubs/server/seed.js   or   stubs/backend.sh seed
 *
 * Phone numbers (what to type on the phone-number screen) and object ids:
 *   9000000001  driver          TransportStaff  staffDriver1  role "5"  Ravi Kumar
 *   9000000006  second driver   TransportStaff  staffDriver2  role "5"  Arjun Singh
 *   9000000002  helper          TransportStaff  staffHelper1  role "6"  Sita Devi
 *   9000000003  transport head  TransportStaff  staffHead001  role "7"  Mohan Rao
 *   9000000004  teacher         Teacher         teacherRole2  Role 2    Anita Sharma
 *   9000000005  teacher         Teacher         teacherRole3  Role 3    Kavita Iyer
 *   any other number is unknown. The sign-in code is random: read it from SmsStandIn (message
 *   "Code NNNN is your sign-in code") or OtpRequest {userObjectId, otp} with the master key.
 *
 * Institute "institute001" with two schools: schoolNorth1 "North Branch", schoolSouth1 "South Branch".
 * Trips (tripType 1 pickup trip, 2 drop trip; frequency "1".."5"):
 *   tripNorthPk1  North Route 1 Pickup  North  type 1  freq 1  pickup driver 1, pickup helper   3 stops
 *   tripNorthDr1  North Route 1 Drop    North  type 2  freq 1  drop driver 1, drop helper       3 stops
 *   tripNorthTw2  North Route 2         North  type 1  freq 4  pickup driver 1, drop driver 2,
 *                                                              pickup helper                    2 stops
 *   tripSouthPk1  South Route 1 Pickup  South  type 1  freq 2  pickup driver 2                  2 stops
 *   tripSouthDr1  South Route 1 Drop    South  type 2  freq 2  drop driver 2, drop helper       2 stops
 *   tripSouthDev  South Device Route    South  type 1  freq 1  device-based (DEVICE-0001), disabled,
 *                                                              pickup and drop driver 2         1 stop
 * Every trip starts not started (TripStatus "0"/"0", Trip.tripStatus 0).
 * Stop times are wall-clock times of the machine that runs the seed (on 2020-01-01).
 * Trip log (TripLog) and recorded locations (GPSTrackerData) are dated on past days:
 *   tripNorthPk1 Pickup on 1, 2 and 3 days ago; tripNorthDr1 Drop yesterday;
 *   tripNorthTw2 Pickup and Drop yesterday, with 3 GPSTrackerData points in its Pickup and 12 in
 *   its Drop; tripSouthDev (device) Pickup and Drop yesterday (tripTypeNum 1/2).
 * Stand-in keys: AppProperties appPropsTrns {platform "TRANSPORT", appVersionCode 1,
 * mandatoryUpdateRequired false}; TransportIncident incident01..incident05 (order 1..5).
 */
const SERVER_URL = process.env.LILTRIPS_SERVER_URL || 'http://127.0.0.1:1337/parse';
const APP_ID = 'liltrips';
const MASTER_KEY = 'liltrips-master-key';
const MAINTENANCE_KEY = 'liltrips-maintenance-key';

const INSTITUTE_ID = 'institute001';

// A 16x16 solid blue PNG, the Photo of one child.
const PHOTO_PNG_BASE64 =
  'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR4nGPwmvCIJMQwqmFUw/DVAABy2bwQ2+4zMQAAAABJRU5ErkJggg==';

const WIPED_CLASSES = [
  'TransportStaff', 'Teacher', 'School', 'Trip', 'TransportStop', 'TripStopChildMap', 'Child',
  'Parent', 'TransportIncident', 'AppProperties', 'TripLog', 'GPSTrackerData',
  // written while the app runs
  'TripStatus', 'OtpRequest', 'SmsStandIn', 'VoiceCallStandIn', 'PickupKidsLog',
  'TripIncidentReport', 'TripTechnicalLog', 'TransportStopLog',
];

// ---------------------------------------------------------------------------------------------
// data

const staff = [
  { objectId: 'staffDriver1', name: 'Ravi Kumar', phoneNumber: '9000000001', role: '5' },
  { objectId: 'staffDriver2', name: 'Arjun Singh', phoneNumber: '9000000006', role: '5' },
  { objectId: 'staffHelper1', name: 'Sita Devi', phoneNumber: '9000000002', role: '6' },
  { objectId: 'staffHead001', name: 'Mohan Rao', phoneNumber: '9000000003', role: '7' },
].map((row) => ({ ...row, instituteId: INSTITUTE_ID }));

const teachers = [
  { objectId: 'teacherRole2', Name: 'Anita Sharma', PhoneNumber: '9000000004', Role: 2 },
  { objectId: 'teacherRole3', Name: 'Kavita Iyer', PhoneNumber: '9000000005', Role: 3 },
].map((row) => ({ ...row, instituteId: INSTITUTE_ID }));

const schools = [
  { objectId: 'schoolNorth1', name: 'North Branch', instituteId: INSTITUTE_ID },
  { objectId: 'schoolSouth1', name: 'South Branch', instituteId: INSTITUTE_ID },
];

const tripDefaults = { tripStatus: 0, isDeviceBased: false, isDisabled: false };
const trips = [
  { objectId: 'tripNorthPk1', name: 'North Route 1 Pickup', schoolId: 'schoolNorth1', tripType: 1, frequency: '1',
    pickupDriverId: 'staffDriver1', pickupHelperId: 'staffHelper1' },
  { objectId: 'tripNorthDr1', name: 'North Route 1 Drop', schoolId: 'schoolNorth1', tripType: 2, frequency: '1',
    dropDriverId: 'staffDriver1', dropHelperId: 'staffHelper1' },
  { objectId: 'tripNorthTw2', name: 'North Route 2', schoolId: 'schoolNorth1', tripType: 1, frequency: '4',
    pickupDriverId: 'staffDriver1', dropDriverId: 'staffDriver2', pickupHelperId: 'staffHelper1' },
  { objectId: 'tripSouthPk1', name: 'South Route 1 Pickup', schoolId: 'schoolSouth1', tripType: 1, frequency: '2',
    pickupDriverId: 'staffDriver2' },
  { objectId: 'tripSouthDr1', name: 'South Route 1 Drop', schoolId: 'schoolSouth1', tripType: 2, frequency: '2',
    dropDriverId: 'staffDriver2', dropHelperId: 'staffHelper1' },
  { objectId: 'tripSouthDev', name: 'South Device Route', schoolId: 'schoolSouth1', tripType: 1, frequency: '1',
    pickupDriverId: 'staffDriver2', dropDriverId: 'staffDriver2',
    isDeviceBased: true, deviceId: 'DEVICE-0001', isDisabled: true },
].map((row) => ({ ...tripDefaults, ...row }));

/** A time of day on 2020-01-01 in this machine's time zone, as a Parse Date. */
function timeOfDay(hhmm) {
  const [hours, minutes] = hhmm.split(':').map(Number);
  return { __type: 'Date', iso: new Date(2020, 0, 1, hours, minutes, 0, 0).toISOString() };
}

// [objectId, tripId, stopName, landmark, pickupTime, dropTime, kid ids]
const stopRows = [
  ['stopNP1a', 'tripNorthPk1', 'Lake View Colony', 'Near the water tank', '07:10', '15:50', ['kidAarav01', 'kidDiya0001']],
  ['stopNP1b', 'tripNorthPk1', 'Market Square', 'Opposite the post office', '07:25', '15:35', ['kidIshaan01']],
  ['stopNP1c', 'tripNorthPk1', 'Temple Street', 'Beside the temple gate', '07:40', '15:20', ['kidMeera001']],
  ['stopND1a', 'tripNorthDr1', 'Temple Street', 'Beside the temple gate', '07:40', '15:20', ['kidMeera001']],
  ['stopND1b', 'tripNorthDr1', 'Market Square', 'Opposite the post office', '07:25', '15:35', ['kidIshaan01']],
  ['stopND1c', 'tripNorthDr1', 'Lake View Colony', 'Near the water tank', '07:10', '15:50', ['kidAarav01', 'kidDiya0001']],
  ['stopNT2a', 'tripNorthTw2', 'Railway Colony', 'Near the level crossing', '07:15', '15:45', ['kidKabir001']],
  ['stopNT2b', 'tripNorthTw2', 'Park Road', 'Next to the city park', '07:30', '15:30', ['kidAnaya001']],
  ['stopSP1a', 'tripSouthPk1', 'Hill View Layout', 'Near the bus depot', '07:05', '15:55', ['kidRohan001']],
  ['stopSP1b', 'tripSouthPk1', 'River Side', 'Behind the library', '07:20', '15:40', ['kidSaanvi01']],
  ['stopSD1a', 'tripSouthDr1', 'River Side', 'Behind the library', '07:20', '15:40', ['kidSaanvi01']],
  ['stopSD1b', 'tripSouthDr1', 'Hill View Layout', 'Near the bus depot', '07:05', '15:55', ['kidRohan001']],
  ['stopSDV1a', 'tripSouthDev', 'School Gate', 'Main entrance', '08:00', '15:00', ['kidRohan001', 'kidSaanvi01']],
];

const children = [
  { objectId: 'kidAarav01', Name: 'Aarav Mehta', Gender: 'Male', FamilyID: 'FAM001', withPhoto: true },
  { objectId: 'kidDiya0001', Name: 'Diya Mehta', Gender: 'Female', FamilyID: 'FAM001' },
  { objectId: 'kidIshaan01', Name: 'Ishaan Rao', Gender: 'Male', FamilyID: 'FAM002' },
  { objectId: 'kidMeera001', Name: 'Meera Nair', Gender: 'Female', FamilyID: 'FAM003' },
  { objectId: 'kidKabir001', Name: 'Kabir Das', Gender: 'Male', FamilyID: 'FAM004' },
  { objectId: 'kidAnaya001', Name: 'Anaya Gupta', Gender: 'Female', FamilyID: 'FAM005' },
  { objectId: 'kidRohan001', Name: 'Rohan Pillai', Gender: 'Male', FamilyID: 'FAM006' },
  { objectId: 'kidSaanvi01', Name: 'Saanvi Reddy', Gender: 'Female', FamilyID: 'FAM007' },
];

const parents = [
  { objectId: 'parentFam1M', Name: 'Priya Mehta', PhoneNumber: '9800000011', FamilyID: 'FAM001' },
  { objectId: 'parentFam1F', Name: 'Rahul Mehta', PhoneNumber: '9800000012', FamilyID: 'FAM001' },
  { objectId: 'parentFam2', Name: 'Suresh Rao', PhoneNumber: '9800000021', FamilyID: 'FAM002' },
  { objectId: 'parentFam3', Name: 'Lakshmi Nair', PhoneNumber: '9800000031', FamilyID: 'FAM003' },
  { objectId: 'parentFam4', Name: 'Amit Das', PhoneNumber: '9800000041', FamilyID: 'FAM004' },
  { objectId: 'parentFam5', Name: 'Neha Gupta', PhoneNumber: '9800000051', FamilyID: 'FAM005' },
  { objectId: 'parentFam6', Name: 'Vijay Pillai', PhoneNumber: '9800000061', FamilyID: 'FAM006' },
  { objectId: 'parentFam7', Name: 'Kiran Reddy', PhoneNumber: '9800000071', FamilyID: 'FAM007' },
  { objectId: 'parentFam99', Name: 'Farah Khan', PhoneNumber: '9800000991', FamilyID: 'FAM099' },
];

// created out of order on purpose: the app sorts them by order
const incidents = [
  { objectId: 'incident03', incident: 'Flat tyre', order: 3 },
  { objectId: 'incident01', incident: 'Vehicle breakdown', order: 1 },
  { objectId: 'incident05', incident: 'Accident', order: 5 },
  { objectId: 'incident02', incident: 'Heavy traffic', order: 2 },
  { objectId: 'incident04', incident: 'Child not at the stop', order: 4 },
];

const appProperties = [
  { objectId: 'appPropsTrns', platform: 'TRANSPORT', appVersionCode: 1, mandatoryUpdateRequired: false },
];

/** hh:mm on the day `daysAgo` days before today, this machine's time zone, as a Parse Date. */
function pastDate(daysAgo, hhmm) {
  const [hours, minutes] = hhmm.split(':').map(Number);
  const date = new Date();
  date.setDate(date.getDate() - daysAgo);
  date.setHours(hours, minutes, 0, 0);
  return { __type: 'Date', iso: date.toISOString() };
}

function tripLog(tripId, leg, startStop, daysAgo, hhmm, staffId) {
  return {
    tripId,
    tripType: leg === 1 ? 'Pickup' : 'Drop',
    tripTypeNum: leg,
    tripStartStop: startStop,
    staffId,
    createdAt: pastDate(daysAgo, hhmm),
  };
}

const tripLogs = [
  tripLog('tripNorthPk1', 1, 'Start', 3, '07:00', 'staffDriver1'),
  tripLog('tripNorthPk1', 1, 'Stop', 3, '07:45', 'staffDriver1'),
  tripLog('tripNorthPk1', 1, 'Start', 2, '07:05', 'staffDriver1'),
  tripLog('tripNorthPk1', 1, 'Stop', 2, '07:51', 'staffDriver1'),
  tripLog('tripNorthPk1', 1, 'Start', 1, '07:02', 'staffDriver1'),
  tripLog('tripNorthPk1', 1, 'Stop', 1, '07:48', 'staffDriver1'),
  tripLog('tripNorthDr1', 2, 'Start', 1, '15:15', 'staffDriver1'),
  tripLog('tripNorthDr1', 2, 'Stop', 1, '15:58', 'staffDriver1'),
  tripLog('tripNorthTw2', 1, 'Start', 1, '07:10', 'staffDriver1'),
  tripLog('tripNorthTw2', 1, 'Stop', 1, '07:40', 'staffDriver1'),
  tripLog('tripNorthTw2', 2, 'Start', 1, '15:30', 'staffDriver2'),
  tripLog('tripNorthTw2', 2, 'Stop', 1, '16:20', 'staffDriver2'),
  tripLog('tripSouthDev', 1, 'Start', 1, '07:55', 'staffDriver2'),
  tripLog('tripSouthDev', 1, 'Stop', 1, '08:10', 'staffDriver2'),
  tripLog('tripSouthDev', 2, 'Start', 1, '14:55', 'staffDriver2'),
  tripLog('tripSouthDev', 2, 'Stop', 1, '15:10', 'staffDriver2'),
];

// yesterday's recorded routes of tripNorthTw2: its Pickup, one point every 10 minutes from 07:15,
// and its Drop, one point every 4 minutes from 15:33
function gpsPoint(lat, lng, speed, hhmm) {
  return {
    tripId: 'tripNorthTw2',
    lat: lat.toFixed(6),
    long: lng.toFixed(6),
    currentSpeed: String(speed),
    currentLocation: { __type: 'GeoPoint', latitude: Number(lat.toFixed(6)), longitude: Number(lng.toFixed(6)) },
    createdAt: pastDate(1, hhmm),
  };
}
const gpsPoints = [];
for (let i = 0; i < 3; i++) {
  gpsPoints.push(gpsPoint(13.0100 + i * 0.0015, 77.6200 + i * 0.0010, 25, '07:' + (15 + i * 10)));
}
for (let i = 0; i < 12; i++) {
  const minutes = 33 + i * 4;
  gpsPoints.push(gpsPoint(12.9700 + i * 0.0012, 77.5900 + i * 0.0009, 20 + (i % 4) * 5,
    (15 + Math.floor(minutes / 60)) + ':' + String(minutes % 60).padStart(2, '0')));
}

// ---------------------------------------------------------------------------------------------
// REST helpers

async function rest(method, path, body, { maintenance = false, contentType = 'application/json' } = {}) {
  const headers = { 'X-Parse-Application-Id': APP_ID };
  if (maintenance) {
    headers['X-Parse-Maintenance-Key'] = MAINTENANCE_KEY;
  } else {
    headers['X-Parse-Master-Key'] = MASTER_KEY;
  }
  if (body !== undefined) headers['Content-Type'] = contentType;
  const response = await fetch(SERVER_URL + path, {
    method,
    headers,
    body: body === undefined ? undefined : (contentType === 'application/json' ? JSON.stringify(body) : body),
  });
  const text = await response.text();
  let json;
  try {
    json = text ? JSON.parse(text) : {};
  } catch (e) {
    json = { error: text };
  }
  if (!response.ok) {
    const error = new Error(method + ' ' + path + ' -> ' + response.status + ' ' + text);
    error.status = response.status;
    error.body = json;
    throw error;
  }
  return json;
}

/** Creates rows through /batch, 50 per request. */
async function createAll(className, rows, options) {
  for (let i = 0; i < rows.length; i += 50) {
    const requests = rows.slice(i, i + 50).map((row) => ({
      method: 'POST', path: '/parse/classes/' + className, body: row,
    }));
    const results = await rest('POST', '/batch', { requests }, options);
    results.forEach((result, index) => {
      if (result.error) {
        throw new Error('creating ' + className + ' ' + JSON.stringify(requests[index].body) + ': '
          + JSON.stringify(result.error));
      }
    });
  }
}

async function existingClasses() {
  const schemas = await rest('GET', '/schemas');
  return new Set(schemas.results.map((schema) => schema.className));
}

async function wipe(className, existing) {
  if (!existing.has(className)) return;
  if (className === 'Child') {
    // remove the stored photo files of the old children first
    const old = await rest('GET', '/classes/Child?limit=1000&keys=Photo');
    for (const child of old.results) {
      if (child.Photo && child.Photo.name) {
        await rest('DELETE', '/files/' + encodeURIComponent(child.Photo.name)).catch(() => {});
      }
    }
  }
  await rest('DELETE', '/purge/' + className);
}

// ---------------------------------------------------------------------------------------------

async function seed() {
  await rest('GET', '/health');
  const existing = await existingClasses();
  await Promise.all(WIPED_CLASSES.map((className) => wipe(className, existing)));

  const photo = await rest('POST', '/files/kid-photo.png', Buffer.from(PHOTO_PNG_BASE64, 'base64'),
    { contentType: 'image/png' });

  const childRows = children.map(({ withPhoto, ...row }) => (withPhoto
    ? { ...row, Photo: { __type: 'File', name: photo.name, url: photo.url } }
    : row));
  const stops = stopRows.map(([objectId, tripId, stopName, landmark, pickupTime, dropTime]) => ({
    objectId, tripId, stopName, landmark, pickupTime: timeOfDay(pickupTime), dropTime: timeOfDay(dropTime),
  }));
  const stopChildMaps = [];
  stopRows.forEach(([stopId, , , , , , kidIds]) => {
    kidIds.forEach((kidId) => stopChildMaps.push({ stopId, kidId }));
  });
  const tripStatuses = trips.map((trip) => ({
    tripId: trip.objectId, PickupStatus: '0', DropStatus: '0', CurrentStop: '', CurrentStopStatus: '',
  }));

  await Promise.all([
    createAll('TransportStaff', staff),
    createAll('Teacher', teachers),
    createAll('School', schools),
    createAll('Trip', trips),
    createAll('TransportStop', stops),
    createAll('TripStopChildMap', stopChildMaps),
    createAll('Child', childRows),
    createAll('Parent', parents),
    createAll('TransportIncident', incidents),
    createAll('AppProperties', appProperties),
    createAll('TripStatus', tripStatuses),
    createAll('TripLog', tripLogs, { maintenance: true }),
    createAll('GPSTrackerData', gpsPoints, { maintenance: true }),
  ]);

  console.log('seeded: ' + staff.length + ' TransportStaff, ' + teachers.length + ' Teacher, '
    + schools.length + ' School, ' + trips.length + ' Trip, ' + stops.length + ' TransportStop, '
    + children.length + ' Child, ' + parents.length + ' Parent, ' + incidents.length + ' TransportIncident, '
    + tripLogs.length + ' TripLog, ' + gpsPoints.length + ' GPSTrackerData');
}

if (require.main === module) {
  seed().catch((error) => {
    console.error('seed failed:', error.message);
    process.exit(1);
  });
}

module.exports = { seed };
