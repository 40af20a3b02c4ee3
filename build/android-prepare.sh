#!/usr/bin/env bash
# Android steps the Maven build runs in generate-sources (pom.xml, exec-maven-plugin):
#  1. puts each AAR's classes.jar (copied by maven-dependency-plugin into target/aar) on the compile and
#     test class paths by unpacking it into target/classes;
#  2. runs Debian's aapt over src/main/res and every AAR's res/, making R in each package the code imports R
#     from, and the resources file Robolectric reads (target/resources.ap_);
#  3. writes com/android/tools/test_config.properties for Robolectric;
#  4. builds the JNI stand-ins in stubs/native with gcc into target/native;
#  5. turns build/out-of-build.txt into target/out-of-build.properties, the compiler's excludes.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
classes=$target/classes
gen=$target/generated-sources/r
mkdir -p "$classes" "$gen" "$target/test-classes/com/android/tools" "$target/native"

# 1. AAR classes (maven-dependency-plugin copied the AARs into target/aar)
for a in "$aar"/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$a" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$classes" 2>/dev/null || [ $? -eq 11 ]; fi
    done
  fi
done

# 2. resources
res_args=()
pkgs=(com.telrovan com.meltelix.wibmo.sdk com.meltelix.wibmo.main com.facebook)
for d in "$aar"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$target/resources.ap_"

# 3. Robolectric's view of the app
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.meltelix.wibmo.hdfc
PROPS

# 4. JNI stand-ins
if ls "$base"/stubs/native/*.c >/dev/null 2>&1; then
  jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  for c in "$base"/stubs/native/*.c; do
    n=$(basename "$c" .c)
    gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" "$c" -o "$target/native/lib$n.so" -lm
  done
fi

# 5. files not yet in the build
{ printf 'out.of.build='; { grep -v '^#' "$base/build/out-of-build.txt" || true; } | sed -n 's|^src/main/java/\([^ ]*\).*|\1|p' | paste -sd, -; } \
  > "$target/out-of-build.properties"
