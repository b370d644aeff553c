#!/usr/bin/env bash
# Starts the backend stand-in and launches the app in Robolectric, its host, at the launcher
# activity (src/test/java/com/ixnenex/liltrips/LaunchApp.java), then prints the screen it reaches.
set -euo pipefail
cd "$(dirname "$0")/.."
stubs/backend.sh install
stubs/backend.sh start
trap 'stubs/backend.sh stop' EXIT
stubs/backend.sh seed
mvn -B -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
