#!/usr/bin/env bash
# Android libraries and resources without Gradle (run by exec-maven-plugin in generate-sources).
# usage: android-prepare.sh AAR_FILES TEST_AAR_FILES CLASSES TEST_CLASSES APP_RES MANIFEST OUT FRAMEWORK_APK MIN_SDK TARGET_SDK
#  AAR_FILES      : folder of .aar files (dependency:copy-dependencies, compile scope)
#  TEST_AAR_FILES : folder of test-only .aar files
#  CLASSES        : target/classes: gets every AAR's classes.jar (+ libs/*.jar) unpacked
#  TEST_CLASSES   : target/test-classes: same for the test-only AARs
#  OUT            : gets aars/<name>/ (unpacked AARs), compiled/*.zip, resources.ap_ (resource apk),
#                   r/ (R.java for the app and every AAR package), R.txt, emitted-ids.txt
# Ids: if src/main/stable-ids.txt (next to APP_RES) exists it is given to aapt2 --stable-ids, so every
# resource listed there keeps its numeric id.
set -euo pipefail
AARS=$1 TEST_AARS=$2 CLASSES=$3 TEST_CLASSES=$4 APPRES=$5 MANIFEST=$6 OUT=$7 FW=$8 MINSDK=$9 TARGETSDK=${10}
command -v aapt2 >/dev/null || { echo "aapt2 not found: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install -y android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install -y unzip" >&2; exit 1; }

unpack_classes() { # $1 = unpacked AAR dir, $2 = class output dir
  mkdir -p "$2"
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qq -o "$j" -d "$2"
    # each library's Kotlin module file also under its own name, so that none hides another's
    for m in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null); do
      unzip -qq -p "$j" "$m" > "$2/META-INF/$(basename "$1")-$(basename "$m")"
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}

rm -rf "$OUT/aars" "$OUT/compiled" "$OUT/r"
mkdir -p "$OUT/aars" "$OUT/compiled" "$OUT/r"
overlays=() pkgs=()
for aar in "$AARS"/*.aar; do
  name=$(basename "$aar" .aar); d="$OUT/aars/$name"
  unzip -q -o "$aar" -d "$d"
  unpack_classes "$d" "$CLASSES"
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    aapt2 compile --dir "$d/res" -o "$OUT/compiled/$name.zip"
    overlays+=(-R "$OUT/compiled/$name.zip")
  fi
  # library code references <its package>.R: generate that R class when the AAR has symbols
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$TEST_AARS"/*.aar; do
  [ -f "$aar" ] || continue
  d="$OUT/aars/test-$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  unpack_classes "$d" "$TEST_CLASSES"
done
aapt2 compile --dir "$APPRES" -o "$OUT/compiled/app.zip"

stable=()
STABLE_IDS="$(dirname "$APPRES")/stable-ids.txt"
[ -f "$STABLE_IDS" ] && stable=(--stable-ids "$STABLE_IDS")

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt2 link -o "$OUT/resources.ap_" -I "$FW" --manifest "$MANIFEST" \
  --min-sdk-version "$MINSDK" --target-sdk-version "$TARGETSDK" \
  --auto-add-overlay "${overlays[@]}" -R "$OUT/compiled/app.zip" \
  --java "$OUT/r" --extra-packages "$extra" \
  --output-text-symbols "$OUT/R.txt" --emit-ids "$OUT/emitted-ids.txt" "${stable[@]}"
echo "android-prepare: $(ls "$AARS"/*.aar | wc -l) AARs, resource apk $OUT/resources.ap_, R for the app and ${#pkgs[@]} library packages"
