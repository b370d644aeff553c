#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric against the backend stand-in (stubs/), which
# this script installs, starts and seeds, and stops again at the end.
set -euo pipefail
cd "$(dirname "$0")/.."
stubs/backend.sh install
stubs/backend.sh start
trap 'stubs/backend.sh stop' EXIT
stubs/backend.sh seed
mvn -B test "$@"
