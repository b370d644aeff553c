#!/usr/bin/env bash
# Starts the backend stand-in and launches the app in Robolectric, its host, at the launcher
# activity (src/test/java/com/ixnenex/liltrips/LaunchApp.java), then prints the screen it reaches.
exec "$(dirname "$0")/test.sh" -q -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
