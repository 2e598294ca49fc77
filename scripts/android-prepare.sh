#!/usr/bin/env bash
# Does the Android plugin's part of the build, run by Maven at generate-sources:
# unpacks the AARs that maven-dependency-plugin copied into target/aars (and target/aars-test),
# puts their classes on the class path (target/classes, test-only ones in target/test-classes),
# points the smart-refresh classes at AndroidX (scripts/Jetify.java), links src/main/res with the libraries' res through Debian's aapt, writes R for the app, the
# other R packages the code reads and each library, BuildConfig, and target/resources.ap_ that
# Robolectric reads (src/test/resources/com/android/tools/test_config.properties), and the
# stand-in native library of stubs/native (gcc) into target/native.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
ex=$t/aar-exploded
gen=$t/generated-sources/android
framework=/usr/share/android-framework-res/framework-res.apk
# The R packages the code reads beside cn.renvofen.zs: one res/ tree gives each the same ids.
own_packages="cn.renvofen.caeuicore m.mifan.acase m.mifan.ui.widget m.mifan.exoplayer m.rxt.ijklibrary cn.renvofen.mapgd cn.renvofen.zs.iro"

mkdir -p "$ex" "$gen" "$t/classes" "$t/test-classes"

unpack() { # aar, classes dir
    local aar=$1 out=$2 dir
    dir=$ex/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        fix_res "$dir/res"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        # an empty jar (bugly keeps its classes in libs/) is no error
        if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$out" 2>/dev/null || [ $? -eq 1 ]; fi
    done
    rm -f "$out/META-INF/MANIFEST.MF"
}

# aapt takes no aapt2-only syntax: <id name=".."/> and format= on android: attributes.
fix_res() {
    [ -d "$1" ] || return 0
    find "$1" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g'
}

for aar in "$t"/aars/*.aar; do unpack "$aar" "$t/classes"; done
# SmartRefreshLayout's AARs still name the support library: point them at AndroidX.
java -cp "$t/tools/*" "$base/scripts/Jetify.java" "$t/classes/com/scwang"
for aar in "$t"/aars-test/*.aar; do
    [ -f "$t/aars/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

# The stand-in for GPSParser's native library, built for this machine.
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$t/native"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" "$base/stubs/native/mp4Parser-lib.c" -o "$t/native/libmp4Parser-lib.so"

# Resources: skip the link when nothing changed since the last one.
stamp=$t/resources.ap_
if [ -f "$stamp" ] && [ -f "$gen/cn/renvofen/zs/R.java" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$0" "$t/aars" -newer "$stamp" 2>/dev/null | head -1)" ]; then
    exit 0
fi

res_args=(-S "$base/src/main/res")
packages=$own_packages
for aar in "$t"/aars/*.aar; do
    dir=$ex/$(basename "$aar" .aar)
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages $pkg"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
done

# Every @id/ the libraries and the app reference, declared once.
ids=$t/res-ids/values
mkdir -p "$ids"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -rhoE '@id/[A-Za-z0-9_]+' "$base/src/main/res" "$ex"/*/res 2>/dev/null | sed 's#@id/##' | sort -u |
        sed 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > "$ids/ids.xml"
res_args+=(-S "$t/res-ids")

rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I "$framework" --custom-package cn.renvofen.zs \
    --extra-packages "$(echo $packages | tr ' ' '\n' | sort -u | grep -vx cn.renvofen.zs | paste -sd:)" \
    -J "$gen" -F "$stamp.tmp"
mv "$stamp.tmp" "$stamp"

# BuildConfig of a debug build of the AMap (GaoDe, GCJ-02) flavour.
mkdir -p "$gen/cn/renvofen/zs"
cat > "$gen/cn/renvofen/zs/BuildConfig.java" <<'EOF'
package cn.renvofen.zs;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "cn.renvofen.zs";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final boolean HAS_LOG = true;
    public static final boolean IS_GOOGLE = false;
    public static final boolean IS_TECENT = true;
}
EOF
