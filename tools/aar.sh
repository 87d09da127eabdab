#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs that
# maven-dependency-plugin copied to target/aar onto the class path, and compiles the app's,
# Capacitor's and the AARs' resources with Debian's aapt into the R classes that those
# libraries read and the resource apk that Robolectric loads.
set -euo pipefail
target=target
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar/x" "$target/assets" "$target/generated-sources/aapt"
mkdir -p "$target/aar/x" "$target/classes" "$target/test-classes" "$target/assets" \
  "$target/generated-sources/aapt"

res_args=(-S src/main/res -S "$cap/res")
packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$target/aar/x/$name"
  unzip -qo "$aar" -d "$dir"
  out="$target/classes"
  [[ "$aar" == */test/* ]] && out="$target/test-classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [[ "$aar" == */test/* ]] && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 knows no <id name=".."/> tag (an <item type="id"> is the same resource), and
    # Debian's framework (API 29) has no android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

cp -r src/main/assets/. "$cap/assets/." "$target/assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$target/assets" -I "$framework" \
  -J "$target/generated-sources/aapt" --custom-package com.getcapacitor.android \
  --extra-packages "$extra" -F "$target/melnevel.apk"

# androidx.core's classes read the styleable index of android:lStar, which the link above had to
# leave out: point it at the index of core's own lStar.
core_r="$target/generated-sources/aapt/androidx/core/R.java"
index=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' "$core_r")
sed -i "s#\(public static final int ColorStateListItem_lStar *=\)#public static final int ColorStateListItem_android_lStar = $index;\n        \1#" "$core_r"
