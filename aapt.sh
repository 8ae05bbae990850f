#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes, their res
# to Debian's aapt, which makes R for the app and each AAR's package, and target/resources.ap_.
set -e
t=target
mkdir -p $t/classes $t/r $t/aar
res=() pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename $a .aar)
  rm -rf $d && unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*'
  [ -d $d/res ] && res+=(-S $d/res)
  pkgs+=($(sed -n 's/.* package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
