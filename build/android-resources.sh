#!/usr/bin/env bash
# Build step for Maven (exec-maven-plugin): puts the AAR libraries' classes on the class paths and
# runs Debian's aapt to make R for the app and the libraries, plus the binary resources Robolectric loads.
# Arguments: <work dir with aar/ and test-aar/> <main classes dir> <test classes dir>
set -euo pipefail
work=$1 classes=$2 testClasses=$3
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$work/x" "$work/r" "$classes" "$testClasses"

unpack() { # <aar> <classes dir>
  local dir="$work/x/$(basename "$(dirname "$1")")/$(basename "$1" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}

resDirs=() packages=()
for aar in "$work"/aar/*.aar; do
  unpack "$aar" "$classes"
  dir="$work/x/aar/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 knows neither android:lStar (API 31) nor the aapt2-only <id name="x"/> tag.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<attr name="android:lStar"/>##g' -e 's# android:lStar="[^"]*"##g' \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    # A library drawable that the app defines too would be an overlay of another density.
    for own in "$top"/src/main/res/drawable/*; do
      rm -f "$dir"/res/drawable*/"$(basename "$own")"
    done
    resDirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$work"/test-aar/*.aar; do
  [ -f "$aar" ] && unpack "$aar" "$testClasses"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$top/src/main/res" "${resDirs[@]}" -A "$top/src/main/assets" \
  -J "$work/r" -F "$work/resources.ap_" --extra-packages "$extra"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar on SDK 31 and later.
find "$work/r" -name R.java -exec sed -i \
  's#^\( *\)public static final int ColorStateListItem_lStar *= *\([0-9]*\);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' {} +
