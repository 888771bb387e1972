#!/usr/bin/env bash
# Prepares the Android parts that plain Maven can't handle. Called by Maven
# (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied the AAR dependencies to target/aar (compile+runtime) and
# target/aar-test (test only).
#   1. unpacks every AAR; puts its classes.jar (and libs/*.jar) contents into
#      target/classes (target/test-classes for test-only AARs), so that javac,
#      surefire and exec:java see them;
#   2. rewrites aapt2-only "<id name=..."/>" value tags into "<item type="id" .../>" for aapt v1;
#   3. builds a tiny resource package that adds framework attributes newer than
#      Debian's API-29 framework-res.apk (android:lStar), at their real ids;
#   4. runs aapt (v1): R.java for the app and, via --extra-packages, for every
#      AAR package; target/aapt/resources.ap_ (compiled resources + manifest);
#   5. writes com/android/tools/test_config.properties for Robolectric.
# Usage: android-resources.sh BASEDIR BUILD_DIR JAVA_HOME
set -euo pipefail
base=$1 out=$2 jdk=$3
jar="$jdk/bin/jar"
fw=/usr/share/android-framework-res/framework-res.apk
manifest="$base/src/main/AndroidManifest.xml"
res="$base/src/main/res"
assets="$base/src/main/assets"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install -y android-framework-res" >&2; exit 1; }

unpacked="$out/aar-unpacked"
gen="$out/generated-sources/aapt"
apkdir="$out/aapt"
rm -rf "$unpacked" "$gen" "$apkdir"
mkdir -p "$unpacked" "$gen" "$apkdir" "$out/classes" "$out/test-classes/com/android/tools"

unpack() {  # $1 = dir of .aar files, $2 = where their classes go
  local f n d
  shopt -s nullglob
  for f in "$1"/*.aar; do
    n=$(basename "$f" .aar); d="$unpacked/$n"
    mkdir -p "$d"; (cd "$d" && "$jar" xf "$f")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$2" && "$jar" xf "$j")
    done
    echo "$d"
  done
}
unpack "$out/aar" "$out/classes" > "$unpacked/main.list"
mapfile -t main_aars < "$unpacked/main.list"
unpack "$out/aar-test" "$out/test-classes" >/dev/null
rm -rf "$out/classes/META-INF/MANIFEST.MF" "$out/test-classes/META-INF/MANIFEST.MF"
# copy-dependencies never removes an AAR whose version changed: drop the copies so
# that the next build starts from exactly the current dependency set.
rm -rf "$out/aar" "$out/aar-test"

# aapt v1 does not know the <id name="x"/> shorthand that aapt2-built AARs use.
find "$unpacked" -path '*/res/values*' -name '*.xml' -print0 |
  xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

# Framework attributes newer than API 29, referenced by AAR resources
# (androidx.core >= 1.7 declares android:lStar in ColorStateListItem).
# Ids are android.R.attr values from android-all (javap -constants 'android.R$attr').
ext="$apkdir/framework-ext"
mkdir -p "$ext/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$ext/AndroidManifest.xml"
cat > "$ext/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$ext/AndroidManifest.xml" -S "$ext/res" -F "$ext/framework-ext.apk"

# App resources first: with several -S the first match wins.
args=()
[ -d "$res" ] && args+=(-S "$res")
pkgs=()
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
for d in "${main_aars[@]}"; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p")
done
[ -d "$assets" ] && args+=(-A "$assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# aapt prints harmless "ResourceType W ... beyond type entryCount" lines for
# the attributes taken from framework-ext.apk: filter them out.
set +e
aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${args[@]}" \
  -I "$fw" -I "$ext/framework-ext.apk" \
  -J "$gen" -F "$apkdir/resources.ap_" \
  --extra-packages "$extra" 2>&1 | grep -v -e 'beyond type entryCount' -e 'entry count inconsistent'
rc=${PIPESTATUS[0]}
set -e
[ "$rc" = 0 ] || { echo "aapt failed ($rc)" >&2; exit "$rc"; }

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apkdir/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "aapt: R.java for $app_pkg and $(echo "$extra" | tr ':' '\n' | wc -l) library packages; $apkdir/resources.ap_"
