#!/usr/bin/env bash
# Stand-in TLS: makes DIR/server.p12 (the stand-in server's key pair, CN=stand-in, a subjectAltName for every host
# of stubs/hosts) and DIR/trust.p12 (its certificate, for the test JVM's trust store) with keytool, password
# changeit. Skipped when both exist and are newer than stubs/hosts. Usage: tls.sh DIR
set -euo pipefail
dir="${1:?usage: tls.sh DIR}"
hosts="$(cd "$(dirname "$0")" && pwd)/hosts"
if [ -f "$dir/server.p12" ] && [ -f "$dir/trust.p12" ] && [ "$dir/server.p12" -nt "$hosts" ] && [ "$dir/trust.p12" -nt "$hosts" ]; then
    exit 0
fi
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/trust.p12" "$dir/server.crt"
san="IP:127.0.0.1"
for h in $(grep -v '^\s*#' "$hosts" | awk 'NF >= 2 { for (i = 2; i <= NF; i++) print $i }' | sort -u); do
    san="$san,DNS:$h"
done
keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stand-in -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit \
    -rfc -file "$dir/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias stand-in -file "$dir/server.crt" -storetype PKCS12 \
    -keystore "$dir/trust.p12" -storepass changeit >/dev/null 2>&1
echo "tls.sh: made $dir/server.p12 and $dir/trust.p12"
