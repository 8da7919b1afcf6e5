#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs, makes R with aapt, builds the engine
# stand-in (libmain.so), makes the stand-in server's certificate and Robolectric's test_config.properties.
set -euo pipefail
T="$1"; B="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$T/classes" "$T/aar" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/native" "$T/server"
RES=(-S "$B/src/main/res"); PKGS=()
for aar in "$T"/aar-files/*.aar; do
  [ -e "$aar" ] || continue
  d="$T/aar/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -qo "$aar" -d "$d"; fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res"); PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=(); [ ${#PKGS[@]} -gt 0 ] && EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --custom-package com.dorvira.cabal.androidtv -M "$B/src/main/AndroidManifest.xml" \
  "${RES[@]}" "${EXTRA[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" "${ASSETS[@]}"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$B/src/main/assets
P
JH="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
if [ -f "$B/stubs/engine/main.c" ]; then
  gcc -shared -fPIC -O1 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libmain.so" "$B/stubs/engine/main.c"
fi
if [ ! -f "$T/server/server.jks" ]; then
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=dns:localhost,ip:127.0.0.1$(sed -n 's/^127\.[0-9.]*[[:space:]]\+/,dns:/p' "$B/stubs/server/hosts" 2>/dev/null | tr -d '\n' | sed 's/[[:space:]]\+/,dns:/g')" \
    -keystore "$T/server/server.jks" -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias server -keystore "$T/server/server.jks" -storepass changeit -file "$T/server/server.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias server -file "$T/server/server.cer" -keystore "$T/server/truststore.jks" -storepass changeit >/dev/null 2>&1
fi
