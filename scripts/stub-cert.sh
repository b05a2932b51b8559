#!/usr/bin/env bash
# For runs and tests: a hosts file that points every https host the code names at this machine,
# where the cloud stand-in (stubs/server) answers, and the stand-in's self-signed certificate for
# those names with a trust store holding it, made with the JDK's keytool. $1 = project dir, $2 = build dir.
set -euo pipefail
base=$1; out=$2/stubs
mkdir -p "$out"
hosts=$(grep -rhoE 'https://www\.[A-Za-z0-9.-]+' "$base/src/main/java" | sed 's|https://||' | sort -u | paste -sd' ')
echo "127.0.0.1 localhost $hosts" > "$out/hosts.new"
if cmp -s "$out/hosts.new" "$out/hosts" && [ -f "$out/trust.p12" ]; then rm "$out/hosts.new"; exit 0; fi
mv "$out/hosts.new" "$out/hosts"
rm -f "$out/cloud.p12" "$out/cloud.cer" "$out/trust.p12"
san=$(echo "$hosts" | tr ' ' '\n' | sed 's/^/dns:/' | paste -sd,)
keytool -genkeypair -alias cloud -keyalg RSA -keysize 2048 -validity 3650 -dname CN=signage-cloud-stand-in \
  -ext "SAN=$san" -keystore "$out/cloud.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null
keytool -exportcert -alias cloud -keystore "$out/cloud.p12" -storepass changeit -file "$out/cloud.cer" >/dev/null
keytool -importcert -noprompt -alias cloud -file "$out/cloud.cer" -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null
