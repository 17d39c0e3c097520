#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes
# into target/classes, and runs aapt once over the app's and the AARs' resources to write
# R.java for the app and for every AAR package, and the linked resources for Robolectric.
# Its argument is the build directory (target by default).
set -e
cd "$(dirname "$0")"
top=$(pwd)
out=${1:-$top/target}
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res_args=""
asset_args=""
packages=""
for aar in "$out"/aars/*.aar; do
    [ -f "$aar" ] || continue
    dir="${aar%.aar}"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
    done
    [ -d "$dir/res" ] && res_args="$res_args -S $dir/res"
    [ -d "$dir/assets" ] && asset_args="$asset_args -A $dir/assets"
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="${packages:+$packages:}$pkg"
    fi
done
aapt package -f -m --auto-add-overlay \
    -J "$out/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res $res_args $asset_args \
    ${packages:+--extra-packages $packages} \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
PROPS
