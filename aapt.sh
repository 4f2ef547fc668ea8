#!/bin/bash
# Run from target/ by the build (generate-sources): unpack each aar that copy-dependencies put in
# aar-files/, put its classes.jar into classes/, then let aapt make R and the resource apk.
set -e
mkdir -p aar classes generated-sources/r
for f in aar-files/*.aar; do
  n=$(basename "$f" .aar)
  mkdir -p "aar/$n"
  unzip -qo "$f" -d "aar/$n"
  if [ -f "aar/$n/classes.jar" ]; then unzip -qo "aar/$n/classes.jar" -d classes -x "META-INF/*" || [ $? = 11 ]; fi
done
S=()
P=
for d in aar/*; do
  if [ -d "$d/res" ]; then
    S+=(-S "$d/res")
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
A=()
if [ -d ../src/main/assets ]; then A=(-A ../src/main/assets); fi
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res "${S[@]}" "${A[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F resources.ap_ --extra-packages "${P#:}"
