#!/usr/bin/env bash
# The resource step of the build (run by Maven in generate-sources):
# unpacks each AAR that Maven copied to target/aars, puts its classes into target/classes
# (test-scoped ones into target/test-classes), and links the app's and the AARs' resources
# with Debian's aapt against framework-res.apk into target/resources.ap_ and the R classes.
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/unpacked
res_args=()
packages=()
for scope_dir in $T/aars/*/; do
  scope=$(basename "$scope_dir")
  out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  for aar in "$scope_dir"*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/unpacked/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out" > /dev/null
      done
      touch "$dir"
    fi
    if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
    fi
    if [ "$scope" != test ] && [ -s "$dir/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" -A src/main/assets -m -J "${R_OUT:-$T/generated-sources/r}" \
  ${extra:+--extra-packages "$extra"} -F "${AP_OUT:-$T/resources.ap_}"
