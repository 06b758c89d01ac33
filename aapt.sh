#!/usr/bin/env bash
# Run by the pom: unpacks the AARs in target/aar, puts their classes in target/classes, links all
# resources with Debian's aapt into target/resources.ap_ and writes the libraries' R classes.
set -e
cd target
res=; pkgs=
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d classes
  done
  if [ -d "$d/res" ]; then
    # aapt1 knows no <id name="x"/> shorthand.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id \(name="[^"]*"\)[^>]*>/<item type="id" \1\/>/g'
    res="$res -S $d/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
  --extra-packages "${pkgs#:}" -J generated-sources/r -F resources.ap_
rm generated-sources/r/tw/teltario/host/R.java
