#!/usr/bin/env bash
# Starts a stand-in for one of the app's servers, on 127.0.0.1 (see src/main/java/standin/):
#   bash stubs/start.sh classroom [HTTP_PORT FTP_PORT UDP_PORT]   classroom server (EBOOKSERVER)
#   bash stubs/start.sh cloud [HTTP_PORT MQTT_PORT BLOB_PORT]      cloud service (CORESERVICE)
# The teacher's side is typed on standard input; what students send is printed.
# Defaults match the app's settings: classroom 18080 18021 18500, cloud 18090 18830 18100.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
mode=${1:?usage: start.sh classroom|cloud [ports]}
shift
if [ ! -d "$here/target/lib" ]; then
    mvn -B -q -f "$here/pom.xml" package >&2
fi
if [ "$mode" = cloud ]; then
    blob_port=${3:-18100}
    azurite="$here/.azurite/node_modules/.bin/azurite-blob"
    if [ ! -x "$azurite" ]; then
        npm install --no-save --silent --prefix "$here/.azurite" azurite@3.37.0 >&2
    fi
    data=$(mktemp -d)
    "$azurite" --blobHost 127.0.0.1 --blobPort "$blob_port" --location "$data" \
        --skipApiVersionCheck --loose --disableTelemetry >/dev/null 2>&1 &
    azurite_pid=$!
    trap 'kill $azurite_pid 2>/dev/null; rm -rf "$data"' EXIT
    for _ in $(seq 100); do
        (echo > "/dev/tcp/127.0.0.1/$blob_port") 2>/dev/null && break
        sleep 0.2
    done
fi
java -cp "$here/target/classes:$here/target/lib/*" standin.Main "$mode" "$@"
