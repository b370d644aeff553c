#!/usr/bin/env bash
# Installs, starts, seeds and stops the local stand-in for the app's backend
# (parse-server 7.5.x on PostgreSQL 15, with the backend's cloud code stood in by cloud/main.js).
#
#   stubs/backend.sh install   PostgreSQL (apt, if missing), cluster started, role and database
#                              created, `npm ci` in stubs/server
#   stubs/backend.sh start     starts PostgreSQL if needed, then the server in the background;
#                              waits until http://localhost:1337/parse/health answers
#   stubs/backend.sh seed      wipes and recreates the seed data (stubs/server/seed.js)
#   stubs/backend.sh stop      stops the server started by `start`
#   stubs/backend.sh status    says whether the server answers
#
# Server pid and log: stubs/server/backend.pid, stubs/server/backend.log.
# Works from any cwd; run it as root (or as a user that may `su postgres`).
set -euo pipefail

STUBS_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
SERVER_DIR="$STUBS_DIR/server"
PID_FILE="$SERVER_DIR/backend.pid"
LOG_FILE="$SERVER_DIR/backend.log"
HEALTH_URL="http://localhost:1337/parse/health"

PG_VERSION="15"
PG_CLUSTER="main"
DB_NAME="liltrips"
DB_USER="liltrips"
DB_PASSWORD="liltrips"

log() { echo "[backend] $*"; }

as_postgres() {
  if [ "$(id -un)" = "postgres" ]; then
    "$@"
  elif command -v runuser >/dev/null 2>&1 && [ "$(id -u)" = "0" ]; then
    runuser -u postgres -- "$@"
  else
    su postgres -s /bin/sh -c "$(printf '%q ' "$@")"
  fi
}

ensure_postgres_installed() {
  if ! command -v pg_ctlcluster >/dev/null 2>&1; then
    log "installing PostgreSQL (apt)"
    export DEBIAN_FRONTEND=noninteractive
    apt-get update
    apt-get install -y postgresql
  fi
}

pg_running() {
  pg_lsclusters --no-header 2>/dev/null | awk -v v="$PG_VERSION" -v c="$PG_CLUSTER" '$1==v && $2==c {print $4}' | grep -q online
}

ensure_postgres_started() {
  if ! pg_lsclusters --no-header 2>/dev/null | awk '{print $1" "$2}' | grep -qx "$PG_VERSION $PG_CLUSTER"; then
    log "creating PostgreSQL cluster $PG_VERSION/$PG_CLUSTER"
    pg_createcluster "$PG_VERSION" "$PG_CLUSTER"
  fi
  if ! pg_running; then
    log "starting PostgreSQL $PG_VERSION/$PG_CLUSTER"
    pg_ctlcluster "$PG_VERSION" "$PG_CLUSTER" start
  fi
  local i
  for i in $(seq 1 30); do
    if as_postgres psql -qtAc "SELECT 1" >/dev/null 2>&1; then
      return 0
    fi
    sleep 1
  done
  log "PostgreSQL does not answer"
  exit 1
}

ensure_database() {
  if [ "$(as_postgres psql -qtAc "SELECT 1 FROM pg_roles WHERE rolname='$DB_USER'")" != "1" ]; then
    log "creating role $DB_USER"
    as_postgres psql -q -c "CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD'"
  else
    as_postgres psql -q -c "ALTER ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD'"
  fi
  if [ "$(as_postgres psql -qtAc "SELECT 1 FROM pg_database WHERE datname='$DB_NAME'")" != "1" ]; then
    log "creating database $DB_NAME"
    as_postgres psql -q -c "CREATE DATABASE $DB_NAME OWNER $DB_USER"
  fi
}

server_answers() {
  curl -fsS --max-time 2 "$HEALTH_URL" >/dev/null 2>&1
}

pid_alive() {
  # a process that has exited but is not yet reaped (state Z) counts as gone
  kill -0 "$1" 2>/dev/null && [ "$(ps -o stat= -p "$1" 2>/dev/null | cut -c1)" != "Z" ]
}

server_pid() {
  if [ -f "$PID_FILE" ]; then
    local pid
    pid="$(cat "$PID_FILE")"
    if [ -n "$pid" ] && pid_alive "$pid"; then
      echo "$pid"
      return 0
    fi
  fi
  return 1
}

cmd_install() {
  ensure_postgres_installed
  ensure_postgres_started
  ensure_database
  log "npm ci in $SERVER_DIR"
  (cd "$SERVER_DIR" && npm ci --no-audit --no-fund)
  log "installed"
}

cmd_start() {
  ensure_postgres_started
  ensure_database
  if [ ! -d "$SERVER_DIR/node_modules/parse-server" ]; then
    log "node_modules missing: run '$0 install' first"
    exit 1
  fi
  if server_pid >/dev/null; then
    log "already running (pid $(server_pid))"
  elif server_answers; then
    log "something else already answers on $HEALTH_URL"
    exit 1
  else
    log "starting server (log: $LOG_FILE)"
    (
      cd "$SERVER_DIR"
      nohup node index.js >>"$LOG_FILE" 2>&1 </dev/null &
      echo $! >"$PID_FILE"
    )
  fi
  local i
  for i in $(seq 1 60); do
    if server_answers; then
      log "up: $HEALTH_URL"
      return 0
    fi
    if ! server_pid >/dev/null; then
      log "server exited; last log lines:"
      tail -n 30 "$LOG_FILE" || true
      exit 1
    fi
    sleep 1
  done
  log "server did not answer within 60 s; last log lines:"
  tail -n 30 "$LOG_FILE" || true
  exit 1
}

cmd_seed() {
  if ! server_answers; then
    log "server not running: run '$0 start' first"
    exit 1
  fi
  (cd "$SERVER_DIR" && node seed.js)
}

cmd_stop() {
  local pid
  if pid="$(server_pid)"; then
    log "stopping server (pid $pid)"
    kill "$pid"
    local i
    for i in $(seq 1 20); do
      pid_alive "$pid" || break
      sleep 0.5
    done
    if pid_alive "$pid"; then
      kill -9 "$pid" 2>/dev/null || true
    fi
  else
    log "not running"
  fi
  rm -f "$PID_FILE"
}

cmd_status() {
  if server_answers; then
    log "running: $HEALTH_URL"
  else
    log "not answering"
    exit 1
  fi
}

case "${1:-}" in
  install) cmd_install ;;
  start) cmd_start ;;
  seed) cmd_seed ;;
  stop) cmd_stop ;;
  status) cmd_status ;;
  *)
    echo "usage: $0 {install|start|seed|stop|status}" >&2
    exit 2
    ;;
esac
