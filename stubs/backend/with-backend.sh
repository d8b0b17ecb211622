#!/usr/bin/env bash
# Part of a small stand-in of the app's backend, for local runs and tests.
# Usage (from the repo root): stubs/backend/with-backend.sh CMD ARGS...
# Compiles the stand-in, makes a fresh self-signed certificate for every host in stubs/backend/hosts
# (target/backend/keystore.jks, trusted by target/backend/truststore.jks, storepass changeit), starts the
# server on 127.0.0.1:80 and :443 (log: target/backend/backend.log), runs CMD ARGS, stops the server and
# exits with CMD's exit code.
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target/backend
mkdir -p "$out"
# One run at a time: a second run waits here for the first to stop its server.
exec 9>"$out/lock"
flock 9
rm -rf "$out/classes" "$out/keystore.jks" "$out/truststore.jks" "$out/backend.cer"
javac -d "$out/classes" stubs/backend/src/backend/*.java

san=$(awk '!/^#/ && NF >= 2 && $2 != "localhost" { printf "%sDNS:%s", sep, $2; sep = "," }' stubs/backend/hosts)
keytool -genkeypair -keyalg RSA -keysize 2048 -validity 30 -alias backend -dname "CN=backend stand-in" \
    -ext "SAN=$san" -keystore "$out/keystore.jks" -storetype JKS -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -rfc -alias backend -keystore "$out/keystore.jks" -storepass changeit -file "$out/backend.cer" 2>/dev/null
keytool -importcert -noprompt -alias backend -file "$out/backend.cer" -keystore "$out/truststore.jks" \
    -storetype JKS -storepass changeit >/dev/null 2>&1

java -cp "$out/classes" backend.Backend stubs/backend/seed.txt >"$out/backend.log" 2>&1 9>&- &
pid=$!
stop() { kill "$pid" 2>/dev/null && wait "$pid" 2>/dev/null || true; }
trap stop EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
for _ in $(seq 1 100); do
    kill -0 "$pid" 2>/dev/null || { echo "backend failed to start, see $out/backend.log:" >&2; cat "$out/backend.log" >&2; exit 1; }
    grep -q '^backend listening' "$out/backend.log" && answers 80 && answers 443 && break
    sleep 0.2
done
answers 80 && answers 443 || { echo "backend did not answer on ports 80 and 443" >&2; exit 1; }

set +e
"$@" 9>&-
rc=$?
exit $rc
