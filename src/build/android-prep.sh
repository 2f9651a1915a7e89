#!/bin/bash
# Fetches the AARs listed in aars.txt (flat: each one's own dependencies are listed too), unpacks their
# classes into target/classes (main) or target/test-classes (test), then compiles all resources with aapt.
set -eu
T=target; RES=(); PKGS=()
mkdir -p $T/aars
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
  while read -r scope gav; do
    IFS=: read -r g a v <<<"$gav"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
    echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
  done <src/build/aars.txt
  echo '</dependencies></project>'
} >$T/aars/pom.xml
mvn -q -B -f $T/aars/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -DoutputDirectory=. -Dmdep.prependGroupId=true
while read -r scope gav; do
  IFS=: read -r g a v <<<"$gav"
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  d=$T/aar/$g.$a; mkdir -p "$d" "$out"
  unzip -qo "$T/aars/$g.$a-$v.aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done <src/build/aars.txt
# aapt 1 (Android 10) doesn't know aapt2's <id name=".."/> shorthand
sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item name="\1" type="id"/>#' $T/aar/*/res/values*/*.xml
# android:lStar (API 31) isn't in the API 29 framework-res: a local attr gives the same R field name
sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' $T/aar/*/res/values/values.xml
# The manifest aapt compiles (and Robolectric reads): attributes newer than API 29 stripped, plus the
# ComponentActivity that the Compose test rule starts
sed -e 's# android:dataExtractionRules="[^"]*"##' \
  -e 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  src/main/AndroidManifest.xml >$T/AndroidManifest.xml
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
rm $T/generated-sources/r/com/example/R.java   # src/main/java/com/example/R.java is the app's R
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example\n' \
  "$PWD/$T/AndroidManifest.xml" "$PWD/$T/resources.ap_" >$T/test-classes/com/android/tools/test_config.properties
