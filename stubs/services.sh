#!/usr/bin/env bash
# Starts the services that the tests and the scale programs need on this machine -- MariaDB (for
# MySQL) and dynalite (for DynamoDB) --, installing them where missing, runs the command given to
# it, and stops what it started.
#   bash stubs/services.sh mvn -B verify
set -u
here=$(cd "$(dirname "$0")" && pwd)
started=()

if ! command -v mariadbd >/dev/null; then
    (apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server) >/dev/null || exit 1
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadb.log 2>&1 &
    started+=($!)
    for _ in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS qa; CREATE USER IF NOT EXISTS 'qa'@'localhost' IDENTIFIED BY 'qa';
    CREATE USER IF NOT EXISTS 'qa'@'127.0.0.1' IDENTIFIED BY 'qa'; GRANT ALL ON qa.* TO 'qa'@'localhost'; GRANT ALL ON qa.* TO 'qa'@'127.0.0.1';" || exit 1

if [ ! -d "$here/node_modules/dynalite" ]; then
    (cd "$here" && npm ci --no-audit --no-fund >/dev/null) || exit 1
fi
node "$here/node_modules/dynalite/cli.js" --ssl --host 127.0.0.1 --port 18000 >/tmp/dynalite.log 2>&1 &
started+=($!)
for _ in $(seq 30); do (exec 3<>/dev/tcp/127.0.0.1/18000) 2>/dev/null && break; sleep 1; done

"$@"
rc=$?
for pid in "${started[@]}"; do kill "$pid" 2>/dev/null; done
wait 2>/dev/null
exit $rc
