#!/usr/bin/env bash
# Makes what the Android build tools would: puts each aar's classes on the class path, runs
# Debian's aapt over src/main/res and the aars' res/ to make R (app and library packages) and the
# resource apk, and writes the test_config.properties through which Robolectric finds them.
# Usage: build/android-res.sh BUILD_DIR   (BUILD_DIR/aar-main.cp and aar-test.cp come from Maven)
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$(mkdir -p "$1" && cd "$1" && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
aars=$out/aars
mkdir -p "$aars" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/assets"
unpack() { # $1 aar, $2 classes dir
  local dir=$aars/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
  echo "$dir"
}
res_args=() packages=()
for aar in $(tr ':' '\n' < "$out/aar-main.cp" | grep '\.aar$'); do
  dir=$(unpack "$aar" "$out/classes")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in $(tr ':' '\n' < "$out/aar-test.cp" | grep '\.aar$'); do
  grep -qF "$aar" "$out/aar-main.cp" || unpack "$aar" "$out/test-classes" > /dev/null
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${res_args[@]}" -I "$fw" -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$out/assets
android_resource_apk=$out/resources.ap_
android_custom_package=info.torsarex.torsarex
PROPS
