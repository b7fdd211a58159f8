#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes go into target/classes), makes R and the
# resource apk with Debian's aapt, compiles the AIDL files, and tells Robolectric where manifest and resources are.
# $1: the build folder (target/). With GEN set, only R, the apk and the AIDL sources are made, under $GEN.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
G=${GEN:-$T}
mkdir -p "$T/classes" "$T/tmp" "$T/test-classes/com/android/tools" "$G/generated-sources/r" "$G/generated-sources/aidl"
res=() pkgs=()
for aar in "$T"/aars/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*' || [ $? = 11 ]; fi
    done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$T"/test-aars/*.aar; do
  if [ ! -d "${aar%.aar}" ]; then
    unzip -qo "$aar" classes.jar -d "${aar%.aar}"
    unzip -qo "${aar%.aar}/classes.jar" -d "$T/test-classes" -x 'META-INF/*' || [ $? = 11 ]
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$G/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$G/resources.ap_"
if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' -exec aidl -Isrc/main/aidl -o"$G/generated-sources/aidl" {} \;
fi
[ "$G" = "$T" ] || exit 0
# javac inlines R's ids and Ant compiles only changed sources: when R changes, the app's classes go.
sum=$(cat "$G"/generated-sources/r/com/netease/cloudmusic/coolpad/R.java | md5sum)
if [ "$sum" != "$(cat "$T/r.md5" 2>/dev/null)" ]; then
  rm -rf "$T/classes/com/netease" "$T/classes/com/zalrelor" "$T/test-classes/com/netease" "$T/test-classes/com/zalrelor"
  echo "$sum" > "$T/r.md5"
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.netease.cloudmusic.coolpad
PROPS
