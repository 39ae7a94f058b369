#!/usr/bin/env bash
# Stops the stub servers started by stubs/start.sh and removes Prosody's temp data.
run="${QILIN_RUN_DIR:-/tmp/qilin-stubs}"
for name in server prosody; do
  f="$run/$name.pid"
  [ -f "$f" ] || continue
  pid="$(cat "$f")"
  if kill "$pid" 2>/dev/null; then
    for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    kill -9 "$pid" 2>/dev/null || true
  fi
  rm -f "$f"
done
if [ -f "$run/prosody.data" ]; then
  d="$(cat "$run/prosody.data")"
  case "$d" in /tmp/qilin-prosody.*) rm -rf "$d" ;; esac
  rm -f "$run/prosody.data"
fi
echo "stubs stopped"
