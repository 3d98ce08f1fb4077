#!/bin/bash
# Unpacks the AARs (copied by the pom) and puts their classes into target/classes, then runs Debian's aapt over the app's res/
# and the AARs' res/: R for com.miterix.batteryguard and for every library package with resources, the
# resource APK, and the test_config.properties Robolectric reads.
# Called by the pom (exec-maven-plugin) with the project and build directories.
set -euo pipefail
base=$1
target=$2
aars=$target/aar
rdir=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ ! -f "$dir/AndroidManifest.xml" ] || [ "$aar" -nt "$dir/AndroidManifest.xml" ]; then
        rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    fi
done

res=(-S "$base/src/main/res")
[ -d "$base/src/main/assets" ] && res+=(-A "$base/src/main/assets")
[ -d "$base/stubs/res" ] && res+=(-S "$base/stubs/res")
packages=()
for lib in "$aars"/*/; do
    case "$lib" in *androidx.test*) continue ;; esac
    [ -f "$lib/classes.jar" ] && unzip -qo "$lib/classes.jar" -d "$target/classes"
    if [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then
        res+=(-S "$lib/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I "$framework" -J "$rdir" --extra-packages "$extra" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.miterix.batteryguard
PROPS
