#!/usr/bin/env bash
# Unpacks Capacitor (npm) and the AndroidX AARs into target/, then builds the resource apk
# and every R.java with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cap_version=$1
t=target
framework=/usr/share/android-framework-res/framework-res.apk

if [ ! -d $t/capacitor/package ]; then
  mkdir -p $t/capacitor
  (cd $t/capacitor && npm pack "@capacitor/android@$cap_version" --silent >/dev/null && tar xzf capacitor-android-*.tgz)
fi

mkdir -p $t/classes $t/test-aar-classes $t/aar-res $t/aar-tmp
packages=com.getcapacitor.android
res_args=()
unpack() { # aar, classes folder
  local aar=$1 into=$2 name
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$t/aar-tmp/$name" && unzip -qo "$t/aar-tmp/$name/classes.jar" -d "$into" -x 'META-INF/*'
  if [ "$(unzip -l "$aar" | grep -c ' res/')" -gt 0 ]; then
    rm -rf "$t/aar-res/$name" && unzip -qo "$aar" 'res/*' -d "$t/aar-res/$name"
    res_args+=(-S "$t/aar-res/$name/res")
  fi
}
for aar in $t/aars/*.aar; do unpack "$aar" $t/classes; done
for aar in $t/test-aars/*.aar; do unpack "$aar" $t/test-aar-classes; done

# aapt v1 reads neither <id name=.../> in values nor the framework attr android:lStar.
find $t/aar-res -name '*.xml' -path '*values*' -exec sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +

for p in androidx.activity androidx.appcompat androidx.appcompat.resources androidx.coordinatorlayout \
         androidx.core androidx.fragment androidx.lifecycle.runtime androidx.lifecycle.viewmodel \
         androidx.savedstate androidx.startup; do packages="$packages:$p"; done

rm -rf $t/assets && mkdir -p $t/assets
cp -r $t/capacitor/package/capacitor/src/main/assets/. $t/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/

# The API-29 framework that aapt links against has no foregroundServiceType specialUse (API 34);
# Robolectric reads the manifest itself, so only aapt's copy leaves it out.
mkdir -p $t/generated-sources/r $t/aapt
sed 's# android:foregroundServiceType="specialUse"##' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version 34 \
  -M $t/aapt/AndroidManifest.xml -I $framework \
  -S src/main/res -S $t/capacitor/package/capacitor/src/main/res "${res_args[@]}" \
  -A $t/assets --extra-packages "$packages" \
  -J $t/generated-sources/r -F $t/resources.apk

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=pub.soapbox.tenna
PROPS
