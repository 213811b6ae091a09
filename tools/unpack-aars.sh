#!/usr/bin/env bash
# Unpacks every resolved AAR into target/aars, puts its classes into target/classes and runs
# Debian's aapt once over the app's and the libraries' resources: R classes and target/r.ap_.
set -euo pipefail
target="$1"
cd "$target"
rm -rf aars gen
mkdir -p aars gen classes
resources=(-S ../src/main/res)
packages=()
for aar in $(sed -n 's/^.*:aar=//p' dependencies.properties | sort -u); do
    dir="aars/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d classes -x 'META-INF/*'
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)")
    values="$dir/res/values/values.xml"
    if [ -f "$values" ]; then
        # aapt v1 reads neither the aapt2 form <id name=…/> nor the attribute android:lStar.
        sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' \
            -e 's/android:lStar/android_lStar/g' "$values"
    fi
    if [ -d "$dir/res" ]; then
        resources+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" \
    -J gen -F r.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d classes $(find gen -name '*.java')
