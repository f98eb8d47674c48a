#!/bin/sh
# Stand-in for the app's backend server (the real one cannot be had), used for runs and tests.
# Usage: stubs/server/run.sh <port> <dataDir>   (port 0 takes any free port)
# Compiles the server into stubs/server/target/classes and starts it; the first line it prints is
# "listening on <port>".
set -e
if [ $# -ne 2 ]; then
    echo "usage: $0 <port> <dataDir>" >&2
    exit 2
fi
here=$(cd "$(dirname "$0")" && pwd)
classes="$here/target/classes"
mkdir -p "$classes"
javac -d "$classes" "$here"/src/stubserver/*.java
exec java -cp "$classes" stubserver.StubServer "$1" "$2"
