#!/usr/bin/env bash
# Starts the local stub servers for Qilin on loopback: Prosody (XMPP, 127.0.0.1:5222) and the small working
# replacement of Qilin's REST server (127.0.0.1:8380). Pids and logs go to $QILIN_RUN_DIR (default /tmp/qilin-stubs);
# Prosody's data goes to a fresh temp dir. Optional: QILIN_TEST_SECRET enables the test-only billing endpoint.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
run="${QILIN_RUN_DIR:-/tmp/qilin-stubs}"
mkdir -p "$run"
if ! command -v prosody >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody >/dev/null
  # The package may start its own system instance; ours uses its own config.
  (service prosody stop || true) >/dev/null 2>&1
fi
jar="$here/server/target/qilin-stub-server.jar"
if [ ! -f "$jar" ]; then
  mvn -q -B -f "$here/server/pom.xml" package >"$run/build.log" 2>&1 || { cat "$run/build.log" >&2; exit 1; }
fi
cfg="$here/prosody/prosody.cfg.lua"
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_port() { # port seconds
  for _ in $(seq 1 $(($2 * 5))); do port_open "$1" && return 0; sleep 0.2; done
  return 1
}
if port_open 5222 || port_open 8380; then echo "port 5222 or 8380 already in use; run stubs/stop.sh" >&2; exit 1; fi
export QILIN_PROSODY_DATA="$(mktemp -d /tmp/qilin-prosody.XXXXXX)"
echo "$QILIN_PROSODY_DATA" > "$run/prosody.data"

prosody --config "$cfg" -F >"$run/prosody.out" 2>&1 &
echo $! >"$run/prosody.pid"
wait_port 5222 20 || { echo "prosody did not start:" >&2; cat "$run/prosody.out" "$QILIN_PROSODY_DATA"/prosody.err >&2; exit 1; }
for _ in $(seq 1 50); do [ -S "$QILIN_PROSODY_DATA/prosody.sock" ] && break; sleep 0.2; done

java -jar "$jar" --prosody-config "$cfg" >"$run/server.log" 2>&1 &
echo $! >"$run/server.pid"
for _ in $(seq 1 150); do
  curl -sf http://127.0.0.1:8380/v1/config >/dev/null 2>&1 && { echo "stubs up: REST 127.0.0.1:8380, XMPP 127.0.0.1:5222 (logs in $run)"; exit 0; }
  kill -0 "$(cat "$run/server.pid")" 2>/dev/null || break
  sleep 0.2
done
echo "REST server did not start:" >&2; cat "$run/server.log" >&2; exit 1
