#!/bin/bash
# Unpacks the AAR dependencies (classes into target/classes) and builds the resources with aapt2.
# The checked-in R.java keeps its ids: they are handed to aapt2 as stable ids, and aapt2's own
# rp/HotelRest/R.java is dropped.
set -e
cd "$(dirname "$0")"
T=target
LIBS=""; PKGS=""
rm -rf $T/flat; mkdir -p $T/flat $T/classes $T/generated-sources/r
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -q -o $a -d $d
  unzip -q -o $d/classes.jar -d $T/classes
  if [ -d $d/res ]; then aapt2 compile --dir $d/res -o $d.flat.zip; LIBS="$LIBS -R $d.flat.zip"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml); PKGS="$PKGS:$p"
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
sed -n 's/.*static final class \([a-z]*\) .*/class \1/p; s/.*static final int \([A-Za-z0-9_]*\)=\(0x[0-9a-f]*\);.*/\1 \2/p' src/main/java/rp/HotelRest/R.java |
  while read n v; do if [ $n = class ]; then t=$v; else echo "rp.HotelRest:$t/$n = $v"; fi; done > $T/stable-ids.txt
aapt2 link -o $T/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --java $T/generated-sources/r --extra-packages "${PKGS#:}" --auto-add-overlay --stable-ids $T/stable-ids.txt $T/flat/app.zip $LIBS
rm -f $T/generated-sources/r/rp/HotelRest/R.java
