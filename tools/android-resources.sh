#!/usr/bin/env bash
# Build step for Maven (antrun): unpacks the AndroidX/Material AARs, puts their classes on the class path,
# patches their res so that aapt 1 accepts them, and runs aapt to make R and target/resources.ap_.
# Usage: tools/android-resources.sh <framework-res.apk> <aar>...
#        tools/android-resources.sh --test <aar>...   (test-scope AARs: classes into target/test-classes)
set -euo pipefail
if [ "$1" = --test ]; then
  shift
  for a in "$@"; do
    d="target/aar-test/$(basename "$a" .aar)"; mkdir -p "$d" target/test-classes
    unzip -qo "$a" classes.jar -d "$d" && unzip -qo "$d/classes.jar" -d target/test-classes -x 'META-INF/*'
  done
  exit 0
fi
fw=$1; shift
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$@"; do
  d="$t/aar/$(basename "$a" .aar)"
  mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes" -x 'META-INF/*'; done
  if [ -d "$d/res" ]; then
    rm -rf "$d"/res/*-v3[0-9]*
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# Forward @id references in library layouts: declare every @+id once.
ids="$t/aar/_ids/values"; mkdir -p "$ids"
{ echo '<resources>'
  if [ ${#res[@]} -gt 0 ]; then
    grep -rhoE '@\+id/[A-Za-z0-9_]+' "$t"/aar/*/res 2>/dev/null | sed 's#@+id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  fi
  echo '</resources>'; } > "$ids/ids.xml"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" \
  -S src/main/res "${res[@]}" -S "$t/aar/_ids" "${assets[@]}" \
  ${extra:+--extra-packages "$extra"} -J "$t/generated-sources/r" -F "$t/resources.ap_"
root=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.pelbefen.tasks.coda
P
