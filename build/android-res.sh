#!/usr/bin/env bash
# Android part of the Maven build, run by exec-maven-plugin in generate-sources, right after
# maven-dependency-plugin:copy-dependencies has copied every AAR to target/aars/<scope>/.
#   $1 = project basedir   $2 = build dir (target)   $3 = framework-res.apk
# Needs (Debian): aapt android-framework-res unzip
# Produces:
#   target/classes        <- classes.jar + libs/*.jar of the compile/runtime/provided AARs
#   target/test-classes   <- classes.jar + libs/*.jar of the test-scope AARs (androidx.test:monitor)
#   target/generated-sources/r   R.java for the app and every AAR package
#   target/android/resources.ap_ compiled resources + assets (what Robolectric loads)
#   target/test-classes/com/android/tools/test_config.properties  (Robolectric's build-system API)
set -euo pipefail
BASEDIR=$(cd "$1" && pwd); BUILD=$2; FRAMEWORK=$3
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
AARS=$BUILD/aars
X=$BUILD/aars-x
OUT=$BUILD/android
GEN=$BUILD/generated-sources/r
CLASSES=$BUILD/classes
TEST_CLASSES=$BUILD/test-classes

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-res.sh: '$tool' not found; run: bash build/install-deps.sh" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing; run: bash build/install-deps.sh" >&2; exit 1; }

manifest_attr() { # <file> <attr> -> value of the first attr="..." in the file
  { grep -o -m1 "$2=\"[^\"]*\"" "$1" || true; } | head -n1 | cut -d'"' -f2
}

rm -rf "$X" "$OUT" "$GEN"
mkdir -p "$X" "$OUT/assets" "$GEN" "$CLASSES" "$TEST_CLASSES"

RES_ARGS=()   # one -S per AAR that has resources
PKGS=()       # manifest packages of AARs that need an R class
shopt -s nullglob
for scope_dir in "$AARS"/*/; do
  scope=$(basename "$scope_dir")
  for aar in "$scope_dir"*.aar; do
    d=$X/$scope/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    if [ "$scope" = test ]; then dest=$TEST_CLASSES; else dest=$CLASSES; fi
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
    if [ "$scope" = test ]; then continue; fi          # test-only AARs: classes only
    has_res=false
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then has_res=true; RES_ARGS+=(-S "$d/res"); fi
    if $has_res || [ -s "$d/R.txt" ]; then PKGS+=("$(manifest_attr "$d/AndroidManifest.xml" package)"); fi
    if [ -d "$d/assets" ]; then cp -R "$d/assets/." "$OUT/assets/"; fi
  done
done
if [ -d "$APP_ASSETS" ]; then cp -R "$APP_ASSETS/." "$OUT/assets/"; fi

APP_PKG=$(manifest_attr "$MANIFEST" package)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | { grep -v -x -F -e "$APP_PKG" -e '' || true; } | sort -u | paste -sd: -)

# -S precedence: first wins, so the app's res/ goes first; --auto-add-overlay lets later dirs add names.
AAPT=(aapt package -f -m
  -M "$MANIFEST"
  -I "$FRAMEWORK"
  -S "$APP_RES" "${RES_ARGS[@]}"
  --auto-add-overlay)
if [ -n "$EXTRA" ]; then AAPT+=(--extra-packages "$EXTRA"); fi
AAPT+=(-A "$OUT/assets" -J "$GEN" -F "$OUT/resources.ap_")
printf '%q ' "${AAPT[@]}" > "$OUT/aapt.cmd"
if ! "${AAPT[@]}" > "$OUT/aapt.log" 2>&1; then
  { echo "android-res.sh: aapt failed:"; cat "$OUT/aapt.cmd"; echo; cat "$OUT/aapt.log"; } >&2
  exit 1
fi

# The sources already hold Manifest.java (the C2D_MESSAGE permission): keep theirs.
APP_DIR=${APP_PKG//.//}
if [ -f "$BASEDIR/src/main/java/$APP_DIR/Manifest.java" ]; then rm -f "$GEN/$APP_DIR/Manifest.java"; fi

# Robolectric 4.18.1 reads these keys; assets are found inside resources.ap_.
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
