#!/usr/bin/env bash
# Unpacks the Android libraries that Maven fetched (AARs, the PullToRefresh apklib), puts their
# classes on the class path, and runs aapt to make R and the resource package for the app,
# the libraries and Robolectric.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
libs=$target/libs
mkdir -p "$libs" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$libs/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    fi
    # androidx.test belongs to Robolectric: it goes on the test class path only
    case "$name" in
        androidx.*) unzip -qo "$dir/classes.jar" -d "$target/test-classes" -x 'META-INF/*' ;;
        *) [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
           if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
               res_args+=(-S "$dir/res")
               packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
           fi ;;
    esac
done
# PullToRefresh: its sources are compiled with the app, less what needs FloatMath (gone from SDK 35)
ptr=$libs/pulltorefresh
if [ ! -d "$ptr" ]; then
    mkdir -p "$ptr" && unzip -qo "$aars"/com.github.chrisbanes.pulltorefresh.library.apklib -d "$ptr"
fi
rm -rf "$target/generated-sources/pulltorefresh"
mkdir -p "$target/generated-sources/pulltorefresh"
(cd "$ptr/src" && find . -name '*.java' ! -name 'PullToRefreshWebView*' ! -path '*/library/extras/*' \
    -exec cp --parents {} "$target/generated-sources/pulltorefresh" \;)
res_args+=(-S "$ptr/res")
packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$ptr/AndroidManifest.xml" | head -1)")

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.solnelix.runningman
PROPS
