#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied into target/aar, puts their
# classes into target/classes (target/test-classes for target/aar-test) and has Debian's aapt v1 make the R classes of the app and of every library, plus the
# compiled resources (target/resources.ap_) that Robolectric reads. aapt v1 needs a few edits on the libraries' res.
set -eu
t=target
rm -rf $t/aar-res && mkdir -p $t/aar-res $t/classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-res/$(basename "$aar" .aar)
  unzip -oq "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -oq "$jar" -d $t/classes -x 'META-INF/*'; done
  [ -s "$d/R.txt" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/*-v31
  find "$d/res" -name '*.xml' -print0 | xargs -0r sed -i -E \
    -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g'
  find "$d/res" -path '*/layout*/*.xml' -print0 | xargs -0r sed -i 's#"@id/#"@+id/#g'
  res+=(-S "$d/res")
done
# Robolectric's own AARs (androidx.test) go on the test class path.
for aar in $t/aar-test/*.aar; do
  unzip -oq "$aar" classes.jar -d $t/aar-res/test && unzip -oq $t/aar-res/test/classes.jar -d $t/test-classes -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
