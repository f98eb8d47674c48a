#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes to the class path, resources to aapt), then runs aapt to make
# R.java for the app's package, its other R packages and each library package, and the resource package that
# Robolectric loads. Argument: the build directory (target).
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/classes" "$out/test-classes" "$out/aar-x" "$out/generated-sources/r"
res_args=()
pkgs="com.pririvia:com.pririvia.bestdriver"
unpack() { # aar, dir, classes-dir
  local aar=$1 dir=$2 cls=$3
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qqo "$aar" classes.jar AndroidManifest.xml 'res/*' 'libs/*' -d "$dir" 2>/dev/null || [ $? -eq 11 ]
  [ -f "$dir/classes.jar" ] && { unzip -qqo "$dir/classes.jar" -d "$cls" || [ $? -eq 11 ]; }
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && { unzip -qqo "$j" -d "$cls" || [ $? -eq 11 ]; }; done
  return 0
}
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar-x/$name"
  unpack "$aar" "$dir" "$out/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
  fi
done
for aar in "$out"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  [ -f "$out/aar/$name.aar" ] && continue
  unpack "$aar" "$out/aar-x/test-$name" "$out/test-classes"
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
