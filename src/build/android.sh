#!/usr/bin/env bash
# Build step (run by the pom in initialize): unpacks the AARs that Maven copied to target/aars
# (classes into target/classes or target/test-classes), then makes R for the app and every library
# and the resource apk (resources + assets) that Robolectric loads, with Debian's aapt.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar" "$t/generated-sources/r"
res=(); pkgs=()
[ -d src/main/res ] && res+=(-S src/main/res)
for aar in "$t"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  out="$t/classes"; [ "$scope" = test ] && out="$t/test-classes"
  d="$t/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
  done
  [ "$scope" = test ] && continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # framework-res.apk is API 29: aapt 1 knows no <id> tag and no android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/app-res.apk" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
