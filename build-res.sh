#!/bin/bash
# Run by the build (generate-sources), after maven-dependency-plugin copied the AARs.
# In:  target/aar/main/*.aar (main AARs), target/aar/all/*.aar (main and test AARs),
#      src/main/AndroidManifest.xml, src/main/res, src/main/assets, src/test/assets.
# Out: the AARs' classes in target/classes (test-only ones in target/test-classes), the libraries'
#      R classes in target/generated-sources/r, the linked resources in target/resources.ap_ and
#      Robolectric's target/test-classes/com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

res=() pkgs=()
for aar in $T/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    x=$T/aar/x/$name
    unzip -qo "$aar" -d "$x"
    out=$T/test-classes
    [ -e "$T/aar/main/$name.aar" ] && out=$T/classes
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -d "$x/res" ]; then
        # Debian's aapt (API 29) takes neither AAPT2's short <id/> nor android:lStar (API 31).
        find "$x/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        res+=(-S "$x/res")
    fi
    if [ -s "$x/R.txt" ]; then
        pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

# aapt refuses android:foregroundServiceType (API 29 framework); Robolectric reads the real manifest.
sed -E 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml >$T/aar/AndroidManifest.xml
app=()
for d in src/main/res; do [ -d $d ] && app+=(-S $d); done
for d in src/main/assets src/test/assets; do [ -d $d ] && app+=(-A $d); done
pkgs=($(printf '%s\n' "${pkgs[@]}" | sort -u))
extra=$(IFS=:; echo "${pkgs[*]:1}")

# Library R classes only (--custom-package): the committed R.java stays the only app R.
aapt package -f --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M $T/aar/AndroidManifest.xml "${app[@]}" "${res[@]}" -0 tflite -F $T/resources.ap_ -m \
    -J $T/generated-sources/r --custom-package "${pkgs[0]}" --extra-packages "$extra"

cat >$T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.galtatia.dronedetector
EOF
