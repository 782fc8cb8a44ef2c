#!/usr/bin/env bash
# The start: builds the app and runs MainActivity under Robolectric with the stand-in device,
# taking a person's actions from standard input (stubs/it/talladex/sanificaaria/Start.java).
set -e
cd "$(dirname "$0")/.."
mvn -q -DskipTests test-compile
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore it.talladex.sanificaaria.Start
