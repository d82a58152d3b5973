#!/usr/bin/env bash
# Unpacks the resolved AARs (classes onto the class path, res for aapt) and runs Debian's aapt, which writes R.java
# for the app and every AAR package, and the resource APK that Robolectric loads.
# Usage: android-resources.sh <project dir> <build dir>
set -euo pipefail
base=$1; out=$2
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r"
res=(-S "$base/src/main/res"); pkgs=()
for aar in "$out"/aars/*.aar; do
  d="$out/aar/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out/classes" -x 'META-INF/*'
    done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  ${extra:+--extra-packages "$extra"} -J "$out/generated-sources/r" -F "$out/resources.ap_"
