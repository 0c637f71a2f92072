#!/usr/bin/env bash
# Runs the repository server: the OpenCMIS InMemory Server (the real one, fetched by Maven into
# target/server) on jetty-runner, at http://localhost:8080/chemistry.
#   ./server.sh            runs it until stopped.
#   ./server.sh CMD ARGS   starts it, waits until it answers, runs CMD ARGS, then stops it.
set -eu
cd "$(dirname "$0")"
mvn -q -B dependency:copy@server
dir=target/server
command=(java --add-opens java.base/java.lang=ALL-UNNAMED -jar "$dir/jetty-runner.jar"
         --port 8080 --path /chemistry)
for api in "$dir"/api/*.jar; do
    command+=(--jar "$api")
done
command+=("$dir/chemistry-opencmis-server-inmemory.war")

if [ $# -eq 0 ]; then
    exec "${command[@]}"
fi

"${command[@]}" > target/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
url=http://localhost:8080/chemistry/services/RepositoryService?wsdl
for second in $(seq 120); do
    if curl -sf -o /dev/null "$url"; then
        break
    fi
    if ! kill -0 $server 2>/dev/null || [ "$second" -eq 120 ]; then
        echo "The repository server did not start; see target/server.log." >&2
        exit 1
    fi
    sleep 1
done
"$@"
