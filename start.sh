#!/usr/bin/env bash
# The start: boots the app under Robolectric on a device whose storage holds the given media
# folder, then reads commands from standard input (screen, tap, type, menu, back, wait, pick,
# allow, shot, swipe, restart, recreate, quit) and prints the screen after each. Standard output carries
# only screens; Maven, Robolectric and the app's logs go to standard error.
# Usage: ./start.sh <media folder> [--deny]
set -euo pipefail
args=()
for a in "$@"; do
  case "$a" in
    --*) args+=("$a") ;;
    *) args+=("$(realpath -m -- "$a")") ;;
  esac
done
caller_dir=$(pwd)
cd "$(dirname "$0")"
# Maven must not read the commands meant for the app
{ mvn -q -o test-compile || mvn -q test-compile; } < /dev/null >&2
cp_goal=(dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start-classpath.txt)
{ mvn -q -o "${cp_goal[@]}" || mvn -q "${cp_goal[@]}"; } < /dev/null >&2
exec java -Xmx3g --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Dstart.cwd="$caller_dir" \
  -cp "target/test-classes:target/classes:$(cat target/start-classpath.txt)" \
  com.zenlavex.hdplayer.ultravideo.musicplayer.start.Start "${args[@]}"
