#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt, beside every AAR's resources, and unpacks each AAR's
# classes.jar onto the class paths (Maven puts no AAR there).
# Usage: aapt.sh <build dir> "<compile-scope AARs>" "<test-scope AARs>"
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
out=$1
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
unpack() { # $1 = AAR, $2 = where its classes go; prints the folder it was unpacked in
  local d="$out/aar/$(basename "$1" .aar)"
  if [ ! -d "$d" ]; then mkdir -p "$d" && (cd "$d" && jar xf "$1"); fi
  [ -f "$d/classes.jar" ] && (cd "$2" && jar xf "$d/classes.jar" && rm -rf META-INF)
  echo "$d"
}
res=(); pkgs=()
for aar in $2; do
  d=$(unpack "$aar" "$out/classes")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
for aar in $3; do
  case " $2 " in *" $aar "*) ;; *) unpack "$aar" "$out/test-classes" >/dev/null;; esac
done
# aapt knows the framework of API 29, which lacks the "microphone" service type: its copy of the manifest
# goes without service types (Robolectric reads the manifest itself).
sed 's/ android:foregroundServiceType="[a-z|]*"//' "$base/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$out/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.apk" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app keeps its own R class (src/main/java/org/zennoza/app/R.java), whose ids res/values/public.xml pins.
rm -f "$out/generated-sources/r/org/zennoza/app/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=org.zennoza.app
PROPS
