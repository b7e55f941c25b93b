#!/bin/sh
# Android preparation step for a plain Maven build (run by maven-antrun-plugin in generate-sources).
#  1. unpack every AAR that maven-dependency-plugin copied to <build>/aar-files into <build>/aar/<groupId.artifactId>/
#     and merge its classes.jar (+ libs/*.jar) into <build>/classes (Maven itself puts no AAR on a class path)
#  2. merge the classes.jar of test-only AARs (<build>/aar-test-files: androidx.test:monitor and
#     espresso-idling-resource, which Robolectric brings) into <build>/test-classes
#  3. run Debian's aapt over the app's res and every AAR's res: R.java for the app and for every
#     library package (same ids), and a binary resources apk for Robolectric (android_resource_apk)
#
# usage: android-prep.sh <project basedir> <build dir> <jar tool>
set -eu
BASE=$1
OUT=$2
JAR=${3:-jar}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

# extract <archive> into <dir>: unzip when present (fast), else the JDK's jar tool
extract() {
    mkdir -p "$2"
    if command -v unzip >/dev/null 2>&1; then
        unzip -q -o "$1" -d "$2"
    else
        (cd "$2" && "$JAR" xf "$1")
    fi
}

command -v "$AAPT" >/dev/null 2>&1 || { echo "android-prep: aapt not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

# --- 1. main AARs -----------------------------------------------------------------------------
rm -rf "$OUT/aar"
mkdir -p "$OUT/aar" "$OUT/classes"
for f in "$OUT"/aar-files/*.aar; do
    [ -f "$f" ] || continue
    name=$(basename "$f" .aar)
    extract "$f" "$OUT/aar/$name"
    rm -rf "$OUT/aar/$name/jni"          # Android-only native code, never used on the JVM
    for j in "$OUT/aar/$name/classes.jar" "$OUT/aar/$name"/libs/*.jar; do
        if [ -f "$j" ]; then extract "$j" "$OUT/classes"; fi
    done
done
rm -rf "$OUT/classes/META-INF/MANIFEST.MF"

# --- 2. test-only AARs (e.g. androidx.test:monitor, which Robolectric needs at run time) -----
rm -rf "$OUT/aar-test"
mkdir -p "$OUT/aar-test" "$OUT/test-classes"
for f in "$OUT"/aar-test-files/*.aar; do
    [ -f "$f" ] || continue
    name=$(basename "$f" .aar)
    extract "$f" "$OUT/aar-test/$name"
    extract "$OUT/aar-test/$name/classes.jar" "$OUT/test-classes"
done
rm -rf "$OUT/test-classes/META-INF/MANIFEST.MF"

# --- 3. aapt ----------------------------------------------------------------------------------
GEN=$OUT/generated-sources/r
rm -rf "$GEN"
mkdir -p "$GEN"
# app res first: with aapt (v1) the first -S wins and the later ones are overlays
set -- -S "$BASE/src/main/res"
PKGS=""
for d in "$OUT"/aar/*/; do
    d=${d%/}
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        set -- "$@" -S "$d/res"
    fi
    # a library needs its own R class when it has or sees resources (non-empty R.txt)
    if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        case ":$PKGS:" in *":$pkg:"*) ;; *) [ -n "$pkg" ] && PKGS="$PKGS:$pkg" ;; esac
    fi
done
PKGS=${PKGS#:}
if [ -d "$BASE/src/main/assets" ]; then set -- "$@" -A "$BASE/src/main/assets"; fi

"$AAPT" package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" \
    "$@" \
    -I "$FRAMEWORK_RES" \
    -J "$GEN" \
    --extra-packages "$PKGS" \
    -F "$OUT/resources.ap_"
echo "android-prep: $(ls "$OUT"/aar | wc -l) AARs, R for app + $(echo "$PKGS" | tr ':' '\n' | wc -l) library packages, $OUT/resources.ap_"

# --- 4. aidl: the app's own binder interfaces (Debian's aidl) ----------------------------------
if [ -d "$BASE/src/main/aidl" ]; then
    find "$BASE/src/main/aidl" -name '*.aidl' | while read -r f; do
        aidl -I"$BASE/src/main/aidl" -o"$GEN" "$f"
    done
fi
