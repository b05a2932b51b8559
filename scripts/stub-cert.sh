#!/usr/bin/env bash
# Makes the cloud stand-in's self-signed certificate (for the hosts in stubs/hosts) and a trust
# store holding it, with the JDK's keytool. $1 = build dir.
set -euo pipefail
out=$1/stubs; [ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
san=$(sed -n 's/^127\.0\.0\.1 localhost //p' "$(dirname "$0")/../stubs/hosts" | tr ' ' '\n' | sed 's/^/dns:/' | paste -sd,)
keytool -genkeypair -alias cloud -keyalg RSA -keysize 2048 -validity 3650 -dname CN=signage-cloud-stand-in \
  -ext "SAN=$san" -keystore "$out/cloud.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null
keytool -exportcert -alias cloud -keystore "$out/cloud.p12" -storepass changeit -file "$out/cloud.cer" >/dev/null
keytool -importcert -noprompt -alias cloud -file "$out/cloud.cer" -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null
