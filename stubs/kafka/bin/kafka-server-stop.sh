#!/usr/bin/env bash
# Part of the stand-in for an Apache Kafka installation folder that the embedded cluster job runs.
# Stops the Kafka broker that this installation started.
base=$(cd "$(dirname "$0")/.." && pwd)
if ! pkill -TERM -f "kafka\.Kafka $base/config/"; then
  echo "No kafka server to stop"
  exit 1
fi
