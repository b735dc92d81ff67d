#!/usr/bin/env bash
# Part of the stand-in for an Apache Kafka installation folder that the embedded cluster job runs.
# Stops the ZooKeeper server that this installation started.
base=$(cd "$(dirname "$0")/.." && pwd)
if ! pkill -TERM -f "org\.apache\.zookeeper\.server\.quorum\.QuorumPeerMain $base/config/"; then
  echo "No zookeeper server to stop"
  exit 1
fi
