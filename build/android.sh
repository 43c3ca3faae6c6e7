#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar and target/test-aar, puts
# their classes into target/classes and target/test-classes, and makes R with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
unpack() { # folder of copied AARs, classes folder
    mkdir -p "$2"
    for aar in "$1"/*/*.aar; do
        [ -e "$aar" ] || continue
        d=$(dirname "$aar")
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qn "$jar" -d "$2"
        done
    done
    return 0
}
unpack $t/aar $t/classes
unpack $t/test-aar $t/test-classes
res=(-S src/main/res)
for r in $t/aar/*/res; do res+=(-S "$r"); done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview \
    -J $t/generated-sources/r -F $t/app.ap_
