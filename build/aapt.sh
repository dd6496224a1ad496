#!/usr/bin/env bash
# Compiles src/main/res and the AARs' res/ with Debian's aapt against Debian's framework-res.apk
# (API 29), writes R.java for the app and for each library package whose classes read their own
# R, the resource package Robolectric loads, and the test_config.properties that points
# Robolectric at it. Called by app/pom.xml in generate-sources.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$root/target
aars=$root/aars/target/aars
mkdir -p "$out/generated-sources/r" "$out/generated-test-resources/com/android/tools"
res=(-S "$root/src/main/res")
# aapt v1 reads no <id name=".."/> shorthand (lifecycle, savedstate): a copy spells it out
rm -rf "$out/aar-res"; mkdir -p "$out/aar-res"
for d in "$aars"/*/res; do
    if grep -qs '<id name=' "$d"/values/*.xml; then
        c=$out/aar-res/$(basename "$(dirname "$d")"); cp -r "$d" "$c"
        sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' "$c"/values/*.xml; d=$c
    fi
    res+=(-S "$d")
done
extra=info.obvobex.formslib:info.obvobex.lib.pois
extra+=:androidx.appcompat:androidx.appcompat.resources:androidx.compose.ui:androidx.coordinatorlayout
extra+=:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.savedstate
extra+=:androidx.startup:androidx.swiperefreshlayout:androidx.transition:androidx.viewpager2:androidx.work
extra+=:com.google.android.gms.base:com.google.android.gms.common:com.google.android.gms.maps
extra+=:com.google.android.material:com.google.zxing.client.android
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=info.obvobex.surveyapp
PROPS
