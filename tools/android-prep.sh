#!/bin/sh
# Android build steps that Maven has no plugin for. Run by exec-maven-plugin in the
# generate-sources phase, from the project's base directory:
#   sh tools/android-prep.sh TARGET_DIR
# Before it, maven-dependency-plugin has copied the AAR dependencies into
# TARGET_DIR/aar/main (compile scope) and TARGET_DIR/aar/test (test scope).
#  1. unpacks every AAR into TARGET_DIR/aar/x/NAME/
#  2. puts the classes of the main AARs (classes.jar, libs/*.jar) into TARGET_DIR/classes
#     and those of the test AARs into TARGET_DIR/test-classes, so that javac and surefire see them
#  3. runs aapt once: R.java for the app's package and, with the same ids, for every AAR's
#     package (--extra-packages) into TARGET_DIR/generated-sources/r, and the compiled
#     resources + binary manifest into TARGET_DIR/resources.ap_ (for Robolectric)
#  4. writes TARGET_DIR/test-classes/com/android/tools/test_config.properties, which tells
#     Robolectric where the manifest and the resources apk are (Robolectric 4.18.1 reads only
#     android_merged_manifest, android_resource_apk and android_custom_package; the manifest that
#     its PackageManager sees is the binary one that aapt put into resources.ap_)
# Needs: aapt, android-framework-res (Debian packages), unzip.
set -eu

T=${1:?usage: android-prep.sh TARGET_DIR}
case "$T" in /*) ;; *) T="$(pwd)/$T" ;; esac
BASE=$(pwd)
MANIFEST="$BASE/src/main/AndroidManifest.xml"
RES="$BASE/src/main/res"
ASSETS="$BASE/src/main/assets"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null 2>&1 || { echo "android-prep: '$AAPT' not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null 2>&1 || { echo "android-prep: unzip not found: apt-get install unzip" >&2; exit 1; }

manifest_package() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

X="$T/aar/x"
rm -rf "$X"
mkdir -p "$X" "$T/classes" "$T/test-classes"
res_args=""
packages=""
for scope in main test; do
    [ -d "$T/aar/$scope" ] || continue
    case $scope in main) out="$T/classes" ;; test) out="$T/test-classes" ;; esac
    for aar in "$T/aar/$scope"/*.aar; do
        [ -f "$aar" ] || continue
        d="$X/$(basename "$aar" .aar)"
        mkdir -p "$d"
        unzip -q -o "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
        done
        if [ "$scope" = main ]; then
            # resource dirs of the libraries, after the app's own: the first -S wins a clash
            if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
                res_args="$res_args -S $d/res"
            fi
            p=$(manifest_package "$d/AndroidManifest.xml")
            # azure-storage-android's R class is in src/main/java (its ids are fixed there)
            case ":$packages:com.microsoft.azure.android:" in *":$p:"*) ;; *) packages="${packages:+$packages:}$p" ;; esac
        fi
    done
done

app_package=$(manifest_package "$MANIFEST")
R_DIR="$T/generated-sources/r"
rm -rf "$R_DIR"
mkdir -p "$R_DIR"
app_res=""
if [ -d "$RES" ]; then app_res="-S $RES"; fi
assets=""
if [ -d "$ASSETS" ]; then assets="-A $ASSETS"; fi
# The app's res/ comes first: with several -S, aapt lets the first one win a clash, and
# --auto-add-overlay lets the later (library) dirs add resources the app doesn't have.
# shellcheck disable=SC2086  # these variables hold several words; no path here may contain spaces
"$AAPT" package -f -m --auto-add-overlay \
    ${packages:+--extra-packages "$packages"} \
    -M "$MANIFEST" $app_res $res_args $assets \
    -I "$FRAMEWORK_RES" \
    -J "$R_DIR" \
    -F "$T/resources.ap_"

CONF="$T/test-classes/com/android/tools"
mkdir -p "$CONF"
cat > "$CONF/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$app_package
PROPS
echo "android-prep: R.java for $app_package and for $packages; resources in $T/resources.ap_"
