#!/usr/bin/env bash
# Starts the stub server alone (stub.server.StubServer: feed site under /feeds/, forum XML-RPC at
# /forum/mobiquo) on this machine until stopped with Ctrl-C.
# Usage: scripts/stub-server.sh [PORT]   (default 8765)
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath \
    -Dmdep.includeScope=runtime -Dmdep.outputFile=target/runtime-classpath.txt
exec java -cp "target/classes:$(cat target/runtime-classpath.txt)" stub.server.StubServer "${1:-8765}"
