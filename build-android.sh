#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has copied
# the AAR dependencies into target/aar/main (compile+runtime scope) and target/aar/all (also test scope).
# It does what the Android Gradle plugin would:
#   1. unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes (main AARs) or
#      target/test-classes (test-only AARs) -- the only class-path folders Maven gives kotlinc/surefire;
#   2. runs aapt (v1, Debian) over src/main/res plus every AAR's res/ against Debian's API-29
#      framework-res.apk: one resource table (target/resources.ap_) and R.java for the app package and for
#      each library that has an R.txt, compiled with javac into target/classes;
#   3. writes com/android/tools/test_config.properties so Robolectric finds manifest + resources.
# Needs: apt-get install aapt android-framework-res unzip; a JDK (javac).
set -euo pipefail
cd "$(dirname "$0")"
T=target
APP_PACKAGE=com.zenronex.app
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for tool in aapt unzip javac; do
  command -v "$tool" >/dev/null || { echo "build-android.sh: $tool missing (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FW" ] || { echo "build-android.sh: $FW missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$T/aar-unpacked" "$T/r-gen"
mkdir -p "$T/aar-unpacked" "$T/r-gen" "$T/classes" "$T/test-classes/com/android/tools"

res_dirs=()      # -S arguments, app first (aapt: first one wins)
lib_packages=()  # packages that get an R class
[ -d src/main/res ] && res_dirs+=(-S src/main/res)

for scope in main all; do
  dest=$T/classes; [ "$scope" = all ] && dest=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = all ] && [ -e "$T/aar/main/$(basename "$aar")" ] && continue   # test-only AARs here
    d=$T/aar-unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
    rm -rf "$dest/META-INF/MANIFEST.MF" "$dest/module-info.class" "$dest/META-INF/versions"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 vs. AARs built by aapt2 for API 35, with only API 29's framework to link against:
      #  - aapt2's <id name="x"/> shorthand is unknown to aapt v1
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      #  - android:lStar (API 31) is not in API 29's framework (androidx.core's ColorStateListItem)
      find "$d/res" -path '*/values*/*.xml' -exec sed -i '/name="android:lStar"/d' {} +
      #  - -v30 and later alternatives point at @android:color/system_* etc. (material3): drop them
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
      res_dirs+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      lib_packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

# Robolectric (binary resources) reads the activities from the manifest inside resources.ap_, so that
# apk gets the test manifest (app manifest + test activities) when there is one; R ids do not depend on it.
manifest=src/main/AndroidManifest.xml
[ -f src/test/AndroidManifest.xml ] && manifest=src/test/AndroidManifest.xml
# API 29's framework knows no foregroundServiceType past it (specialUse, microphone, camera): aapt gets
# the manifest without them
sed -e 's/ android:foregroundServiceType="[^"]*"//' "$manifest" > "$T/AndroidManifest.xml"
extra=$(printf '%s\n' "${lib_packages[@]}" | grep -vx "$APP_PACKAGE" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$T/AndroidManifest.xml" -I "$FW" "${res_dirs[@]}" \
  --custom-package "$APP_PACKAGE" ${extra:+--extra-packages "$extra"} \
  -J "$T/r-gen" -F "$T/resources.ap_"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/r-gen" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/$manifest
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "build-android.sh: $(ls "$T"/aar/main/*.aar 2>/dev/null | wc -l) main + $(ls "$T"/aar/all/*.aar 2>/dev/null | wc -l) all AARs, R for $APP_PACKAGE + ${#lib_packages[@]} libraries"
