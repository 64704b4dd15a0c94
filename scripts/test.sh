#!/usr/bin/env bash
# Builds and runs the tests (Robolectric on SDK 35 needs a JDK of 21 or newer).
# Usage: bash scripts/test.sh [extra Maven arguments, e.g. -Dtest=Start -Dmusic=DIR]
set -euo pipefail
cd "$(dirname "$0")/.."
if [ -z "${JAVA_HOME:-}" ] || ! "$JAVA_HOME/bin/java" -version 2>&1 | grep -qE 'version "(2[1-9]|[3-9][0-9])'; then
  for jdk in /usr/lib/jvm/*; do
    if "$jdk/bin/java" -version 2>&1 | grep -qE 'version "(2[1-9]|[3-9][0-9])'; then
      export JAVA_HOME=$jdk
      break
    fi
  done
fi
exec mvn -B --no-transfer-progress verify "$@"
