#!/usr/bin/env bash
# For developers: compiles the given sources (the files they use are read for signatures only) into a private
# folder, with R made afresh from src/main/res, leaving target/ alone. Needs one build first (target/aars,
# target/classpath.txt). Prints javac's errors; exits as javac does.
set -euo pipefail
cd "$(dirname "$0")/.."
W=$(mktemp -d)
trap 'rm -rf "$W"' EXIT
GEN=$W bash build/resources.sh "$PWD/target" >/dev/null
javac -d "$W/classes" -cp "$(cat target/classpath.txt):target/classes" -encoding UTF-8 -nowarn -proc:none \
  -implicit:none -Xmaxerrs 10000 -sourcepath "src/main/java:stubs/java:$W/generated-sources/r:$W/generated-sources/aidl" \
  "$@" "$W"/generated-sources/r/com/netease/cloudmusic/coolpad/R.java
