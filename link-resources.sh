#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes where javac and the tests see
# them, and links all resources with Debian's aapt: target/app.apk for Robolectric, and the R classes
# of Capacitor and of each AAR. The committed org.valvodor.opticaltransfer.R is left as it is.
set -eu
cap=$PWD/node_modules/@capacitor/android/capacitor/src/main
cd target
rm -rf aar-x generated-sources/r && mkdir -p aar-x classes generated-sources/r test-classes/com/android/tools
res=() packages=com.getcapacitor.android
for aar in aar/*.aar; do
  x=aar-x/$(basename "$aar" .aar); mkdir -p "$x"; (cd "$x" && jar xf "../../$aar")
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$jar" ] && (cd classes && jar xf "../$jar"); done
  [ -d "$x/res" ] && res+=(-S "$x/res")
  [ -s "$x/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")
done
# aapt 10 knows neither <id name=...> nor the attribute android:lStar (Android 12).
sed -i 's/<id name=/<item type="id" name=/; /name="android:lStar"/d' aar-x/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S "$cap/res" "${res[@]}" \
  -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk -F app.apk \
  -J generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$packages"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/app.apk" \
  "$(cd .. && pwd)/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
