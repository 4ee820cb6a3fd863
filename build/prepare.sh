#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unzips each AAR that
# copy-dependencies left in target/aar, merges its jars into target/classes, and links the app's and
# the AARs' resources with Debian's aapt into target/resources.ap_ and their R classes. The app's own
# R.java stays in src/main/java; res/values/public.xml keeps its numbers.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
out=target/aar-unpacked; gen=target/generated-sources/aapt
rm -rf "$out" "$gen"; mkdir -p "$out" "$gen" target/classes
res=(); pkgs=()
for aar in target/aar/*.aar; do
  dir=$out/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  rm -rf target/classes/META-INF/MANIFEST.MF target/classes/module-info.class target/classes/META-INF/versions
  if [ -d "$dir/res" ]; then
    # Debian's aapt (API 29) knows neither android:lStar nor the <id name="…"/> form.
    { grep -rlE 'lStar|<id name=' "$dir/res" || true; } | xargs -r sed -i -E \
      -e '/<attr name="android:lStar"|<item name="android:lStar"|<item name="lStar"/d' -e 's/android:lStar="[^"]*"//g' \
      -e 's#<id name="([^"]*)"( *)/>#<item type="id" name="\1"/>#g'
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I "$framework" --extra-packages "$extra" -J "$gen" -F target/resources.ap_
rm -f "$gen/com/garnodor/dmsplus/R.java"
