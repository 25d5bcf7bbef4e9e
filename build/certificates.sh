#!/usr/bin/env bash
# Makes the stand-in servers' key and certificate (server.p12) and a trust store holding the
# certificate alone (trust.p12), with a DNS name for each host in stubs/hosts. No key is committed.
set -euo pipefail
T=target
[ -f $T/trust.p12 ] && exit 0
san=$(awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
keytool -genkeypair -keystore $T/server.p12 -storetype PKCS12 -storepass standin -alias standin \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext "san=$san,ip:127.0.0.1" >/dev/null
keytool -exportcert -keystore $T/server.p12 -storepass standin -alias standin -file $T/standin.cer >/dev/null
keytool -importcert -noprompt -keystore $T/trust.p12 -storetype PKCS12 -storepass standin \
  -alias standin -file $T/standin.cer >/dev/null
