#!/bin/bash
# Makes the support-library AARs usable by javac and Robolectric, and builds the app's resources.
# Run by exec-maven-plugin in generate-sources: <basedir> <build dir>. The AARs were copied to <build dir>/aar.
# - each AAR's classes.jar goes into <build dir>/classes (androidx.test monitor's into test-classes);
# - one aapt run over the app's res and the AARs' res gives R sources (generated-sources/r) and
#   resources.ap_ (resources, assets and manifest) that Robolectric reads via test_config.properties.
set -euo pipefail
base=$1
out=$2
aar=$out/aar
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res=(-S "$base/src/main/res")
for f in "$aar"/*.aar; do
  name=$(basename "$f" .aar)
  dir=$aar/$name
  if [ ! -d "$dir" ] || [ "$f" -nt "$dir" ]; then
    rm -rf "$dir"
    unzip -q -o "$f" -d "$dir"
  fi
  dest=$out/classes
  [ "$name" = monitor ] && dest=$out/test-classes
  unzip -q -n "$dir/classes.jar" -d "$dest"
  if [ "$name" != monitor ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

tmp=$out/aapt-tmp
rm -rf "$tmp"
mkdir -p "$tmp/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res[@]}" "${assets[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$tmp/r" -F "$tmp/resources.ap_"

# Replace outputs only when they changed, so javac's incremental build stays quiet.
(cd "$tmp/r" && find . -name '*.java') | while read -r src; do
  if ! cmp -s "$tmp/r/$src" "$out/generated-sources/r/$src"; then
    mkdir -p "$(dirname "$out/generated-sources/r/$src")"
    cp "$tmp/r/$src" "$out/generated-sources/r/$src"
  fi
done
cmp -s "$tmp/resources.ap_" "$out/resources.ap_" || cp "$tmp/resources.ap_" "$out/resources.ap_"
rm -rf "$tmp"
