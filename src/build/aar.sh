#!/bin/bash
# Unpacks the classes of the AARs in target/aar.txt into target/classes and makes
# their R classes and the test resources (target/res.apk) with aapt.
set -e
cd target
rm -rf aar r && mkdir -p aar classes r
for a in $(tr : ' ' < aar.txt); do
  d=aar/$(basename "$a" .aar)
  unzip -qqo "$a" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || [ $? = 11 ]
  unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] && res="$res -S $d/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# aapt 10 knows neither aapt2's <id> tag nor a format given to an android: attribute
sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
  $(find aar -path '*/res/values*/*.xml')
aapt package -f -m --auto-add-overlay -J r -M ../src/test/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res --extra-packages "${packages#:}" -F res.apk
javac -nowarn -d classes $(find r -name R.java)
