#!/usr/bin/env bash
# Starts the app: builds what changed, then runs com.appyet.StartApp (the stub server on this machine,
# then MainActivity under Robolectric; prints the first screen's texts, saves target/start-screen.png).
# Usage: scripts/start.sh [PORT]   (stub server port, default 8765)
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath \
    -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx2g -Djava.awt.headless=true \
    -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.appyet.StartApp "$@"
