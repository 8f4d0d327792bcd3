#!/bin/sh
# Called by the pom in generate-sources: unpacks the AARs that Maven copied to target/aar/{main,test},
# puts their classes on the class paths, links src/main/res with the AARs' res/ by Debian's aapt
# (writes R.java and the resource APK that Robolectric loads), builds native-lib with gcc and
# writes Robolectric's test_config.properties.
set -e
base=$(pwd)
t=$base/target
jar=$1/bin/jar
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/native"
res="-S $base/src/main/res"
pkgs=
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for a in "$t"/aar/$kind/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && (cd "$d" && "$jar" xf "$a")
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$out" && "$jar" xf "$j")
      done
      rm -rf "$out/META-INF"
    fi
    [ $kind = main ] || continue
    [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] && res="$res -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    case ":$pkgs:" in *":$p:"*) ;; *) pkgs=${pkgs:+$pkgs:}$p ;; esac
  done
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk $res -A "$base/src/main/assets" \
  -J "$t/generated-sources/r" --extra-packages "$pkgs" -F "$t/app.ap_"
gcc -shared -fPIC -O2 -Wall -I"$1/include" -I"$1/include/linux" \
  -o "$t/native/libnative-lib.so" "$base/src/main/cpp/native-lib.c"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=tw.com.valreto.valreto
P
