#!/usr/bin/env bash
# android-prep.sh - called by exec-maven-plugin in phase generate-sources, after dependency:list has
# written every resolved AAR (group:artifact:aar:version:scope:/abs/path.aar) to target/android/aars.txt.
#  1. unpacks each AAR once (target/aar-exploded/<group_artifact_version>/) and copies the classes of its
#     classes.jar (+ libs/*.jar) into target/classes (compile/provided scope: on the compile and test class
#     paths) or target/aar-test-classes (test scope: surefire additionalClasspathElements, never scanned)
#  2. links src/main/res + every compile-scope AAR's res/ with Debian's aapt against framework-res.apk:
#     target/android/resources.ap_ (read by Robolectric via test_config.properties) and R.java for the app
#     package and for every library package (target/generated-sources/r, same ids everywhere)
#     (an apklib gives its sources to target/generated-sources/apklib and its res to the link)
#  3. builds the stand-in stubs/libcore/*.c into target/native/libcore.so (JNI)
#  4. makes the outside hosts' TLS key target/outside-hosts.p12 (keytool)
# Needs: bash, coreutils, aapt + android-framework-res (apt-get install aapt android-framework-res), gcc, a JDK.
set -euo pipefail
: "${BASEDIR:?}" "${BUILD_DIR:?}" "${JDK_HOME:?}" "${RES_PACKAGE:?}"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MAIN=$BASEDIR/src/main
OUT=$BUILD_DIR/android
LIST=$OUT/aars.txt
EXPLODED=$BUILD_DIR/aar-exploded
GEN=$BUILD_DIR/generated-sources/r
JAR=$JDK_HOME/bin/jar

command -v "$AAPT" >/dev/null || { echo "android-prep: aapt not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }
[ -f "$LIST" ] || { echo "android-prep: $LIST missing (dependency:list must run first)" >&2; exit 1; }
mkdir -p "$EXPLODED" "$OUT" "$GEN" "$BUILD_DIR/classes" "$BUILD_DIR/aar-test-classes"

# ---- 1. AAR classes ---------------------------------------------------------------------------
main_aars=()   # exploded dirs of compile/provided-scope AARs, in Maven's resolution order
apklibs=()
while read -r line; do
  case "$line" in
    *.apklib*) path=/${line#*:/}; path=${path%%.apklib*}.apklib
      dir=$EXPLODED/$(basename "$path" .apklib)
      [ -f "$dir/.done" ] || { rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && "$JAR" xf "$path"); touch "$dir/.done"; }
      # the app uses CirclePageIndicator only: it and its interface are built (IcsLinearLayout,
      # used by the tab indicators, does not compile against SDK 35)
      mkdir -p "$BUILD_DIR/generated-sources/apklib/com/viewpagerindicator"
      cp -u "$dir"/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java "$BUILD_DIR/generated-sources/apklib/com/viewpagerindicator/"
      apklibs+=("$dir"); continue ;;
    *.aar*) ;;
    *) continue ;;
  esac
  path=/${line#*:/}; path=${path%%.aar*}.aar          # absolute path in the local repository
  meta=${line%%:/*}                                   # group:artifact:aar[:classifier]:version:scope
  scope=${meta##*:}; name=$(printf '%s' "${meta%:*}" | sed 's/:aar:/:/; s/:/_/g')
  dir=$EXPLODED/$name
  if [ ! -f "$dir/.done" ] || [ "$path" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir/classes"
    (cd "$dir" && "$JAR" xf "$path")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$dir/classes" && "$JAR" xf "$j"); fi
    done
    rm -f "$dir/classes/META-INF/MANIFEST.MF"
    touch "$dir/.done"
  fi
  case "$scope" in
    compile|provided|system|runtime) cp -R -u "$dir/classes/." "$BUILD_DIR/classes/"; main_aars+=("$dir") ;;
    test) cp -R -u "$dir/classes/." "$BUILD_DIR/aar-test-classes/" ;;
  esac
done < "$LIST"

# ---- 2. resources -----------------------------------------------------------------------------
# -S order = priority (first wins); --auto-add-overlay adds what only the later dirs define.
# App res first, then the AARs in Maven's resolution order (a dependent before its dependencies).
res_args=(-S "$MAIN/res")
pkgs=()
for dir in "${main_aars[@]}"; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  # a library needs an R class of its own package iff its R.txt lists anything
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for dir in "${apklibs[@]}"; do
  res_args+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
pkgs+=(com.instabug.library com.google.android.gms android.support.v7.mediarouter)   # R of the stand-ins in stubs/
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$RES_PACKAGE" | sort -u | paste -sd: -)
assets=(); [ -d "$MAIN/assets" ] && assets=(-A "$MAIN/assets")

apk=$OUT/resources.ap_
relink=0
[ -f "$apk" ] || relink=1
cmp -s "$LIST" "$OUT/aars.linked" 2>/dev/null || relink=1   # the AAR set changed
if [ $relink = 0 ] && [ -n "$(find "$MAIN/res" "$MAIN/AndroidManifest.xml" ${assets[@]:+"$MAIN/assets"} "$0" \
        -newer "$apk" -print -quit)" ]; then relink=1; fi
if [ $relink = 1 ]; then
  rm -rf "$OUT/r.tmp"; mkdir -p "$OUT/r.tmp"
  echo "android-prep: aapt package: $(( ${#res_args[@]} / 2 )) res dirs, R for $RES_PACKAGE:$extra"
  "$AAPT" package -f -m --auto-add-overlay \
      -M "$MAIN/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
      -I "$FRAMEWORK_RES" \
      -J "$OUT/r.tmp" --extra-packages "$extra" \
      -F "$apk.tmp"
  mv "$apk.tmp" "$apk"
  cp "$LIST" "$OUT/aars.linked"
  # replace R.java files only when changed, so an unchanged build recompiles nothing; drop stale ones
  (cd "$OUT/r.tmp" && find . -name R.java) | while read -r f; do
    if ! cmp -s "$OUT/r.tmp/$f" "$GEN/$f"; then mkdir -p "$(dirname "$GEN/$f")"; cp "$OUT/r.tmp/$f" "$GEN/$f"; fi
  done
  (cd "$GEN" && find . -name R.java) | while read -r f; do [ -f "$OUT/r.tmp/$f" ] || rm -f "$GEN/$f"; done
fi

# ---- 3. JNI library ---------------------------------------------------------------------------
C_SRC=$BASEDIR/stubs/libcore
if [ -d "$C_SRC" ]; then
  so=$BUILD_DIR/native/libcore.so
  mkdir -p "$BUILD_DIR/native"
  if [ ! -f "$so" ] || [ -n "$(find "$C_SRC" -newer "$so" -print -quit)" ]; then
    echo "android-prep: gcc -> $so"
    "${CC:-gcc}" -shared -fPIC -O2 -Wall -I"$JDK_HOME/include" -I"$JDK_HOME/include/linux" \
        -o "$so" "$C_SRC"/*.c
  fi
fi

# ---- 4. TLS key of the outside hosts' stand-in (stubs/example/OutsideHosts), also the tests' trust store
ks=$BUILD_DIR/outside-hosts.p12
if [ ! -f "$ks" ]; then
  "$JDK_HOME/bin/keytool" -genkeypair -keystore "$ks" -storepass changeit -alias outside-hosts -keyalg RSA \
      -validity 3650 -dname CN=outside-hosts -ext SAN=dns:reports.example,dns:update.api.example
fi
