#!/usr/bin/env bash
# Maven's generate-sources step: puts the AARs' classes on the class paths and builds R and the
# resource table with Debian's aapt (see README). Arguments: target dir, framework-res.apk.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
res_copies=$target/aar-res
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes" "$res_copies" "$gen"

unpack() { # $1 aar, $2 classes dir
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    # Exit 11: a jar with no manifest to leave out.
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$2" >/dev/null 2>&1 || [ $? -eq 11 ]; fi
  done
  rm -rf "$tmp"
}

packages=()
res_args=()
for aar in "$aars"/compile/*.aar; do
  unpack "$aar" "$target/classes"
  name=$(basename "$aar" .aar)
  dir=$res_copies/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ]; then
    # API 31's lStar is unknown to Debian's framework; bare <id> items need the long form.
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
done
for aar in "$aars"/test/*.aar; do
  [ -f "$aar" ] && unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
find "$gen" -name R.java > "$target/r-sources.txt"
javac -nowarn -d "$target/classes" @"$target/r-sources.txt"
