#!/bin/bash
# Links src/main/res with the support libraries' resources and makes R (called by the Maven build).
set -e
cd "$(dirname "$0")"
t=target; out=$t/generated-sources/r; mkdir -p $out $t/classes $t/test-classes/com/android/tools
args=(); pk=()
for a in $t/aar/*.aar; do
  n=${a%.aar}; rm -rf $n; mkdir -p $n
  python3 -c "import zipfile,sys;z=zipfile.ZipFile(sys.argv[1]);z.extractall(sys.argv[2]);'classes.jar' in z.namelist() and zipfile.ZipFile(sys.argv[2]+'/classes.jar').extractall(sys.argv[3])" "$a" "$n" $t/classes
done
for d in $t/aar/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pk+=("$(python3 -c "import re,sys;print(re.search(r'package=\"([^\"]+)\"',open(sys.argv[1]).read()).group(1))" "$d/AndroidManifest.xml")")
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $out -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.telrilio.pros.sanelin
P
