#!/bin/sh
# Unpacks every AAR given, puts its classes in target/classes and makes R for the app and each AAR with aapt.
set -e
t=target/aar
rm -rf $t target/r && mkdir -p $t target/r target/classes
res="" pkgs="" n=0
for f in "$@"; do
    case "$f" in *.aar) ;; *) continue ;; esac
    n=$((n + 1))
    mkdir -p $t/$n && unzip -qo "$f" -d $t/$n
    [ -f $t/$n/classes.jar ] && unzip -qo $t/$n/classes.jar -d target/classes -x 'META-INF/*'
    [ -d $t/$n/res ] && res="$res -S $t/$n/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/$n/AndroidManifest.xml | head -n 1)
    pkgs="$pkgs${pkgs:+:}$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -J target/r -F target/resources.ap_
javac -nowarn -encoding UTF-8 -d target/classes $(find target/r -name R.java)
