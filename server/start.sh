#!/usr/bin/env bash
# Starts the app's Parse backend: PostgreSQL when it is down, the database "attendance", then
# parse-server on http://localhost:1337/parse in the background (its pid in server/parse-server.pid,
# its log in server/parse-server.log). Returns once the server answers.
set -e
cd "$(dirname "$0")"
pg_isready -q -h 127.0.0.1 -p 5432 || pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql)" main start
psql -h 127.0.0.1 -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'attendance'" | grep -q 1 \
  || createdb -h 127.0.0.1 -U postgres attendance
node_modules/.bin/parse-server \
  --appId attendance --clientKey attendanceClientKey --masterKey "${PARSE_MASTER_KEY:-attendanceMasterKey}" \
  --databaseURI postgres://postgres@127.0.0.1:5432/attendance \
  --port 1337 --mountPath /parse --allowClientClassCreation true > parse-server.log 2>&1 &
echo $! > parse-server.pid
for i in $(seq 60); do
  curl -sf http://localhost:1337/parse/health > /dev/null && exit 0
  sleep 1
done
echo "parse-server did not answer; see server/parse-server.log" >&2
exit 1
