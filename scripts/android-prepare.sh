#!/usr/bin/env bash
# Maven's generate-sources step for Android code (see README): unpacks the AARs that
# copy-dependencies put in target/aar, makes R with aapt, the Bridge with aidl, and
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/generated-sources/aidl" \
  "$t/test-classes/com/android/tools" "$t/assets"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'
    done
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" \
  -J "$t/generated-sources/r" --custom-package com.miratia.music.player \
  --extra-packages "$extra" --no-version-vectors
aidl --lang=java -p src/main/aidl/declarations.aidl -o "$t/generated-sources/aidl" \
  src/main/aidl/com/miratia/music/player/Bridge.aidl
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.miratia.music.player
PROPS
