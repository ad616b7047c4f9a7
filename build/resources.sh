#!/bin/bash
# Packages res/ with Debian's aapt, as the Android build would: unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes in the output, links their
# res/ with the app's, keeps the ids of src/main/java/app/sytadex/agent/R.java (a public.xml made
# from it), writes the libraries' R classes and Robolectric's test_config.properties.
set -euo pipefail
framework=$1
top=$(pwd)
out=$top/target
gen=$out/generated-sources/r
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/res-public/values"

res_dirs=()
packages=()
unpack() { # unpack AAR INTO: its classes into INTO, its res/ beside it
  local dir=$out/aars/unpacked/$(basename "$1" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  if [[ -f $dir/classes.jar ]]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
}
for aar in "$out"/aars/main/*.aar; do
  unpack "$aar" "$out/classes"
  dir=$out/aars/unpacked/$(basename "$aar" .aar)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [[ -d $dir/res ]]; then
    # aapt 1 takes <id name=.../> in values only as <item type="id" .../>
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res_dirs+=(-S "$dir/res")
  fi
done
for aar in "$out"/aars/test/*.aar; do
  [[ -f $out/aars/main/$(basename "$aar") ]] || unpack "$aar" "$out/test-classes"
done

link() { # link OUTPUT [aapt options]
  local apk=$1; shift
  aapt package -f --auto-add-overlay --min-sdk-version 24 --target-sdk-version 34 \
    -M "$top/src/main/AndroidManifest.xml" -I "$framework" "$@" -F "$apk"
}

# First pass: which of R.java's names res/ defines.
echo '<resources/>' > "$out/res-public/values/public.xml"
link "$out/pass1.ap_" -S "$top/src/main/res" "${res_dirs[@]}"
aapt dump resources "$out/pass1.ap_" | sed -n 's/.* app\.sytadex\.agent:\([a-z]*\/[A-Za-z0-9_.]*\):.*/\1/p' | sort -u > "$out/defined.txt"
awk -v defined="$out/defined.txt" '
  BEGIN { while ((getline line < defined) > 0) have[line] = 1; print "<resources>" }
  /static final class/ { type = $5 }
  /public static int/ {
    name = $4; gsub("_", ".", name); if (!((type "/" name) in have)) { name = $4; if (!((type "/" name) in have)) next }
    if (type == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", name
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, $6
  }
  END { print "</resources>" }' "$top/src/main/java/app/sytadex/agent/R.java" > "$out/res-public/values/public.xml"

# Second pass: the package Robolectric loads, and one R class per library package.
rm -rf "$gen" && mkdir -p "$gen"
link "$out/resources.ap_" -S "$top/src/main/res" -S "$out/res-public" "${res_dirs[@]}" \
  -m -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f "$gen/app/sytadex/agent/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=app.sytadex.agent
PROPS
