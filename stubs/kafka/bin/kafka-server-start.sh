#!/usr/bin/env bash
# Part of the stand-in for an Apache Kafka installation folder that the embedded cluster job runs.
# Runs a Kafka broker in the foreground: kafka-server-start.sh config/server.properties
base=$(cd "$(dirname "$0")/.." && pwd)
exec java -Xmx512m -Dlog4j.configuration="file:$base/config/log4j.properties" \
  -cp "$base/libs/*" kafka.Kafka "$@"
