#!/usr/bin/env bash
# Run by Maven (generate-sources): puts each AAR's classes into target/classes and has Debian's aapt
# make R.java for the app and every AAR's package, and the resource APK that Robolectric loads.
set -e
cd "$(dirname "$0")/target"
res=(-S ../src/main/res) pkgs=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qq -o "$dir/classes.jar" -x 'META-INF/*' -d classes; fi
    if [ -d "$dir/res" ]; then
        # Debian's aapt reads ids only in the <item type="id"> form.
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        res+=(-S "$dir/res")
    fi
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
# aapt can't read android-all 15's resources.arsc; it links against android-all 14's.
(cd framework && jar cfM ../framework.apk AndroidManifest.xml resources.arsc)
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" -I framework.apk \
    -J generated-sources/r -F resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
