#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that pom.xml copied into target/libs, puts their
# classes on the class path (target/classes, test-only ones in target/test-classes) and makes the
# resources package (target/app.ap_) and the libraries' R classes with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main

if [ ! -f $target/aar/.done ]; then
    for lib in $target/libs/* $target/test-libs/*; do
        classes=$target/classes
        case $lib in $target/test-libs/*) classes=$target/test-classes ;; esac
        mkdir -p $classes
        case $lib in
            *.jar) unzip -qo "$lib" -d $classes ;;
            *.aar)
                dir=$target/aar/$(basename "$lib" .aar)
                mkdir -p "$dir" && unzip -qo "$lib" -d "$dir"
                for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                    [ -f "$jar" ] && unzip -qo "$jar" -d $classes
                done
                # This aapt (API 29) reads neither <id name=".."/> nor the android:lStar attribute.
                find "$dir/res" -name '*.xml' -path '*values*' -exec \
                    sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} + 2>/dev/null || true
                ;;
        esac
    done
    touch $target/aar/.done
fi

res=(-S src/main/res)
packages=com.getcapacitor.android
for dir in $target/aar/*/; do
    [ -d "$dir/res" ] || continue
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
res+=(-S $capacitor/res)

rm -rf $target/assets $target/generated-sources/r
mkdir -p $target/assets $target/generated-sources/r
cp -r src/main/assets/. $target/assets/
cp $capacitor/assets/native-bridge.js $target/assets/
aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -F $target/app.ap_ \
    -J $target/generated-sources/r -A $target/assets --extra-packages "$packages"
# The app's own R.java is committed with fixed ids (res/values/public.xml keeps aapt to them).
rm $target/generated-sources/r/com/bridara/learning/R.java
