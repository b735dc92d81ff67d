#!/usr/bin/env bash
# Stops the Kafka brokers of Kafka installations run on this machine.
if ! pkill -TERM -f 'kafka\.Kafka .*\.properties'; then
  echo "No kafka server to stop"
  exit 1
fi
