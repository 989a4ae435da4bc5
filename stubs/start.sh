#!/bin/sh
# Starts the mod in the host stand-in (stubs/java/host/GameHost.java), with the working directory as
# the game directory: builds it first with the JDK 25 under /usr/lib/jvm. Arguments go to java.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
export JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)"
mvn -q -B -Dstyle.color=never -DskipTests -f "$root/pom.xml" package >&2
exec "$JAVA_HOME/bin/java" --sun-misc-unsafe-memory-access=allow "$@" -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" host.GameHost
