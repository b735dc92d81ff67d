#!/usr/bin/env bash
# Stops the Kafka broker that this installation started.
base=$(cd "$(dirname "$0")/.." && pwd)
if ! pkill -TERM -f "kafka\.Kafka $base/config/"; then
  echo "No kafka server to stop"
  exit 1
fi
