#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin at generate-sources):
# 1. unpacks the AARs that maven-dependency-plugin copied to target/aar (test AARs: target/aar-test)
#    onto the class paths and keeps a mended copy of their resources (aapt1 rejects parts of them);
# 2. compiles the resources with Debian's aapt into target/resources.ap_ (read by Robolectric)
#    and into R classes for the app and every library package;
# 3. writes com/android/tools/test_config.properties for Robolectric.
# Steps 1 and 2 are skipped when their inputs did not change.
set -euo pipefail
cd "$(dirname "$0")/.."
BASE=$(pwd)
T=$BASE/target
APP_PKG=com.love.spells.solutions
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
LIBS=$T/android-libs          # one folder per AAR: AndroidManifest.xml, res/ (mended)
GEN=$T/generated-sources/r
APK=$T/resources.ap_

for tool in aapt unzip perl; do
    command -v $tool >/dev/null || { echo "android-build: '$tool' is missing (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-build: $FRAMEWORK is missing (apt-get install -y android-framework-res)" >&2; exit 1; }
mkdir -p "$T/classes" "$T/test-classes" "$T/aar" "$T/aar-test" "$GEN"
# several builds may run at once in one tree: one at a time here
exec 9>"$T/.android-build.lock"
flock 9

# ---- 1. unpack the AARs -------------------------------------------------------------------
stamp=$(cd "$T" && ls -l aar aar-test | awk '{print $5, $NF}')
if [ "$stamp" != "$(cat "$LIBS/.stamp" 2>/dev/null)" ] || [ ! -f "$T/classes/.aars-unpacked" ] \
        || [ ! -f "$T/test-classes/.aars-unpacked" ]; then
    echo "android-build: unpacking AARs"
    rm -rf "$LIBS"
    mkdir -p "$LIBS"
    unpack() {  # $1 = aar, $2 = class output folder
        local name dir j
        name=$(basename "$1" .aar)
        dir=$LIBS/$name
        unzip -q -o "$1" 'classes.jar' 'libs/*.jar' 'AndroidManifest.xml' 'res/*' -d "$dir" 2>/dev/null || true
        for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$j" ] && unzip -q -o "$j" -d "$2"
        done
        rm -rf "$dir/classes.jar" "$dir/libs"
    }
    for a in "$T"/aar/*.aar; do unpack "$a" "$T/classes"; done
    for a in "$T"/aar-test/*.aar; do unpack "$a" "$T/test-classes"; done
    rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"

    # aapt1 mends of the library resources
    find "$LIBS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
        s{(<attr\s+name="android:[^"]+")\s+format="[^"]*"}{$1}g;
        s{<attr\s+format="[^"]*"\s+(name="android:[^"]+")}{<attr $1}g;
        s{<dimen\s+name="([^"]+)">\s*([^<]*%)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
        s{\s*<attr\s+name="android:lStar"[^>]*/>}{}g;
        s{\s*<item\s+name="android:lStar"[^>]*>[^<]*</item>}{}g;'
    find "$LIBS" -path '*/res/*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s{\@android:color/system_[A-Za-z0-9_]+}{\@android:color/black}g;
        s{\s+android:lStar="[^"]*"}{}g;'
    find "$LIBS" -path '*/res/layout*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
    # macros (material 1.9+): replace each @macro/x by its value, then drop the <macro> elements
    macro_files=$(grep -rl '<macro ' "$LIBS" --include='*.xml' || true)
    if [ -n "$macro_files" ]; then
        # shellcheck disable=SC2086
        perl -0ne 'while (/<macro\s+name="([^"]+)"\s*>\s*(.*?)\s*<\/macro>/gs) { print "$1\t$2\n" }' $macro_files > "$LIBS/.macros"
        # shellcheck disable=SC2086
        perl -0pi -e 's{\s*<macro\s+name="[^"]+"\s*>.*?</macro>}{}gs' $macro_files
        grep -rl '@macro/' "$LIBS" --include='*.xml' | xargs -r perl -0pi -e '
            BEGIN { local $/ = "\n"; open(M, "<", "'"$LIBS"'/.macros") or die; while (<M>) { chomp; my ($k, $v) = split /\t/, $_, 2; $m{$k} = $v } close M }
            for my $i (1..5) { s{\@macro/([A-Za-z0-9_.]+)}{exists $m{$1} ? $m{$1} : "\@macro/$1"}ge }'
    fi
    echo "$stamp" > "$LIBS/.stamp"
    touch "$T/classes/.aars-unpacked" "$T/test-classes/.aars-unpacked"
    rm -f "$APK"
fi

# ---- 2. resources -> resources.ap_ and R ------------------------------------------------
MANIFEST=$BASE/src/main/AndroidManifest.xml
[ -f "$MANIFEST" ] || { echo "android-build: $MANIFEST is missing" >&2; exit 1; }
inputs=("$MANIFEST")
[ -d "$BASE/src/main/res" ] && inputs+=("$BASE/src/main/res")
[ -d "$BASE/src/main/assets" ] && inputs+=("$BASE/src/main/assets")
if [ ! -f "$APK" ] || [ ! -f "$GEN/${APP_PKG//.//}/R.java" ] || [ -n "$(find "${inputs[@]}" -newer "$APK" -print -quit)" ]; then
    echo "android-build: aapt"
    args=()
    if [ -d "$BASE/src/main/res" ] && [ -n "$(ls -A "$BASE/src/main/res")" ]; then args+=(-S "$BASE/src/main/res"); fi
    # leftmost -S wins: the app, material, appcompat, the other libraries, androidx.core last
    libres() { for d in "$LIBS"/*/res; do [ -n "$(ls -A "$d" 2>/dev/null)" ] && echo "$d"; done; }
    while read -r d; do args+=(-S "$d"); done < <(libres | grep    'com.google.android.material.material-')
    while read -r d; do args+=(-S "$d"); done < <(libres | grep -E 'androidx.appcompat.appcompat-(resources-)?[0-9]')
    while read -r d; do args+=(-S "$d"); done < <(libres | grep -v -E 'com.google.android.material.material-|androidx.appcompat.appcompat-(resources-)?[0-9]|androidx.core.core-[0-9]')
    while read -r d; do args+=(-S "$d"); done < <(libres | grep -E 'androidx.core.core-[0-9]')
    if [ -d "$BASE/src/main/assets" ]; then args+=(-A "$BASE/src/main/assets"); fi
    NEW=$T/r-new
    rm -rf "$NEW"
    mkdir -p "$NEW"
    aapt package -f -m --auto-add-overlay -M "$MANIFEST" "${args[@]}" -I "$FRAMEWORK" \
        -J "$NEW" --custom-package "$APP_PKG" -F "$APK.tmp" \
        2> "$T/aapt.log" || aapt_rc=$?
    grep -v -E 'character_counter_pattern|^\s*$' "$T/aapt.log" >&2 || true
    if [ "${aapt_rc:-0}" != 0 ]; then rm -f "$APK.tmp"; echo "android-build: aapt failed" >&2; exit 1; fi

    # lStar (API 31) was removed from the resources; inflating colour state lists still reads this field
    perl -0pi -e 's{(public static final int ColorStateListItem_lStar\s*=\s*(\d+);)}{$1\n        public static final int ColorStateListItem_android_lStar = $2;}' \
        "$NEW/${APP_PKG//.//}/R.java"
    # the app's R: inner classes made non-final, so each library package gets a tiny R extending them
    app_r="$NEW/${APP_PKG//.//}/R.java"
    perl -pi -e 's{public static final class (\w+) \{}{public static class $1 \{}' "$app_r"
    classes=$(perl -ne 'print "$1\n" if /public static class (\w+) \{/' "$app_r")
    for m in "$LIBS"/*/AndroidManifest.xml; do
        perl -ne 'if (/package="([^"]+)"/) { print "$1\n"; exit }' "$m"
    done | sort -u | while read -r pkg; do
        [ "$pkg" = "$APP_PKG" ] && continue
        dir="$NEW/${pkg//.//}"
        mkdir -p "$dir"
        {
            echo "package $pkg;"
            echo "public final class R {"
            for c in $classes; do echo "    public static final class $c extends $APP_PKG.R.$c {}"; done
            echo "}"
        } > "$dir/R.java"
    done
    # only changed R files replace the old ones (unchanged ids: nothing to recompile)
    (cd "$NEW" && find . -name R.java) | while read -r f; do
        cmp -s "$NEW/$f" "$GEN/$f" || { mkdir -p "$(dirname "$GEN/$f")"; cp "$NEW/$f" "$GEN/$f.tmp"; mv "$GEN/$f.tmp" "$GEN/$f"; }
    done
    (cd "$GEN" && find . -name R.java) | while read -r f; do [ -f "$NEW/$f" ] || rm -f "$GEN/$f"; done
    rm -rf "$NEW"
    mv "$APK.tmp" "$APK"
fi

# ---- 3. Robolectric's test config -----------------------------------------------------------
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test_config.properties.tmp" <<EOF
android_resource_apk=$APK
android_merged_manifest=$MANIFEST
android_custom_package=$APP_PKG
EOF
mv "$T/test_config.properties.tmp" "$T/test-classes/com/android/tools/test_config.properties"
