#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' classes on the class path, then packages the app's
# and the AARs' resources with Debian's aapt into target/resources.ap_ and the libraries' R classes.
# Usage: scripts/aar.sh <target dir>; the AARs come from maven-dependency-plugin.
set -eu
t=$1
res=() pkgs=()
for scope in main test; do
    dest=$t/classes
    [ $scope = test ] && dest=$t/test-classes
    mkdir -p "$dest"
    for aar in "$t"/aar/$scope/*/*.aar; do
        x=$t/aar-x/$(basename "$aar" .aar)
        rm -rf "$x" && mkdir -p "$x" && unzip -qo "$aar" -d "$x"
        for jar in "$x"/classes.jar "$x"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
        done
        [ $scope = main ] || continue
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
        if [ -d "$x/res" ]; then
            # aapt 1 reads only the <item type="id"> form
            find "$x/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$x/res")
        fi
    done
done

gen=$t/generated-sources/r
mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -F "$t/resources.ap_" -J "$gen" --custom-package "${pkgs[0]}" --extra-packages "$extra"

# Robolectric finds the packaged resources and manifest through this file
mkdir -p "$t/test-classes/com/android/tools"
echo "android_resource_apk=$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
