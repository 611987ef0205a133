#!/bin/bash
# The Android part of the build, run by Maven before compiling:
# 1. unpacks each AAR that Maven copied (Maven puts no AAR on a class path) and puts its classes
#    on the class path: the main ones into target/classes, the test ones into target/test-classes;
# 2. makes R for com.pelredor.neo and for each AAR's package, and the resource apk that
#    Robolectric reads in its default (binary) mode, with Debian's aapt against framework-res.apk;
# 3. writes Robolectric's test_config.properties naming them;
# 4. makes the stand-in server's self-signed certificate and the trust store that holds it.
# Arguments: project dir, build dir, framework-res.apk.
set -e
base=$1; target=$2; framework=$3
gen=$target/generated-sources/r
config=$target/test-classes/com/android/tools
mkdir -p "$gen" "$config" "$target/classes" "$base/src/main/assets"
unpack() { # $1 = aar, $2 = where its classes go
  local dir=$target/aar/$(basename "$1" .aar)
  if [ ! -d "$dir" ] || [ "$1" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && jar xf "$1")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
    done
    rm -rf "$2/META-INF"
  fi
  return 0
}
for aar in "$target"/aar-files/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar-files/test/*.aar; do unpack "$aar" "$target/test-classes"; done
res=(); pkgs=()
for aar in "$target"/aar-files/main/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" -I "$framework" --auto-add-overlay --extra-packages "$extra" \
  -F "$target/resources.ap_"
rm -f "$gen/com/pelredor/neo/Manifest.java"  # the project holds its own Manifest.java
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.pelredor.neo
PROPS
if [ ! -f "$target/stub-trust.jks" ] || [ "$base/stubs/hosts" -nt "$target/stub-trust.jks" ]; then
  rm -f "$target"/stub-*.jks
  names=$(grep -v '^#' "$base/stubs/hosts" | tr ' ' '\n' | grep '[a-z]' | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=$names,ip:127.0.0.1" -keystore "$target/stub-server.jks" -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore "$target/stub-server.jks" -storepass changeit -file "$target/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$target/stub.cer" -keystore "$target/stub-trust.jks" -storepass changeit
fi
