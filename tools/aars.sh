#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to $1: their classes go to $2 (the class path), and aapt makes
# the resources Robolectric loads ($3/resources.ap_) and the R classes ($3/generated-sources/r).
set -euo pipefail
aars=$1 classes=$2 target=$3
mkdir -p "$classes" "$target/generated-sources/r"
res=(-S example/res) packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M example/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$extra"
