#!/usr/bin/env bash
# Makes the resources apk and R (one R, same ids, in the app's and the libraries' packages) with Debian's aapt.
# Run by the pom in generate-sources; $1 = project dir, $2 = build dir.
set -euo pipefail
base=$1; out=$2
cd "$out"
for f in aar-files/*.aar; do n=$(basename "$f" .aar); mkdir -p "aar/$n"; unzip -q -o "$f" -x "jni/*" -d "aar/$n"; done
res=(-S "$base/src/main/res"); pkgs=com.obrito.signagelib:com.bravivex.lib
for d in aar/*/; do
  [ -d "$d/res" ] || continue
  # aapt v1 knows no <id> tag: write it as an id item
  sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$d"res/values/values.xml 2>/dev/null || true
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
mkdir -p generated-sources/r classes
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
for j in aar/*/classes.jar; do unzip -q -o "$j" -d classes; done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk "${assets[@]}" \
  -J generated-sources/r -F resources.ap_ --extra-packages "$pkgs"
mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.obrito.actifsignage
EOT
