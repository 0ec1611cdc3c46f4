#!/usr/bin/env bash
# 构建步骤: AAR 的 classes.jar 解到 target/classes, 用 Debian 的 aapt 生成 R 和 resources.ap_,
# 写 Robolectric 的 test_config.properties, 为本机替身服务器生成密钥库和信任库.
set -euo pipefail
base=$1; out=$2
gen=$out/generated-sources/r
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools"
res=(-S "$base/src/main/res"); pkgs=()
for file in "$out"/aar/*.aar; do
    aar=${file%.aar}
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes" -x 'META-INF/*'
    for lib in "$aar"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d "$out/classes" -x 'META-INF/*'; done
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    if [ -f "$aar/AndroidManifest.xml" ]; then
        p=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [ -n "$p" ] && [ -d "$aar/res" ] && pkgs+=("$p")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" --auto-add-overlay \
    ${extra:+--extra-packages "$extra"} -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/resources.ap_"
mkdir -p "$base/src/main/assets"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.lordelin.identifiar
P
if [ ! -f "$out/stub-trust.jks" ]; then
    keytool -genkeypair -keystore "$out/stub-key.jks" -storepass changeit -keypass changeit -alias stub \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext "SAN=dns:localhost,dns:api.example,dns:api.vision-service.example,dns:api.weixin.qq.com,dns:h5.example,ip:127.0.0.1" >/dev/null 2>&1
    keytool -exportcert -keystore "$out/stub-key.jks" -storepass changeit -alias stub -file "$out/stub.cer" >/dev/null 2>&1
    keytool -importcert -noprompt -keystore "$out/stub-trust.jks" -storepass changeit -alias stub -file "$out/stub.cer" >/dev/null 2>&1
fi
