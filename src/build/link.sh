#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path (target/classes), and links their res with the app's res
# through Debian's aapt into R (target/generated-sources/r) and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/../.."
gen=target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" target/classes
res=() packages=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
