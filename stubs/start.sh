#!/usr/bin/env bash
# Starts the stand-ins for the program's outside servers, all on this machine only:
#   - the activation backend (BackendStub.java, always refuses)   http://127.0.0.1:$BACKEND_PORT
#   - the Xtream provider (XtreamStub.java + catalogue.json)       http://127.0.0.1:$PROVIDER_PORT
#   - Debian's dnsmasq on 127.0.0.1:53 as the alternative DNS, answering $PROVIDER_NAME with
#     127.0.0.1 and nothing else (no upstream), for runs with -Dpopplayer.dns.servers=127.0.0.1
# Usage: stubs/start.sh [pending|expired|invalid_key|not_configured] [plan]    stubs/start.sh stop
set -euo pipefail
cd "$(dirname "$0")"
BACKEND_PORT=${BACKEND_PORT:-18080}
PROVIDER_PORT=${PROVIDER_PORT:-18081}
PROVIDER_NAME=${PROVIDER_NAME:-iptv.popplayer.test}
run=.run
mkdir -p "$run"

stop() {
  for f in "$run"/*.pid; do
    [ -e "$f" ] || continue
    kill "$(cat "$f")" 2>/dev/null || true
    rm -f "$f"
  done
}
if [ "${1:-}" = stop ]; then stop; echo "stand-ins stopped"; exit 0; fi
stop

if ! command -v dnsmasq >/dev/null 2>&1 && [ ! -x /usr/sbin/dnsmasq ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq dnsmasq-base >/dev/null
fi
/usr/sbin/dnsmasq --keep-in-foreground --no-resolv --no-hosts --no-poll --bind-interfaces \
  --listen-address=127.0.0.1 --port=53 --address="/$PROVIDER_NAME/127.0.0.1" \
  --log-queries --log-facility=- >"$run/dnsmasq.log" 2>&1 &
echo $! >"$run/dnsmasq.pid"

java BackendStub.java "$BACKEND_PORT" "${1:-pending}" "${2:-trial}" >"$run/backend.log" 2>&1 &
echo $! >"$run/backend.pid"
java XtreamStub.java "$PROVIDER_PORT" catalogue.json >"$run/provider.log" 2>&1 &
echo $! >"$run/provider.pid"

for port in "$BACKEND_PORT" "$PROVIDER_PORT"; do
  for _ in $(seq 1 60); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.5
  done
done
cat "$run/backend.log" "$run/provider.log"
echo "dnsmasq on 127.0.0.1:53: $PROVIDER_NAME -> 127.0.0.1 (log: stubs/$run/dnsmasq.log)"
