#!/usr/bin/env bash
# Build step run by Maven before compiling: the AARs' classes on the class path, and the app's
# resources linked by Debian's aapt with every library's R class.
# Usage: android.sh TARGET_DIR
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1

# AAR classes: main ones into target/classes, test-only ones into target/test-classes.
# Resources of the main AARs: copies that aapt v1 can read: <id name=".."/> becomes an id item,
# framework attrs lose their format, android:lStar (API 31) goes, layouts' @id/ become @+id/, and
# folders for API 31 and later are left out (they name framework resources API 29 lacks).
mkdir -p "$target/classes" "$target/test-classes"
stamp="$target/aar/.unpacked"
if [ ! -e "$stamp" ] || [ -n "$(find "$target/aar" -maxdepth 1 -name '*.aar' -newer "$stamp")" ]; then
  for file in "$target"/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar="$target/aar/$name"; rm -rf "$aar"; unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
    if [ -d "$aar/res" ]; then
      res="$target/aar-res/$name"; rm -rf "$res"; mkdir -p "$res"
      for d in "$aar"/res/*/; do
        [ -d "$d" ] || continue
        v=$(basename "$d" | grep -o -- '-v[0-9]*' | tr -d -- '-v' || true)
        [ -n "$v" ] && [ "$v" -ge 31 ] && continue
        cp -r "$d" "$res/"
      done
      find "$res" -path '*/values*/*.xml' -exec perl -0pi -e \
        's#<id name="([^"]*)"\s*/>#<item name="$1" type="id"/>#g; s#(<attr) format="[^"]*" (name="android:[^"]*")#$1 $2#g; s#(<attr name="android:[^"]*") format="[^"]*"#$1#g; s#<attr name="android:lStar"\s*/>##g' {} +
      find "$res" -path '*/layout*/*.xml' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
    fi
  done
  for file in "$target"/aar-test/*.aar; do
    [ -e "$target/aar/$(basename "$file")" ] && continue
    rm -rf "$target/aar-test/jar" && unzip -qo "$file" classes.jar -d "$target/aar-test/jar"
    unzip -qo "$target/aar-test/jar/classes.jar" -d "$target/test-classes"
  done
  touch "$stamp"
fi

# Resources: one table for the app and its libraries, as Robolectric reads it.
ap="$target/android/resources.ap_"
if [ ! -e "$ap" ] || [ -n "$(find "$root/src/main/res" "$root/src/main/AndroidManifest.xml" "$stamp" -newer "$ap" | head -1)" ]; then
  mkdir -p "$target/android" "$target/generated-sources/r"
  args=() packages=()
  for res in "$target"/aar-res/*; do
    [ -d "$res" ] || continue
    args+=(-S "$res")
    packages+=("$(grep -o 'package="[^"]*"' "$target/aar/$(basename "$res")/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  done
  extra=$(IFS=:; echo "${packages[*]}")
  # aapt's framework (API 29) knows no API 34 service types: it links a copy without them.
  perl -0pe 's#\s+android:foregroundServiceType="[^"]*"##g' "$root/src/main/AndroidManifest.xml" > "$target/android/AndroidManifest.xml"
  aapt package -f -m --auto-add-overlay -M "$target/android/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" -F "$ap" \
    --extra-packages "$extra"
  # The app's own R.java is checked in with its ids; aapt's copy of it is dropped.
  rm -f "$target/generated-sources/r/com/mivano/R.java"
  # core's ColorStateListInflaterCompat reads ColorStateListItem_android_lStar; android:lStar (API 31,
  # 0x01010647) is not in framework-res 29 and was dropped above, so it is put back into that
  # styleable here (Robolectric's framework knows it). Without it no colour state list inflates.
  grep -rl 'int\[\] ColorStateListItem\b' "$target/generated-sources/r" | xargs -r perl -0pi -e '
    next if /ColorStateListItem_android_lStar/;
    s#(int\[\] ColorStateListItem\s*=\s*\{\s*0x010101a5, 0x0101031f), #$1, 0x01010647, #;
    s#(int ColorStateListItem_alpha\s*=\s*)2;#${1}3;#;
    s#(int ColorStateListItem_lStar\s*=\s*)3;#${1}4;\n        public static final int ColorStateListItem_android_lStar = 2;#;'
fi

# Robolectric's binary resource mode reads this from the test class path.
mkdir -p "$target/test-classes/com/android/tools" "$target/android/assets"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$ap
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/android/assets
android_custom_package=com.mivano
PROPS
