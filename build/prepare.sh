#!/usr/bin/env bash
# Unpacks the AARs copied into <build>/aar (classes into <build>/classes, resources for aapt),
# then has Debian's aapt make R for the app and for each library, as Robolectric reads them.
set -euo pipefail
build=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
classes=$build/classes
libres=$build/aar-res
mkdir -p "$classes" "$libres" "$build/test-libs"

unpack() { # aar, destination of its classes
  local aar=$1 dest=$2 tmp
  tmp=$(mktemp -d)
  unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$dest" -x 'META-INF/*' 'module-info.class'
  done
  if [ -d "$tmp/res" ] && [ "$dest" = "$classes" ]; then
    local name pkg
    name=$(basename "$aar" .aar)
    pkg=$(grep -o 'package="[^"]*"' "$tmp/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    rm -rf "$libres/$name"
    mkdir -p "$libres/$name"
    cp -r "$tmp/res" "$libres/$name/res"
    echo "$pkg" > "$libres/$name/package"
    # Debian's aapt is old: no <id name="x"/> form, no android:lStar.
    find "$libres/$name/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
  fi
  rm -rf "$tmp"
}

stamp=$build/aar.stamp
list=$(ls "$build"/aar "$build"/test-aar)
if [ ! -f "$stamp" ] || [ "$(cat "$stamp")" != "$list" ]; then
  for aar in "$build"/aar/*.aar; do unpack "$aar" "$classes"; done
  for aar in "$build"/test-aar/*.aar; do unpack "$aar" "$build/test-libs"; done
  rm -rf "$classes/META-INF/versions" "$classes/module-info.class"
  echo "$list" > "$stamp"
fi

gen=$build/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen"
args=()
pkgs=()
[ -d "$root/src/main/assets" ] && args+=(-A "$root/src/main/assets")
for dir in "$libres"/*/; do
  args+=(-S "$dir/res")
  pkgs+=("$(cat "$dir/package")")
done
extra=$(IFS=:; echo "com.jalnobex.app:${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${args[@]}" --extra-packages "$extra" \
  -I "$framework" -F "$build/resources.ap_"

# androidx.core reads ColorStateListItem_android_lStar, which the API 29 framework lacks.
while IFS= read -r r; do
  idx=$(grep -o 'ColorStateListItem_lStar *= *[0-9]*' "$r" | grep -o '[0-9]*$' || true)
  if [ -n "$idx" ] && ! grep -q ColorStateListItem_android_lStar "$r"; then
    sed -i "s#\(public static \(final \)\?int ColorStateListItem_lStar *= *[0-9]*;\)#\1\n        public static final int ColorStateListItem_android_lStar = $idx;#" "$r"
  fi
done < <(find "$gen" -name R.java)
