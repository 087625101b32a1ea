#!/bin/bash
# Android build steps that Maven has no plugin for: unpacks every AAR that copy-dependencies put
# in <build>/aars (classes into the class output, so javac and the tests see them), runs aapt over
# the app's and the AARs' resources (R.java and a resources apk) and writes the file Robolectric
# reads to find the manifest and the resources.
# Usage: android-resources.sh <project dir> <build dir>
set -euo pipefail
base="$1"
out="$2"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$out/classes" "$out/aar" "$out/generated-sources/r"
res_dirs=()
packages="com.sky.clientcommon:com.sky.shadowui"
for aar in "$out"/aars/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        touch "$dir"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        # exit 11: the jar holds nothing but META-INF (an umbrella AAR)
        [ ! -f "$jar" ] || unzip -q -o "$jar" -x 'META-INF/*' -d "$out/classes" || [ $? -eq 11 ]
    done
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_dirs[@]}" \
    -I "$framework" \
    -F "$out/resources.apk" \
    -J "$out/generated-sources/r" \
    --extra-packages "$packages"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=com.zennetra.photos
EOF

# Certificate of the Baidu API stand-in in stubs/ (pan.baidu.com, openapi.baidu.com); the test JVM
# trusts only it (javax.net.ssl.trustStore in surefire's argLine).
store="$out/stub-keystore.p12"
if [ ! -f "$store" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=pan.baidu.com -ext SAN=dns:pan.baidu.com,dns:openapi.baidu.com \
        -keystore "$store" -storetype PKCS12 -storepass changeit -keypass changeit
fi
