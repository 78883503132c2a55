#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the support libraries' AARs (their
# classes go to the class path, their res/ to aapt), runs Debian's aapt to make R and the
# resources apk that Robolectric reads, and makes the stand-in server's TLS key and the hosts file
# that point the app's fixed hosts at this machine.
# Usage: android.sh <build dir> <framework-res.apk> <loopback address of the stand-in server>
set -euo pipefail
cd "$(dirname "$0")/../.."
out=$1
framework=$2
address=$3

res=()
packages=()
for kind in main test; do
    classes=$out/classes
    [ "$kind" = test ] && classes=$out/test-classes
    mkdir -p "$classes"
    for aar in "$out"/aars/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir=$out/aars/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
        if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.apk"

tls=$out/stub-tls
mkdir -p "$tls"
hosts="api.example app-host.example iid.googleapis.com"
echo "$address $hosts" > "$tls/hosts"
if [ ! -f "$tls/server.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
        -ext "SAN=$(printf 'dns:%s,' $hosts | sed 's/,$//')" -storetype PKCS12 \
        -keystore "$tls/server.p12" -storepass changeit -keypass changeit 2>/dev/null
fi
