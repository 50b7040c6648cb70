#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources) with the target folder as $1, after Maven has copied
# the AARs to $1/aars/main (the app's) and $1/aars/test (the tests'). Puts their classes on the
# class paths, packages the resources with Debian's aapt into $1/resources.ap_, compiles the
# libraries' R classes and tells Robolectric where the manifest and the resources are.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
target=$1 aars=$1/aars gen=$1/generated-r
classes=$target/classes tests=$target/test-classes
rm -rf "$aars/x" "$gen"
mkdir -p "$gen" "$classes" "$tests/com/android/tools"

for scope in main test; do
  out=$classes; [ "$scope" = test ] && out=$tests
  for aar in "$aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$aars/x/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
  done
done

res=() packages=()
for dir in "$aars"/x/main/*; do
  if [ -d "$dir/res" ]; then
    # aapt v1 knows no <id> tag in values files.
    sed -i 's/<id name=/<item type="id" name=/g' "$dir"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# API 29's framework lacks android:lStar, which androidx.core uses: stubs/lstar declares it.
aapt package -f -x -M "$root/stubs/lstar/AndroidManifest.xml" -S "$root/stubs/lstar/res" -F "$aars/lstar.apk"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$aars/lstar.apk" -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" 2>&1 | { grep -v -e 'entry index' -e 'entry count' || true; }

# The app's own R.java is the one in src/main/java; only the libraries' R classes are compiled.
rm -f "$gen/ir/lannevel/parvazmarketer/R.java"
find "$gen" -name R.java > "$target/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$classes" @"$target/r-sources.txt"

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$root/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$tests/com/android/tools/test_config.properties"
