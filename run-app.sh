#!/usr/bin/env bash
# The run command (README, "Starting the app"): starts the stand-ins, then launches MainActivity
# under Robolectric through src/test/java/com/example/RunApp.kt, which prints the first screen's
# texts and saves target/first-screen.png. Stand-ins already listening on their ports are used.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
python3 stubs/portal.py --port 8765 --show-otp > target/run-portal.log 2>&1 &
python3 stubs/gemini.py --port 8766 --key ci-test-key > target/run-gemini.log 2>&1 &
python3 stubs/update_site.py --port 8767 > target/run-update-site.log 2>&1 &
trap 'kill $(jobs -p) 2>/dev/null || true' EXIT
sleep 1
mvn -B -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
