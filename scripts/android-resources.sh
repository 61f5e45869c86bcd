#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources): unpacks the AARs that Maven copied to
# target/aars (target/aars-test for test-only ones), puts their classes on the class path (target/classes,
# target/test-classes), compiles src/main/res with their res/ through Debian's aapt into the R classes and
# target/resources.ap_, and writes the config that Robolectric's binary resource mode reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar
res_args=() packages=()
for aar in $T/aars/*.aar $T/aars-test/*.aar; do
    name=$(basename "$aar" .aar)
    dest=$T/aar/$name
    classes=$T/classes
    case "$aar" in $T/aars-test/*) [ -e "$T/aars/$name.aar" ] && continue; classes=$T/test-classes ;; esac
    if [ ! -d "$dest" ] || [ "$aar" -nt "$dest" ]; then
        rm -rf "$dest" && mkdir -p "$dest" && unzip -qo "$aar" -d "$dest"
        # aapt 1 does not know the <id name="..."/> tag of newer AARs
        if [ -d "$dest/res" ]; then
            find "$dest/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        fi
        touch "$dest"
    fi
    [ -f "$dest/classes.jar" ] && unzip -qo "$dest/classes.jar" -x 'META-INF/*' -d "$classes"
    [ "$classes" = $T/test-classes ] && continue
    if [ -d "$dest/res" ] && [ -n "$(ls -A "$dest/res")" ]; then
        res_args+=(-S "$dest/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -1)")
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$root/$T/resources.ap_
android_custom_package=ibc.mobile.agroformap
PROPS
