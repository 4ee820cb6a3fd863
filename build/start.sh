#!/usr/bin/env bash
# The start: builds the app, then runs it under Robolectric (stubs/host/host/Start.java), which reads
# the Dart side's commands from standard input. Maven gets no standard input, so none is lost.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/start-classpath.txt </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/start-classpath.txt)" host.Start
