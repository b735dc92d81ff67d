#!/usr/bin/env bash
# Not a stand-in: starts and stops a scratch cluster of the real PostgreSQL from Debian's
# postgresql package, for the test that runs the program on PostgreSQL.
#   cluster.sh start       initdb + start on a free 127.0.0.1 port in a new /tmp directory; prints
#                          "<dir> jdbc:postgresql://127.0.0.1:<port>/postgres" (user and password kadeck)
#   cluster.sh stop <dir>  stops that cluster and removes the directory
set -euo pipefail
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n1)
AS=()
if [ "$(id -u)" = 0 ]; then AS=(runuser -u postgres --); fi
case "$1" in
start)
  DIR=$(mktemp -d /tmp/kadeck-pg.XXXXXX)
  chmod 755 "$DIR"
  echo kadeck > "$DIR/pw"
  chmod 644 "$DIR/pw"
  mkdir "$DIR/data"
  if [ "$(id -u)" = 0 ]; then chown postgres: "$DIR/data"; fi
  PORT=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
  "${AS[@]}" "$BIN/initdb" -D "$DIR/data" -U kadeck --pwfile="$DIR/pw" -A scram-sha-256 > "$DIR/initdb.log"
  "${AS[@]}" "$BIN/pg_ctl" -D "$DIR/data" -l "$DIR/data/server.log" -w \
      -o "-p $PORT -k $DIR/data -c listen_addresses=127.0.0.1" start > /dev/null
  echo "$DIR jdbc:postgresql://127.0.0.1:$PORT/postgres"
  ;;
stop)
  "${AS[@]}" "$BIN/pg_ctl" -D "$2/data" -m fast -w stop > /dev/null
  rm -rf "$2"
  ;;
esac
