/*
 * Stand-in for the backend's own cloud code, and for the SMS and voice-call gateways it uses.
 *
 * The backend's real cloud functions can't be had, so each function below is written from its
 * callers in the app (what they send, and which keys and result types they read). The SMS and
 * voice-call gateways are plain stand-ins: instead of sending anything they record what they
 * would send in the classes SmsStandIn {phoneNumber, message, userObjectId} and
 * VoiceCallStandIn {phoneNumber, userObjectId}, and log it to the console.
 *
 * Server-side state kept by these functions:
 *   OtpRequest  {userObjectId, otp, installationID, appVersion}   one row per user object id
 *   TripStatus  {tripId, PickupStatus, DropStatus, CurrentStop, CurrentStopStatus}
 *               one row per trip; statuses are strings "0" not started, "1" running, "2" done;
 *               CurrentStop "" while no stop has been reached
 *   TripLog     {tripId, tripType "Pickup"/"Drop", tripTypeNum 1/2, tripStartStop "Start"/"Stop", staffId}
 *   PickupKidsLog       {tripId, stopId, tripType, kidIds}
 *   TripIncidentReport  {incidentId, staffId, tripId, staffRole}
 */
const crypto = require('crypto');

const MASTER = { useMasterKey: true };
const LIST_LIMIT = 1000;

const STATUS_NOT_STARTED = '0';
const STATUS_RUNNING = '1';
const STATUS_FINISHED = '2';

// ---------------------------------------------------------------------------------------------
// helpers

function isBlank(value) {
  return value === undefined || value === null || String(value).length === 0;
}

async function findFirst(className, field, value) {
  const query = new Parse.Query(className);
  query.equalTo(field, value);
  query.ascending('createdAt');
  return query.first(MASTER);
}

async function findAll(className, field, value) {
  const query = new Parse.Query(className);
  if (Array.isArray(value)) {
    query.containedIn(field, value);
  } else {
    query.equalTo(field, value);
  }
  query.limit(LIST_LIMIT);
  query.ascending('createdAt');
  return query.find(MASTER);
}

async function getById(className, objectId) {
  if (isBlank(objectId)) {
    return undefined;
  }
  return findFirst(className, 'objectId', String(objectId));
}

/** The TransportStaff or Teacher row with this object id, and its phone number. */
async function findPerson(objectId) {
  const staff = await getById('TransportStaff', objectId);
  if (staff) {
    return { row: staff, phoneNumber: staff.get('phoneNumber') };
  }
  const teacher = await getById('Teacher', objectId);
  if (teacher) {
    return { row: teacher, phoneNumber: teacher.get('PhoneNumber') };
  }
  return undefined;
}

/** The TransportStaff or Teacher row with this phone number (the last ten digits are compared). */
async function findPersonByPhone(phoneNumber) {
  const lastTen = String(phoneNumber).slice(-10);
  return (await findFirst('TransportStaff', 'phoneNumber', lastTen))
    || (await findFirst('Teacher', 'PhoneNumber', lastTen));
}

/** "Pickup" (any case) is the pickup leg; anything else is the drop leg. */
function isPickup(tripType) {
  return String(tripType).toLowerCase() === 'pickup';
}

async function getTripStatusRow(tripId) {
  let row = await findFirst('TripStatus', 'tripId', tripId);
  if (!row) {
    row = new Parse.Object('TripStatus');
    row.set('tripId', tripId);
    row.set('PickupStatus', STATUS_NOT_STARTED);
    row.set('DropStatus', STATUS_NOT_STARTED);
    row.set('CurrentStop', '');
    row.set('CurrentStopStatus', '');
  }
  return row;
}

/**
 * The TripStatus map the app reads as HashMap<String, String>. CurrentStop and
 * CurrentStopStatus are stored as "" while no stop has been reached and are then left out of the
 * map, so the app reads them as null.
 */
function statusMap(row) {
  const map = {
    PickupStatus: STATUS_NOT_STARTED,
    DropStatus: STATUS_NOT_STARTED,
  };
  if (row) {
    if (!isBlank(row.get('PickupStatus'))) map.PickupStatus = String(row.get('PickupStatus'));
    if (!isBlank(row.get('DropStatus'))) map.DropStatus = String(row.get('DropStatus'));
    if (!isBlank(row.get('CurrentStop'))) {
      map.CurrentStop = String(row.get('CurrentStop'));
      map.CurrentStopStatus = isBlank(row.get('CurrentStopStatus')) ? '' : String(row.get('CurrentStopStatus'));
    }
  }
  return map;
}

/** [{Trip: <Trip object>, TripStatus: {...}}] for the given Trip objects. */
async function tripsWithStatus(trips) {
  if (trips.length === 0) {
    return [];
  }
  const rows = await findAll('TripStatus', 'tripId', trips.map((trip) => trip.id));
  const byTripId = {};
  rows.forEach((row) => {
    byTripId[row.get('tripId')] = row;
  });
  return trips.map((trip) => ({ Trip: trip, TripStatus: statusMap(byTripId[trip.id]) }));
}

async function requireTrip(tripId) {
  const trip = await getById('Trip', tripId);
  if (!trip) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No Trip ' + tripId);
  }
  return trip;
}

async function writeTripLog(tripId, tripType, startStop, staffId) {
  const log = new Parse.Object('TripLog');
  log.set('tripId', tripId);
  log.set('tripType', isPickup(tripType) ? 'Pickup' : 'Drop');
  log.set('tripTypeNum', isPickup(tripType) ? 1 : 2);
  log.set('tripStartStop', startStop);
  if (!isBlank(staffId)) log.set('staffId', String(staffId));
  await log.save(null, MASTER);
}

async function instituteOf(className, objectId) {
  const row = await getById(className, objectId);
  return row ? row.get('instituteId') : undefined;
}

// ---------------------------------------------------------------------------------------------
// SMS and voice-call gateway stand-ins: record and log, send nothing.

async function sendSms(phoneNumber, message, userObjectId) {
  const sms = new Parse.Object('SmsStandIn');
  sms.set('phoneNumber', String(phoneNumber));
  sms.set('message', message);
  sms.set('userObjectId', String(userObjectId));
  await sms.save(null, MASTER);
  console.log('[sms stand-in] to ' + phoneNumber + ' (user ' + userObjectId + '): ' + message);
}

async function placeVoiceCall(phoneNumber, userObjectId, code) {
  const call = new Parse.Object('VoiceCallStandIn');
  call.set('phoneNumber', String(phoneNumber));
  if (!isBlank(userObjectId)) call.set('userObjectId', String(userObjectId));
  await call.save(null, MASTER);
  console.log('[voice-call stand-in] call ' + phoneNumber + ' (user ' + userObjectId + ')'
    + (code ? ', code ' + code : ''));
}

// ---------------------------------------------------------------------------------------------
// sign-in: EnterPhoneNumberActivity, VerifySmsActivity

/**
 * params: phoneNumber, installationID
 * result: {Role, ObjectId} of the TransportStaff (phoneNumber) or Teacher (PhoneNumber) with that
 * number; both are the string "null" when nobody has it.
 */
Parse.Cloud.define('function_checkIfPhoneNoExistswithlilTrips', async (request) => {
  const phoneNumber = String(request.params.phoneNumber || '');
  const staff = await findFirst('TransportStaff', 'phoneNumber', phoneNumber);
  if (staff) {
    return { Role: String(staff.get('role')), ObjectId: staff.id };
  }
  const teacher = await findFirst('Teacher', 'PhoneNumber', phoneNumber);
  if (teacher) {
    return { Role: String(teacher.get('Role')), ObjectId: teacher.id };
  }
  return { Role: 'null', ObjectId: 'null' };
});

/**
 * params: objectId, installationID, appVersion
 * result: a string. Makes a new 4-digit code for that user and sends it by the SMS stand-in; the
 * code sits at characters 5 to 8 of the text (the app reads substring(5, 9)).
 */
Parse.Cloud.define('function_requestlilTripsOTP', async (request) => {
  const objectId = request.params.objectId;
  const person = await findPerson(objectId);
  if (!person) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No user ' + objectId);
  }
  const otp = String(crypto.randomInt(0, 10000)).padStart(4, '0');
  let row = await findFirst('OtpRequest', 'userObjectId', String(objectId));
  if (!row) {
    row = new Parse.Object('OtpRequest');
    row.set('userObjectId', String(objectId));
  }
  row.set('otp', otp);
  if (!isBlank(request.params.installationID)) row.set('installationID', String(request.params.installationID));
  if (!isBlank(request.params.appVersion)) row.set('appVersion', String(request.params.appVersion));
  await row.save(null, MASTER);
  await sendSms(person.phoneNumber, 'Code ' + otp + ' is your sign-in code', objectId);
  return 'OTP sent';
});

/**
 * params: installationID, objectId, userOTP, userRole
 * result: "1" when userOTP is the code last made for objectId, else "0".
 */
Parse.Cloud.define('function_verifyOTPforlilTrips', async (request) => {
  const row = await findFirst('OtpRequest', 'userObjectId', String(request.params.objectId));
  const entered = String(request.params.userOTP === undefined ? '' : request.params.userOTP).trim();
  if (row && row.get('otp') === entered) {
    return '1';
  }
  return '0';
});

/**
 * params: userPhoneNumber (the number without its leading "+", e.g. 919000000001)
 * result: a string. The voice-call stand-in records the call for the signed-in user (whose
 * username is their object id), or else for the staff member or teacher with that number.
 */
Parse.Cloud.define('resendOTPThroughVoice', async (request) => {
  const phoneNumber = String(request.params.userPhoneNumber || '');
  let userObjectId = request.user ? request.user.get('username') : undefined;
  if (!userObjectId) {
    const person = await findPersonByPhone(phoneNumber);
    userObjectId = person ? person.id : undefined;
  }
  let code;
  if (userObjectId) {
    const row = await findFirst('OtpRequest', 'userObjectId', String(userObjectId));
    code = row ? row.get('otp') : undefined;
  }
  await placeVoiceCall(phoneNumber, userObjectId, code);
  return 'Call placed';
});

// ---------------------------------------------------------------------------------------------
// trips of drivers and helpers: TripsListFragment, ServiceNotificationActivity, StartTripActivity

/**
 * params: staffId, role ("5" driver, "6" helper)
 * result: [{Trip, TripStatus}] for the trips where the staff member is the pickup or drop
 * driver (role 5) or helper (role 6).
 */
Parse.Cloud.define('function_getTripsForTransportStaff', async (request) => {
  const staffId = String(request.params.staffId || '');
  const role = String(request.params.role || '');
  let fields;
  if (role === '5') {
    fields = ['pickupDriverId', 'dropDriverId'];
  } else if (role === '6') {
    fields = ['pickupHelperId', 'dropHelperId'];
  } else {
    return [];
  }
  const query = Parse.Query.or(...fields.map((field) => new Parse.Query('Trip').equalTo(field, staffId)));
  query.ascending('name');
  query.limit(LIST_LIMIT);
  const trips = await query.find(MASTER);
  return tripsWithStatus(trips);
});

/**
 * params: tripId, tripType ("Pickup"/"Drop"), staffId
 * result: [{Trip, TripStatus}] after the start: that leg's status "1", Trip.tripStatus 1, the
 * current stop cleared, and a TripLog "Start" row.
 */
Parse.Cloud.define('function_startTrip', async (request) => {
  const { tripId, tripType, staffId } = request.params;
  const trip = await requireTrip(tripId);
  const row = await getTripStatusRow(trip.id);
  row.set(isPickup(tripType) ? 'PickupStatus' : 'DropStatus', STATUS_RUNNING);
  row.set('CurrentStop', '');
  row.set('CurrentStopStatus', '');
  await row.save(null, MASTER);
  trip.set('tripStatus', 1);
  await trip.save(null, MASTER);
  await writeTripLog(trip.id, tripType, 'Start', staffId);
  return [{ Trip: trip, TripStatus: statusMap(row) }];
});

/**
 * params: tripId, stopId, tripType, staffId
 * result: the TripStatus map, with CurrentStop = stopId and CurrentStopStatus "0" (reached).
 */
Parse.Cloud.define('function_ReachedStop', async (request) => {
  const { tripId, stopId } = request.params;
  const trip = await requireTrip(tripId);
  const row = await getTripStatusRow(trip.id);
  row.set('CurrentStop', String(stopId));
  row.set('CurrentStopStatus', '0');
  await row.save(null, MASTER);
  return statusMap(row);
});

/**
 * params: tripId, stopId, tripType, kidIds (JSON array text, e.g. ["a","b"])
 * result: the TripStatus map, with CurrentStop = stopId and CurrentStopStatus "1" (kids marked).
 * The kids are recorded in PickupKidsLog.
 */
Parse.Cloud.define('function_PickupKids', async (request) => {
  const { tripId, stopId, tripType } = request.params;
  let kidIds = request.params.kidIds;
  if (typeof kidIds === 'string') {
    kidIds = JSON.parse(kidIds);
  }
  const trip = await requireTrip(tripId);
  const log = new Parse.Object('PickupKidsLog');
  log.set('tripId', trip.id);
  log.set('stopId', String(stopId));
  log.set('tripType', String(tripType));
  log.set('kidIds', Array.isArray(kidIds) ? kidIds.map(String) : []);
  await log.save(null, MASTER);
  const row = await getTripStatusRow(trip.id);
  row.set('CurrentStop', String(stopId));
  row.set('CurrentStopStatus', '1');
  await row.save(null, MASTER);
  return statusMap(row);
});

/**
 * params: tripId, tripType, staffId
 * result: the TripStatus map after the finish: that leg's status "2", Trip.tripStatus 2, and a
 * TripLog "Stop" row.
 */
Parse.Cloud.define('function_FinishTrip', async (request) => {
  const { tripId, tripType, staffId } = request.params;
  const trip = await requireTrip(tripId);
  const row = await getTripStatusRow(trip.id);
  row.set(isPickup(tripType) ? 'PickupStatus' : 'DropStatus', STATUS_FINISHED);
  await row.save(null, MASTER);
  trip.set('tripStatus', 2);
  await trip.save(null, MASTER);
  await writeTripLog(trip.id, tripType, 'Stop', staffId);
  return statusMap(row);
});

/**
 * params: tripId (called synchronously by StartTripActivity)
 * result: {Kids: [Child objects mapped by TripStopChildMap to the trip's TransportStop rows],
 *          Parents: [Parent objects sharing a FamilyID with those kids]}
 */
Parse.Cloud.define('function_getAllTripChildrenAlongwithParents', async (request) => {
  const tripId = String(request.params.tripId || '');
  const stops = await findAll('TransportStop', 'tripId', tripId);
  if (stops.length === 0) {
    return { Kids: [], Parents: [] };
  }
  const maps = await findAll('TripStopChildMap', 'stopId', stops.map((stop) => stop.id));
  const kidIds = [...new Set(maps.map((map) => map.get('kidId')))];
  const kids = kidIds.length > 0 ? await findAll('Child', 'objectId', kidIds) : [];
  const familyIds = [...new Set(kids.map((kid) => kid.get('FamilyID')).filter((id) => !isBlank(id)))];
  const parents = familyIds.length > 0 ? await findAll('Parent', 'FamilyID', familyIds) : [];
  return { Kids: kids, Parents: parents };
});

/**
 * params: incidentId, staffId, tripId, staffRole
 * result: a string; the report is stored in TripIncidentReport.
 */
Parse.Cloud.define('function_reportTripIncidents', async (request) => {
  const { incidentId, staffId, tripId, staffRole } = request.params;
  const report = new Parse.Object('TripIncidentReport');
  report.set('incidentId', String(incidentId));
  report.set('staffId', String(staffId));
  report.set('tripId', String(tripId));
  report.set('staffRole', String(staffRole));
  await report.save(null, MASTER);
  return 'Reported';
});

// ---------------------------------------------------------------------------------------------
// branches: BranchesFragment, TripsBranchListActivity, TripBranchesStopsListFragment

/**
 * params: tripId
 * result: [{Trip, TripStatus}] for that trip (empty when there is no such trip).
 */
Parse.Cloud.define('function_getStatusForTripId', async (request) => {
  const trip = await getById('Trip', request.params.tripId);
  if (!trip) {
    return [];
  }
  return tripsWithStatus([trip]);
});

/**
 * params: transportStaffId and instituteId (transport head, role 7), or teacherId (roles 2, 3)
 * result: [{SchoolName, SchoolId, Trips: [{Trip, TripStatus}]}] for each School of the institute.
 */
Parse.Cloud.define('function_getTripsForCentreHeadForAllBranches', async (request) => {
  const { transportStaffId, teacherId } = request.params;
  let instituteId = request.params.instituteId;
  if (isBlank(instituteId) && !isBlank(teacherId)) {
    instituteId = await instituteOf('Teacher', teacherId);
  }
  if (isBlank(instituteId) && !isBlank(transportStaffId)) {
    instituteId = await instituteOf('TransportStaff', transportStaffId);
  }
  if (isBlank(instituteId)) {
    return [];
  }
  const schools = await findAll('School', 'instituteId', String(instituteId));
  if (schools.length === 0) {
    return [];
  }
  const tripQuery = new Parse.Query('Trip');
  tripQuery.containedIn('schoolId', schools.map((school) => school.id));
  tripQuery.ascending('name');
  tripQuery.limit(LIST_LIMIT);
  const entries = await tripsWithStatus(await tripQuery.find(MASTER));
  return schools.map((school) => ({
    SchoolName: school.get('name'),
    SchoolId: school.id,
    Trips: entries.filter((entry) => entry.Trip.get('schoolId') === school.id),
  }));
});

/**
 * params: instituteId (may be absent)
 * result: [TransportStaff objects with role "5"], of that institute when one is given.
 */
Parse.Cloud.define('function_getDriverListforInstitute', async (request) => {
  const query = new Parse.Query('TransportStaff');
  query.equalTo('role', '5');
  if (!isBlank(request.params.instituteId)) {
    query.equalTo('instituteId', String(request.params.instituteId));
  }
  query.ascending('name');
  query.limit(LIST_LIMIT);
  return query.find(MASTER);
});
