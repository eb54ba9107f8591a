#!/bin/sh
# Unpacks the support library AARs (classes into target/classes) and runs aapt over the app's
# and the libraries' resources: every R class into target/generated-sources/r, and the resource
# APK that Robolectric reads into target/resources.ap_.
set -e
cd "$(dirname "$0")"
mkdir -p target/classes target/generated-sources/r
res="-S src/main/res"
pkgs=""
for aar in target/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    [ -f "$dir/classes.jar" ] && (cd target/classes && jar xf "../../$dir/classes.jar")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res="$res -S $dir/res"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs="${pkgs:+$pkgs:}$pkg"
done
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
    -J target/generated-sources/r -M src/main/AndroidManifest.xml \
    $res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
