#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go on the class path (target/classes,
# or target/test-classes for the test host's own), and their res/ is linked with the app's by Debian's
# aapt, which writes R for the app and each library package and the resource package Robolectric loads.
set -euo pipefail
target="$1"
top="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$target/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  out="$target/classes"
  case "$name" in monitor-*) out="$target/test-classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.dratalix.recorder
PROPS
