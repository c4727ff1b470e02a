#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) in the project directory, after
# maven-dependency-plugin copied each AAR dependency to target/aar/ (test-scoped ones to target/aar-test/).
#  1. Class path: unzips each AAR's classes.jar into target/classes (test AARs: target/test-classes).
#  2. Debian's aapt over src/main/res plus every AAR's res/: R.java for the app package and, through
#     --extra-packages, for each library's own package, plus the resource APK for Robolectric.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
res=() pkgs=() assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
  dir=${aar%.aar} classes=$T/classes
  [[ $aar == $T/aar-test/* ]] && classes=$T/test-classes
  rm -rf "$dir" && unzip -qq -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qq -o "$dir/classes.jar" -d $classes; fi
  if [ $classes = $T/classes ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
# co.prisalor.Manifest (the C2D_MESSAGE permission name) is committed in src/main/java.
rm -f $T/generated-sources/r/co/prisalor/Manifest.java
