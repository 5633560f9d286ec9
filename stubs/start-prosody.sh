#!/bin/bash
# STAND-IN for the chat (XMPP) server that pushes new turns: Debian's prosody on 127.0.0.1:5222,
# VirtualHost localhost, TLS required, SASL PLAIN over TLS, with a self-signed certificate and the
# test accounts alice/alicepw, bob/bobpw and server/serverpw (the game-server stand-in's address).
# Point the game at it with -Dtactics.xmpp.host=127.0.0.1 -Dtactics.xmpp.domain=localhost
# -Dtactics.xmpp.server=server@localhost (and -Dtactics.xmpp.serverPassword=serverpw for the
# game-server stand-in). Usage: stubs/start-prosody.sh [DIR]   (config, data and logs go to DIR)
set -euo pipefail
DIR=$(mkdir -p "${1:-target/prosody}" && cd "${1:-target/prosody}" && pwd)
if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
  echo "something already listens on 127.0.0.1:5222; not starting prosody" >&2; exit 0
fi
command -v prosody >/dev/null || { apt-get update -qq && apt-get install -y -qq --no-install-recommends prosody >/dev/null; }
mkdir -p "$DIR/data" "$DIR/certs"
if [ ! -f "$DIR/certs/localhost.crt" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
    -addext "subjectAltName=DNS:localhost" \
    -keyout "$DIR/certs/localhost.key" -out "$DIR/certs/localhost.crt" 2>/dev/null
fi
cat > "$DIR/prosody.cfg.lua" <<CFG
run_as_root = true   -- prosody refuses to run as root without it
pidfile = "$DIR/prosody.pid"
data_path = "$DIR/data"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "posix" }
modules_disabled = { "s2s" }
c2s_require_encryption = true
allow_unencrypted_plain_auth = false
authentication = "internal_hashed"
log = { info = "$DIR/prosody.log" }
certificates = "$DIR/certs"
VirtualHost "localhost"
    ssl = { certificate = "$DIR/certs/localhost.crt"; key = "$DIR/certs/localhost.key" }
CFG
P="prosodyctl --config $DIR/prosody.cfg.lua"
for account in alice:alicepw bob:bobpw server:serverpw; do
  $P register "${account%%:*}" localhost "${account#*:}" >/dev/null 2>&1
done
nohup prosody --config "$DIR/prosody.cfg.lua" -F > "$DIR/stdout.log" 2>&1 &
echo $! > "$DIR/prosody.launcher.pid"
for i in $(seq 1 50); do
  (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && { echo "prosody up on 127.0.0.1:5222 (pid $(cat "$DIR/prosody.launcher.pid"))"; exit 0; }
  sleep 0.2
done
echo "prosody did not start; see $DIR/stdout.log $DIR/prosody.log" >&2; exit 1
