#!/usr/bin/env bash
# Run by the pom in generate-sources: puts each AAR's classes.jar on the class path (main AARs into
# target/classes, test ones into target/test-classes), makes R with Debian's aapt from src/main/res
# and the AARs' res/, and writes the test_config.properties through which Robolectric finds them.
set -e
t=target; gen=$1
mkdir -p $t/classes $t/test-classes/com/android/tools "$gen"
for a in $t/aars/*.aar $t/test-aars/*.aar; do
	d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
	out=$t/classes; case $d in $t/test-aars/*) out=$t/test-classes;; esac
	if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $out -x 'META-INF/*'; fi
done
res=''; pkgs=''
for d in $t/aars/*/; do
	if [ -d $d/res ]; then res="$res -S $d/res"; fi
	p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
	pkgs="$pkgs${pkgs:+:}$p"
done
assets=''
if [ -d src/main/assets ]; then assets="-A src/main/assets"; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs -J "$gen" -F $t/app.ap_
{
	echo "android_resource_apk=$PWD/$t/app.ap_"
	echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
	if [ -d src/main/assets ]; then echo "android_merged_assets=$PWD/src/main/assets"; fi
	echo "android_custom_package=com.mivorio.dev137436.app445421"
} > $t/test-classes/com/android/tools/test_config.properties
