#!/usr/bin/env bash
# Starts the MongoDB stand-in in the background, waits until its port answers, runs the command
# that it is given, and stops the stand-in when that command ends. Host and port come from the
# project's own system.conf, as for the stand-in itself.
cd "$(dirname "$0")/.."
conf=src/main/resources/system.conf
host=$(sed -n 's/^ *host *= *"\(.*\)".*/\1/p' $conf)
port=$(sed -n 's/^ *port *= *\([0-9]*\).*/\1/p' $conf)

mvn -q -B -f stubs/pom.xml compile exec:java &
pid=$!
trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null' EXIT

for _ in $(seq 600); do
  (exec 3<>"/dev/tcp/$host/$port") 2>/dev/null && break
  kill -0 $pid 2>/dev/null || { echo "The MongoDB stand-in did not start." >&2; exit 1; }
  sleep 1
done

"$@"
