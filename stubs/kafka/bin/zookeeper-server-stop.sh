#!/usr/bin/env bash
# Stops the ZooKeeper servers of Kafka installations run on this machine.
if ! pkill -TERM -f 'org\.apache\.zookeeper\.server\.quorum\.QuorumPeerMain'; then
  echo "No zookeeper server to stop"
  exit 1
fi
