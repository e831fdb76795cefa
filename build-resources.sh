#!/usr/bin/env bash
# Maven runs this before compiling: Debian's aapt makes the resource apk and R for the app and each AAR in
# target/aar; the AARs' classes and R, compiled, go into target/classes.
set -e
cd "$(dirname "$0")"
t=$PWD/target
packages=()
resources=()
mkdir -p "$t/classes"
for aar in "$t"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$t/classes" && jar xf "$dir/classes.jar")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] || continue
  resources+=(-S "$dir/res")
  # aapt 1 refuses ids used before made and formats on android: attributes
  sed -i 's/"@id\//"@+id\//g' "$dir"/res/layout*/*.xml 2>/dev/null || true
  sed -i 's/format="[^"]*" name="android:/name="android:/g' "$dir"/res/values/values.xml 2>/dev/null || true
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/stopwatch.ap_"
javac -nowarn -d "$t/classes" $(find "$t/generated-sources/r" -name R.java)
