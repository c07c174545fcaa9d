#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; pom.xml runs this in generate-sources, after the
# AARs are copied to target/aars. 1) npm ci when node_modules is missing or older than the lock file
# (Capacitor's Java sources, res and assets come from npm). 2) Each AAR's classes into target/classes.
# 3) One aapt call: target/resources.ap_ (manifest, resources, assets) and the R classes of Capacitor
# and every AAR in target/generated-sources/r. The app's own R.java is the one in src/main/java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# aapt warns at length about the framework's type sizes; only that line is left out.
aapt() { command aapt "$@" 2> >(grep -v "ResourceType W" >&2); }

if [ ! -f node_modules/.package-lock.json ] || [ package-lock.json -nt node_modules/.package-lock.json ]; then
  npm ci --no-audit --no-fund
fi

mkdir -p "$T/classes" "$T/aar"
res=() packages=(com.getcapacitor.android)
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt1 does not know aapt2's <id name=".."/>.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done

# android:lStar (API 31, used by androidx.core) is not in Debian's framework-res.apk (API 29):
# a tiny package "android" that holds it, at its real id.
mkdir -p "$T/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$T/lstar/res/values/lstar.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FRAMEWORK" -F "$T/lstar.apk"

rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$CAP/res" "${res[@]}" -A src/main/assets -A "$CAP/assets" \
  -I "$FRAMEWORK" -I "$T/lstar.apk" -J "$T/generated-sources/r" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" -F "$T/resources.ap_"
rm "$T/generated-sources/r/kz/syderia/app/R.java"
