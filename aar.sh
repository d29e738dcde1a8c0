#!/bin/sh
# Unpacks the AARs that Maven copied into target/: their classes go beside the build's own
# (the support library's into target/classes, Robolectric's, with "test", into target/test-classes).
# For the app, aapt then makes R (for the app and each AAR's package) and the resource apk.
set -e
cd "$(dirname "$0")"
t="$PWD/target"
unpack() {
    mkdir -p "$2"
    for a in "$1"/*.aar; do
        d="${a%.aar}"
        rm -rf "$d" && mkdir "$d"
        (cd "$d" && jar xf "$a" && cd "$2" && jar xf "$d/classes.jar")
    done
}
if [ "$1" = test ]; then
    unpack "$t/test-aar" "$t/test-classes"
    exit
fi
unpack "$t/aar" "$t/classes"
res=
packages=
for d in "$t"/aar/*/; do
    [ -d "$d/res" ] && res="$res -S $d/res"
    [ -s "$d/R.txt" ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    --extra-packages "${packages#:}" -J "$t/generated-sources/r" -F "$t/resources.ap_"
