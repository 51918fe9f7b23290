#!/usr/bin/env bash
# Starts the API stand-in (stubs/server.js) and the app under Robolectric, its host here, and prints
# what the screen shows. Usage: bash start.sh [TERMINAL_ID]   (the ID is entered in the ID dialog)
set -u
cd "$(dirname "$0")"
mkdir -p target
node stubs/server.js > target/stub.log 2>&1 &
stub=$!
trap 'kill $stub' EXIT
sleep 1
mvn -q -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false ${1:+-Dterminal.id=$1}
