#!/bin/bash
# Run by the pom (antrun, generate-sources) with the main and the test AAR files. Maven never puts an
# AAR on a class path, so their classes are unpacked into target/classes and target/test-classes;
# Debian's aapt (v1, Android 10) then builds Robolectric's resource apk and the libraries' R classes.
set -e
unpack() { # AAR files, folder, classes folder
    mkdir -p "$2" "$3"
    for f in $1; do
        d=$2/$(basename "$f" .aar)
        unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qn "$j" -d "$3"; fi
        done
    done
}
unpack "$1" target/aar-main target/classes
unpack "$2" target/aar-test target/test-classes

# aapt v1 reads neither <id name=""/> nor attributes newer than API 29.
m=target/aar-main
sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar" */>##g' \
    $m/*/res/values*/*.xml
rm -rf $m/*/res/*-v3?
packages=$(for r in $m/*/R.txt; do
    if [ -s "$r" ]; then sed -n 's/.*package="\([^"]*\)".*/\1/p' "${r%R.txt}AndroidManifest.xml"; fi
done | paste -sd:)
mkdir -p target/aapt/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $(printf -- '-S %s ' $m/*/res) \
    -F target/aapt/resources.ap_ -J target/aapt/r --extra-packages "$packages"
# The app keeps its own R.java.
rm target/aapt/r/com/evmetro/socketbarcode/R.java
# androidx.core reads ColorStateListItem_android_lStar, gone with android:lStar: alias it to lStar.
sed -i -E 's/(int ColorStateListItem_lStar = ([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/' \
    $(find target/aapt/r -name R.java)
javac -nowarn --release 17 -d target/classes $(find target/aapt/r -name R.java)
