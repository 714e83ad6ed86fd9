#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes to the class paths, res for aapt), then makes R and the
# resource apk with Debian's aapt, and tells Robolectric where they are. Called by the pom (generate-sources).
set -euo pipefail
base=$1; target=$2
fw=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-work
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=(); packages=()
unpack() { # $1 aar, $2 classes dir
  local aar=$1 dest=$2 name; name=$(basename "$aar" .aar)
  local d=$work/$name; mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  if [ -d "$d/res" ]; then
    # aapt v1 cannot read <id name="x"/>, android:lStar (API 31) or @android:color/system_* (not in its framework)
    find "$d/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"/d' \
      -e '/@android:color\/system_/d'
    res_args+=(-S "$d/res")
  fi
  local pkg; pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && packages+=("$pkg")
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.example' | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I "$fw" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# androidx.core reads the dropped android:lStar index: alias it to the library's own lStar attribute
core_r=$target/generated-sources/r/androidx/core/R.java
if [ -f "$core_r" ] && ! grep -q 'ColorStateListItem_android_lStar' "$core_r"; then
  sed -i 's/\(public static final int ColorStateListItem_lStar\) *= *\([0-9]*\);/&\n        public static final int ColorStateListItem_android_lStar=\2;/' "$core_r"
fi
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example
PROPS
