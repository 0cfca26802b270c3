#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs and the viewpagerindicator
# apklib that maven-dependency-plugin copied to target/aars, puts their classes on the class
# path (target/classes), runs Debian's aapt over the app's and the libraries' res to make R,
# and writes the test_config.properties that tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
AARS=$T/aars
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/generated-sources/viewpagerindicator"

FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK is missing: apt-get install android-framework-res" >&2; exit 1; }

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

res_args=()
packages=(com.evvorix.fcframework com.evvorix.loyaltyapp com.evvorix.stdlib com.evvorix.lastdlib)
for archive in "$AARS"/*.aar "$AARS"/*.apklib; do
  [ -e "$archive" ] || continue
  dir=${archive%.*}
  if [ ! -d "$dir" ] || [ "$archive" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$archive" -d "$dir"
    touch "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
  # (the apklib's libs/ holds an old support-v4 that would overwrite the 27.0.2 classes)
  if [ "${archive##*.}" = aar ]; then
    for jar in "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*'
    done
  fi
  if [ -d "$dir/src" ]; then
    # The app uses CirclePageIndicator alone; the library's other widgets do not build on SDK 35.
    mkdir -p "$T/generated-sources/viewpagerindicator/com/viewpagerindicator"
    cp "$dir"/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java \
      "$T/generated-sources/viewpagerindicator/com/viewpagerindicator/"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(manifest_package "$dir/AndroidManifest.xml")")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  --extra-packages "$extra" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# com.evvorix.geofencing.R is a given source file: no package generates it again.
rm -f "$T/generated-sources/r/com/evvorix/geofencing/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$(manifest_package src/main/AndroidManifest.xml)
PROPS
