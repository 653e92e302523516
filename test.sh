#!/usr/bin/env bash
# The test command: installs what the build and the stand-in servers need, starts PostgreSQL,
# parse-server and the crash collector, runs the tests, and stops what it started.
set -eu
cd "$(dirname "$0")"

need=""
command -v aapt >/dev/null || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
[ -x /usr/lib/postgresql/15/bin/postgres ] || need="$need postgresql"
if [ -n "$need" ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need
fi

pids=""
trap '[ -z "$pids" ] || kill $pids' EXIT
echo "listen_addresses = '127.0.0.1'" > /etc/postgresql/15/main/conf.d/listen.conf
if ! pg_ctlcluster 15 main status >/dev/null; then
	pg_ctlcluster 15 main start
	pids="$(head -1 /var/lib/postgresql/15/main/postmaster.pid)"
fi
su postgres -c "psql -qc \"CREATE ROLE sorcery LOGIN PASSWORD 'sorcery'\"" 2>/dev/null || true
su postgres -c "createdb -O sorcery sorcery" 2>/dev/null || true

(cd stubs/parse && npm ci --no-audit --no-fund --loglevel=error)
node stubs/parse/server.js & pids="$pids $!"
node stubs/hockey-collector.js & pids="$pids $!"
for i in $(seq 60); do
	curl -sf http://127.0.0.1:1337/parse/health >/dev/null && break
	sleep 1
done

mvn -B test "$@"
