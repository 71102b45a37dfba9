#!/usr/bin/env bash
# Unpacks the AAR dependencies that copy-dependencies put in target/aars (classes into target/classes,
# resources for aapt), then makes R for the app and every library package, and the .ap_ Robolectric reads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar-res" "$T/generated-sources/r" "$T/classes"
if [ ! -f "$T/aar-res/.done" ] || [ -n "$(find "$T/aars" -newer "$T/aar-res/.done" -name '*.aar')" ]; then
  for aar in "$T"/aars/*.aar; do
    dir="$T/aar-res/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" 'res/*' 'AndroidManifest.xml' 'R.txt' 'classes.jar' 'libs/*' -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qqo "$jar" -x 'META-INF/*' -d "$T/classes" 2>/dev/null || true; }
    done
    # only the classes of the old support library (slidinguppanel's ViewCompat); its res clash with core's
    case "$dir" in *support-compat-*) rm -rf "$dir/res" "$dir/R.txt";; esac
    # aapt v1 reads <item type="id"/>, not aapt2's shorthand <id name=""/>
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  done
  touch "$T/aar-res/.done"
fi
res_args=() packages=()
for dir in "$T"/aar-res/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
if [ -f "$T/app.ap_" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$T/aar-res/.done" -newer "$T/app.ap_" | head -n 1)" ]; then
  exit 0
fi
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/app.ap_"
