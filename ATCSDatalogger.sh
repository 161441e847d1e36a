#!/bin/sh
# Starts the datalogger with the settings folder given, or with config/. It writes its logs under
# /var/log/atcs, so run it as root (sudo ./ATCSDatalogger.sh).
cd "$(dirname "$0")"
[ -d target/lib ] || mvn -q -B package -DskipTests || exit 1
exec java -cp "target/classes:target/lib/*" datalogger.Main "${1:-config}"
