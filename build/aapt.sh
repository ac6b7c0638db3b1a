#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied into target/aar (and target/aar-test), puts their
# classes on the class path (target/classes, target/test-classes) and links src/main/res with their
# resources through Debian's aapt: org.fenrovik.expres.R and each library's R class, the resource
# APK and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets

unpack() { # aar, class folder
  local d=$t/aar-x/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d "$2"
  done
  if [[ -d $d/res && -n $(ls -A "$d/res") ]]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
  return 0
}

res=() packages=()
for aar in $t/aar/*.aar; do unpack "$aar" $t/classes; done
for aar in $t/aar-test/*.aar; do [[ -f $aar ]] && unpack "$aar" $t/test-classes; done

aapt package -f --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $framework \
  -J $t/aar-x -F $t/resources.ap_ -A $t/assets

# This aapt writes one R.java without package folders: every package gets a copy of it.
for package in org.fenrovik.expres "${packages[@]}"; do
  mkdir -p $t/generated-sources/r/${package//.//}
  sed "s/^package .*;/package $package;/" $t/aar-x/R.java > $t/generated-sources/r/${package//.//}/R.java
done

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=org.fenrovik.expres
PROPS
