#!/usr/bin/env bash
# Test stand-ins, not part of the library: starts the servers the tests need and waits until they answer.
#  - Elasticsearch 7.10.2 (stubs/es, real node from Maven Central) on ES_PORT (9200)
#  - a second MariaDB with a ROW binary log on BINLOG_DB_PORT (3307), user canal/canal
#  - the Canal server 1.1.7 (stubs/canal, real server from Maven Central) on CANAL_PORT (11111)
# Redis (6379) and the main MariaDB (3306) are expected to run already. Data goes under stubs/target.
set -euo pipefail
cd "$(dirname "$0")"
HOST=127.0.0.1
ES_PORT=${ES_PORT:-9200}
BINLOG_DB_PORT=${BINLOG_DB_PORT:-3307}
CANAL_PORT=${CANAL_PORT:-11111}
RUN=$PWD/target
mkdir -p "$RUN"

answers() { (exec 3<>"/dev/tcp/$HOST/$1") 2>/dev/null; }

wait_for() { # name port seconds
  for _ in $(seq "$3"); do answers "$2" && { echo "$1 answers on $2"; return 0; }; sleep 1; done
  echo "$1 did not start on $2, see $RUN/$1.log" >&2; return 1
}

launch() { # name folder main-class java-options...
  local name=$1 dir=$2 main=$3; shift 3
  mvn -B -q -f "$dir/pom.xml" compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
  nohup java "$@" -cp "$dir/target/classes:$(cat "$dir/target/classpath.txt")" "$main" > "$RUN/$name.log" 2>&1 &
}

if ! answers "$ES_PORT"; then
  launch es es EsLauncher -Xmx1g -Des.host=$HOST -Des.port="$ES_PORT" -Des.path="$RUN/es-data"
fi

if ! answers "$BINLOG_DB_PORT"; then
  DATA=$RUN/mariadb-binlog
  if [ ! -d "$DATA/mysql" ]; then
    mariadb-install-db --no-defaults --user=root --datadir="$DATA" --auth-root-authentication-method=normal > "$RUN/mariadb-install.log" 2>&1
  fi
  nohup mariadbd --no-defaults --user=root --datadir="$DATA" --port="$BINLOG_DB_PORT" --socket="$RUN/mariadb-binlog.sock" \
    --bind-address=$HOST --skip-name-resolve --log-bin=mysql-bin --binlog-format=ROW --server-id=1 > "$RUN/mariadb-binlog.log" 2>&1 &
  wait_for mariadb-binlog "$BINLOG_DB_PORT" 60
  mariadb --socket="$RUN/mariadb-binlog.sock" -uroot -e "CREATE DATABASE IF NOT EXISTS test;
    CREATE USER IF NOT EXISTS 'canal'@'%' IDENTIFIED BY 'canal';
    GRANT SELECT, REPLICATION SLAVE, REPLICATION CLIENT ON *.* TO 'canal'@'%';
    CREATE USER IF NOT EXISTS 'test'@'%' IDENTIFIED BY 'test';
    GRANT ALL ON test.* TO 'test'@'%'; FLUSH PRIVILEGES;"
fi

if ! answers "$CANAL_PORT"; then
  launch canal canal CanalLauncher -Dcanal.ip=$HOST -Dcanal.port="$CANAL_PORT" -Ddb.host=$HOST -Ddb.port="$BINLOG_DB_PORT"
fi

wait_for canal "$CANAL_PORT" 120
wait_for es "$ES_PORT" 180
for _ in $(seq 60); do curl -sf "http://$HOST:$ES_PORT/_cluster/health?wait_for_status=yellow&timeout=1s" > /dev/null && exit 0; sleep 1; done
echo "Elasticsearch is not healthy, see $RUN/es.log" >&2; exit 1
