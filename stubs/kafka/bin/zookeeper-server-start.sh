#!/usr/bin/env bash
# Part of the stand-in for an Apache Kafka installation folder that the embedded cluster job runs.
# Runs ZooKeeper in the foreground: zookeeper-server-start.sh config/zookeeper.properties
base=$(cd "$(dirname "$0")/.." && pwd)
exec java -Xmx256m -Dlog4j.configuration="file:$base/config/log4j.properties" \
  -cp "$base/libs/*" org.apache.zookeeper.server.quorum.QuorumPeerMain "$@"
