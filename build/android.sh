#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar-files: their classes go into
# target/classes (Maven puts no AAR on a class path), their res into one aapt run that writes R for the
# app and each library (target/generated-sources/r) and the resource apk Robolectric loads.
set -euo pipefail
target="$1"; framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aar"; mkdir -p "$aars" "$target/classes" "$target/generated-sources/r"
res_args=(); packages=()
for f in "$target"/aar-files/*.aar; do
  name="$(basename "$f" .aar)"; dir="$aars/$name"
  if [ ! -d "$dir" ] || [ "$f" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$f" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
