#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes.jar on the class path (target/classes), and runs Debian's aapt over the
# app's resources and the AARs' resources to make R classes and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar-unpacked $T/classes $T/generated-sources/r $T/generated-test-resources/robolectric/com/android/tools

res_args=()
packages="net.bratetra.heart_disease:com.garlatro.yunxinkit"
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then (cd $T/classes && unzip -q -o "../../$dir/classes.jar"); fi
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && (cd $T/classes && unzip -q -o "../../$jar"); done
    touch "$dir"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done

# Robolectric's own AARs (androidx.test) are test-only: their classes go to target/test-aar-classes.
mkdir -p $T/test-aar-classes
for aar in $T/test-aar/*.aar; do
  [ -f "$aar" ] || continue
  dir=$T/aar-unpacked/test-$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    (cd $T/test-aar-classes && unzip -q -o "../../$dir/classes.jar")
  fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$packages" -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/generated-test-resources/robolectric/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ralvilin.doctor
PROPS

# Certificate of the stand-in server (stubs/server): a self-signed key pair whose SAN lists every host
# name in stubs/hosts, made again when that file changes. The server uses it as its key store, the
# tests' JVM as its trust store.
if [ ! -f $T/stub-server.p12 ] || [ stubs/hosts -nt $T/stub-server.p12 ]; then
  rm -f $T/stub-server.p12
  san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 36500 -storetype PKCS12 \
    -keystore $T/stub-server.p12 -storepass changeit -keypass changeit \
    -dname "CN=stub-server" -ext "SAN=$san" -noprompt
fi
