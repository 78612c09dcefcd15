#!/usr/bin/env bash
# Maven leaves AARs off the class path: this unpacks the AARs that the build copied to target/aar, puts
# their classes in target/classes (test-only ones in target/test-classes) and builds the resource APK that
# Robolectric reads, with the app's resources and every AAR's, and their R classes in target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aar/unpacked target/generated-sources/r; mkdir -p target/classes target/test-classes target/generated-sources/r
res=(-S src/main/res); packages=()
for aar in target/aar/*/*.aar; do
  dir=target/aar/unpacked/$(basename "$aar" .aar); mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  out=target/classes; case "$aar" in target/aar/test/*) out=target/test-classes;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # Debian's aapt 1 knows neither <id name="x"/> nor android:lStar (its framework-res is API 29).
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res"); packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf target/classes/META-INF target/test-classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/generated-sources/r -F target/resources.ap_
# The committed R.java stays the app's R.
rm target/generated-sources/r/com/calvilio/music/R.java
