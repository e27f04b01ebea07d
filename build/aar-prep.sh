#!/bin/bash
# Turns what Ivy retrieved (target/deps/{compile,test}/*.{jar,aar}) into class paths,
# compiles app + library resources with aapt (v1) and writes Robolectric's test_config.properties.
# Args: $1 = Maven compile class path, $2 = Maven test class path (both ':'-joined, from antrun)
set -euo pipefail
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "aapt/framework-res missing: run build/setup-aapt.sh" >&2; exit 1; }
mkdir -p $T/aar
cp_for() { # list class path entries for a conf, one per line
  for f in $T/deps/$1/*; do
    # Kotlin-multiplatform roots (e.g. androidx.collection-collection-1.0.0.jar) are dropped when the
    # platform variant (...-collection-jvm-1.4.4.jar / ...-android-*) is there: Gradle metadata would
    # redirect the root to it, POM-based resolvers keep both and the stale root shadows the new classes.
    b=$(basename "$f"); root=${b%-*}
    if compgen -G "$T/deps/$1/$root-jvm-*" >/dev/null || compgen -G "$T/deps/$1/$root-android-*" >/dev/null; then echo "aar-prep: dropping KMP root $b" >&2; continue; fi
    case "$f" in
      *.aar) d=$T/aar/$(basename "$f" .aar)
             if [ ! -f $d/.done ]; then rm -rf $d; mkdir -p $d; unzip -qo "$f" -d $d
               # aapt v1 does not know the <id name=".."/> shorthand that AAR values use
               [ -d $d/res ] && find $d/res -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
               touch $d/.done; fi
             [ -f $d/classes.jar ] && echo $d/classes.jar
             ls $d/libs/*.jar 2>/dev/null || true ;;
      *.jar) echo "$f" ;;
    esac
  done
}
COMPILE=$(cp_for compile | paste -sd:)
TESTCP=$(cp_for test | paste -sd:)

# resources: app first (wins), then every AAR with a res/ dir as auto-added overlay;
# R.java is generated for the app package and for every library package (--extra-packages)
RES_ARGS=(-S src/main/res); PKGS=()
for d in $T/aar/*/; do
  n=$(basename $d); [ -f $T/deps/test/$n.aar ] || continue
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] && RES_ARGS+=(-S $d/res)
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ "$p" != com.privevia.app ] && PKGS+=($p)
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r $T/robo-config/com/android/tools $T/assets
# framework-res.apk from Debian is API 29: library references to newer android: attributes
# (e.g. android:lStar, API 31) are dropped from the library values and aapt is re-run.
for try in 1 2 3 4 5 6 7 8 9 10; do
  if aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 24 --target-sdk-version 35 \
      -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" -I $FW \
      --extra-packages "$EXTRA" -J $T/generated-sources/r -F $T/resources.ap_ > $T/aapt.log 2>&1; then break; fi
  MISSING=$(grep -oE '(unable to find attribute|No resource found that matches the given name: attr) .?android:[A-Za-z]+' $T/aapt.log | grep -oE 'android:[A-Za-z]+' | sort -u)
  [ -n "$MISSING" ] && [ $try -lt 10 ] || { cat $T/aapt.log >&2; exit 1; }
  for a in $MISSING; do
    echo "aar-prep: dropping $a (not in API 29 framework-res)"
    grep -rl --include='*.xml' "\"$a\"" $T/aar/*/res | xargs -r sed -i -E "s#<attr name=\"$a\"[[:space:]]*/>##g; s#<item name=\"$a\">[^<]*</item>##g"
  done
done
cat > $T/robo-config/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.privevia.app
P
cat > $T/aar/cp.properties <<P
aar.compile.path=$1:$COMPILE
aar.compile.cp=$(echo "$1:$COMPILE" | tr : ,)
aar.test.cp=$(echo "$2:$TESTCP" | tr : ,)
aar.test.cp.comma=$(echo "$T/robo-config:$TESTCP" | tr : ,)
P
echo "aar-prep: $(echo $COMPILE | tr : '\n' | wc -l) compile entries, $(echo $TESTCP | tr : '\n' | wc -l) test entries, ${#PKGS[@]} library packages"
