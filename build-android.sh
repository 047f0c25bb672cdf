#!/bin/bash
# Called by Maven in generate-sources: unpacks the classes of each AAR that Maven copied to target/aar
# (main ones to target/classes, test ones to target/test-classes), then makes R and the resource APK
# that Robolectric reads with Debian's aapt.
set -e
for a in target/aar/*/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  out=target/classes
  case $d in target/aar/test/*) out=target/test-classes ;; esac
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
done
aar=target/aar/main/com.android.support
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $aar.appcompat-v7/res \
  -S $aar.support-compat/res -S $aar.coordinatorlayout/res -S target/aar/main/com.karumi.dexter/res \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -J target/generated-sources/r -F target/resources.ap_
