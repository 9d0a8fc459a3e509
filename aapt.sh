#!/usr/bin/env bash
# Maven has no step for Android resources: this makes them with Debian's aapt. It links the app's
# manifest with Capacitor's res and assets and the res of every AAR that Maven copied into
# target/aar, writes the R classes of Capacitor and of those AARs into target/r and the resource
# APK that Robolectric reads, and puts each AAR's classes.jar on the class path (target/classes).
set -e
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/res $t/r
mkdir -p $t/res $t/r $t/classes $t/test-classes/com/android/tools
res=(-S $cap/res)
packages=com.getcapacitor.android
for file in $t/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar=$t/aar/$name
  rm -rf "$aar" && unzip -q "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $t/classes
  [ -d "$aar/res" ] || continue
  # Debian's aapt refuses <id name="x"/> tags and core's android:lStar, which its API 29 lacks.
  cp -r "$aar/res" $t/res/$name
  grep -rlE '<id name=|android:lStar' $t/res/$name |
    xargs -r sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d'
  res+=(-S $t/res/$name)
  packages+=:$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $packages \
  -J $t/r -F $t/resources.ap_
# The app's own R is src/main/java/com/talmeren/app/R.java.
rm $t/r/com/talmeren/app/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.talmeren.app
PROPS
