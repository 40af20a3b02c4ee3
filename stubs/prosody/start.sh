#!/usr/bin/env bash
# Chat server for the chat part (com.telrovan): Debian's prosody, for domain "localhost" with c2s on
# 127.0.0.1:5222 only. Roster, vCard, last activity, offline messages and stream management are on;
# receipts and chat states are plain message payloads that prosody passes through.
#   start.sh start              writes the config under $KIASK_PROSODY_DIR and starts prosody (a
#                               prosody already listening on 127.0.0.1:5222 is reused)
#   start.sh stop               stops the prosody this script started
#   start.sh register USER PASS creates the account USER@localhost unless it exists
set -euo pipefail
dir=${KIASK_PROSODY_DIR:-/tmp/kiask-prosody}
cfg=$dir/prosody.cfg.lua
mkdir -p "$dir/data" "$dir/certs"
cat > "$cfg" <<CFG
-- written by stubs/prosody/start.sh
pidfile = "$dir/prosody.pid"
data_path = "$dir/data"
certificates = "$dir/certs"
log = { info = "$dir/prosody.log" }
daemonize = true
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"
modules_enabled = { "roster", "saslauth", "disco", "vcard_legacy", "private", "lastactivity", "offline", "smacks", "ping", "posix" }
modules_disabled = { "tls", "s2s" }
VirtualHost "localhost"
CFG
ctl() { prosodyctl --config "$cfg" "$@"; }
listening() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
case "${1:-start}" in
  start)
    if listening; then exit 0; fi
    ctl start >/dev/null 2>&1 || true
    for _ in $(seq 50); do listening && exit 0; sleep 0.2; done
    echo "prosody did not start; see $dir/prosody.log" >&2; exit 1 ;;
  stop)
    ctl stop >/dev/null 2>&1 || true ;;
  register)
    acct="$dir/data/localhost/accounts/$(printf '%s' "$2" | sed 's/%/%25/g; s/\./%2e/g; s/-/%2d/g; s/@/%40/g').dat"
    [ -f "$acct" ] || ctl register "$2" localhost "$3" ;;
esac
