#!/usr/bin/env bash
# Unzips the AAR libraries, puts their classes on the classpath (target/classes) and makes R with aapt.
# Usage: android-res.sh <project dir> <framework-res.apk>
set -euo pipefail
base=$1; framework=$2
target=$base/target
exploded=$target/aars/exploded
rm -rf "$exploded" "$target/generated-sources/r" "$target/aapt"
mkdir -p "$exploded" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aapt"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$exploded/$name
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -E -i 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -e "$target/aars/main/$name.aar" ] && continue
  tmp=$exploded/test-$name
  unzip -q -o "$aar" classes.jar -d "$tmp" 2>/dev/null || continue
  unzip -q -o "$tmp/classes.jar" -d "$target/test-classes"
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/aapt/resources.ap_"
