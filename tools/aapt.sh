#!/usr/bin/env bash
# Unpacks each AAR that the dependency plugin copied to target/aar-files: its classes go onto the
# class path (target/classes), its res/ to target/aar. Then runs Debian's aapt over the app's res/
# and each AAR's res/: writes R for the app and every library package, the resource package that
# Robolectric loads, and the test_config.properties that points Robolectric at both.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
target="$top/target"
framework=/usr/share/android-framework-res/framework-res.apk
for aar in "$target"/aar-files/*.aar; do
  lib="$target/aar/$(basename "$aar" .aar)"
  [ -d "$lib" ] && continue
  mkdir -p "$lib"
  unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$lib" 2>/dev/null || true
  for jar in "$lib"/classes.jar "$lib"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' 2>/dev/null -d "$target/classes"
  done
done
res_args=()
packages=()
for lib in "$target"/aar/*/; do
  [ -d "$lib/res" ] && res_args+=(-S "$lib/res")
  [ -f "$lib/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && [ -d "$lib/res" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${res_args[@]}" \
  -A "$top/src/main/assets" \
  --extra-packages "$extra" \
  -I "$framework" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.ixnenex.liltrips
PROPS
