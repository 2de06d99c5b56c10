#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library AARs, puts their classes on
# the class path (target/classes), makes the R classes of the app and of each AAR with aapt, and tells
# Robolectric where the app's resources and manifest are.
set -euo pipefail
cd "$(dirname "$0")/../.."
target="$PWD/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$framework" ${extra:+--extra-packages "$extra"} \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.melsatec.terimeri.fullbas
PROPS
