#!/bin/bash
# Run by Maven in generate-sources: puts the classes of each AAR that
# maven-dependency-plugin copied to target/aars on the class path, and makes R
# and the resources apk with Debian's aapt, plus the config Robolectric reads.
set -e
t=$PWD/target
res=() packages=()
for kind in main test; do
    out=$t/classes; [ $kind = test ] && out=$t/test-classes
    mkdir -p "$out"
    for aar in "$t"/aars/$kind/*.aar; do
        d=$t/aar/$(basename "$aar" .aar)
        rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        [ $kind = test ] && continue
        # androidx 1.0.0 holds the same resources as support 28: aapt stops on attrs defined twice.
        [[ $(basename "$aar") == androidx.* ]] || [ ! -d "$d/res" ] || res+=(-S "$d/res")
        [ -s "$d/R.txt" ] && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
    done
done
rm -rf "$t/aars"
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.renrato.cricketlive
END
