#!/usr/bin/env bash
# Runs at generate-sources: unpacks the AARs that Maven copied to target/aars, makes their classes
# visible to javac and the tests, fixes what Debian's aapt v1 rejects in their resources, then builds
# fenririo.adrama.R, an R for every library package and the resource APK, and writes Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
# The build directory: target by default; another one lets several builds run side by side.
T=${1:-target}
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

# Dependents before their dependencies: the first -S wins on duplicates.
ORDER="material leanback preference exoplayer-ui cast-framework mediarouter play-services-cast
play-services-base play-services-basement firebase-messaging glide appcompat appcompat-resources
constraintlayout viewpager2 recyclerview coordinatorlayout cardview transition media fragment"

for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  [ -f "$dir/.done" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qqo "$jar" -d "$T/classes" -x 'META-INF/*'; done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
  fi
  touch "$dir/.done"
done

args=(-S src/main/res)
packages=()
seen=" "
for want in $ORDER ""; do
  for dir in "$T"/aar/*/; do
    name=$(basename "$dir")
    artifact=${name%-*}
    if [ -n "$want" ] && [ "$artifact" != "$want" ]; then continue; fi
    case "$seen" in *" $name "*) continue;; esac
    seen="$seen$name "
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_custom_package=fenririo.adrama
PROPS
