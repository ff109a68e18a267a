#!/usr/bin/env bash
# Unpacks the support-library AARs into target/classes and links the app's and the libraries'
# resources with one aapt call, which writes R for every package and the resource package Robolectric reads.
set -euo pipefail
out=target
mkdir -p "$out/classes" "$out/generated-sources/r"
res_args=() packages=()
for aar in "$out"/aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/app.ap_"
