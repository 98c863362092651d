#!/usr/bin/env bash
# Android resource/AAR step for the Maven build (runs in generate-sources).
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aar-files/{main,test}
#     (an AAR whose classes still use android.support.* is first run through jetifier: Jetify.java)
#  2. explodes each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or
#     target/test-classes (test-only AARs), so they are on Maven's class paths
#  3. runs Debian's aapt: R.java for the app and every AAR package with res/ (--extra-packages)
#     and the binary resources apk target/resources.ap_
#     with every AAR's assets/ and src/main/assets merged into target/merged-assets (-A)
#  4. writes Robolectric's com/android/tools/test_config.properties into target/test-classes
# usage: build-res.sh <basedir> <build dir> <app package>
set -euo pipefail
BASE=$(cd "$1" && pwd)
OUT=$(mkdir -p "$2" && cd "$2" && pwd)
APP_PKG=$3
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN="$OUT/generated-sources/r"

explode() { # <scope dir name> <classes dest>
  local src="$OUT/aar-files/$1" dest="$2" aar dir rel jar
  [ -d "$src" ] || return 0
  mkdir -p "$dest"
  while IFS= read -r aar; do
    rel=${aar#$src/}
    # test-scope copy also holds the main AARs: keep only the test-only ones
    if [ "$1" = test ] && [ -f "$OUT/aar-files/main/$rel" ]; then continue; fi
    dir="$OUT/aars/$1/${rel%.aar}"
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
      rm -rf "$dir" && mkdir -p "$dir"
      # androidx/GMS AARs legitimately keep android.support.* AIDL names (custom tabs, side channel): never jetify them
      if [[ "$rel" != androidx/* && "$rel" != com/google/android/* ]] &&
         unzip -p "$aar" classes.jar > "$dir.classes.tmp" 2>/dev/null && unzip -p "$dir.classes.tmp" | grep -a 'android/support/' >/dev/null; then
        # (no grep -q: with pipefail an early-exiting grep makes unzip die of SIGPIPE -> false)
        echo "build-res: jetifying ${rel}"
        java -cp "$(ls "$OUT"/jetifier-lib/*.jar | tr '\n' ':')" "$BASE/Jetify.java" "$aar" "$dir.jetified.aar"
        unzip -q -o "$dir.jetified.aar" -d "$dir"
        rm -f "$dir.jetified.aar"
      else
        unzip -q -o "$aar" -d "$dir"
      fi
      rm -f "$dir.classes.tmp"
      # aapt (v1) rejects a format= on framework attrs re-declared in a declare-styleable
      # (aapt2 accepts it): <attr format="float" name="android:alpha"/> -> <attr name="android:alpha"/>
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's/<attr format="[^"]*" name="android:([^"]*)"/<attr name="android:\1"/g' \
          -e 's/<attr name="android:([^"]*)" format="[^"]*"/<attr name="android:\1"/g' {} +
      fi
      touch "$dir/.done"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
  done < <(find "$src" -name '*.aar' | sort)
}
explode main "$OUT/classes"
explode test "$OUT/test-classes"

res_args=(-S "$BASE/src/main/res")
pkgs=()
while IFS= read -r manifest; do
  dir=$(dirname "$manifest")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    pkg=$(tr '\n' ' ' < "$manifest" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    res_args+=(-S "$dir/res")
    pkgs+=("$pkg")
  fi
done < <(find "$OUT/aars" -name AndroidManifest.xml 2>/dev/null | sort)
extra=$(IFS=:; echo "${pkgs[*]}")

ASSETS="$OUT/merged-assets"
rm -rf "$ASSETS" && mkdir -p "$ASSETS"
while IFS= read -r dir; do
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$ASSETS/"; fi
done < <(find "$OUT/aars/main" -name .done -printf '%h\n' | sort)
if [ -d "$BASE/src/main/assets" ]; then cp -r "$BASE/src/main/assets/." "$ASSETS/"; fi

rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  -F "$OUT/resources.ap_" \
  -A "$ASSETS" \
  --extra-packages "$extra" \
  "${res_args[@]}"

mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_resources=$BASE/src/main/res
android_merged_assets=$ASSETS
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "build-res: $(find "$GEN" -name R.java | wc -l) R.java files (${#pkgs[@]} library packages), $OUT/resources.ap_"
