#!/bin/bash
# Called by the pom in generate-sources: unpacks the support AARs, makes R and target/res.ap_ with
# Debian's aapt, and builds the stand-in engine library stubs/ai.c into target/native.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/native
pkgs=''
resdirs=''
for f in $T/aar-files/*.aar; do
	d=$T/aar/$(basename $f .aar)
	[ -d $d ] || { mkdir -p $d; unzip -qo $f -d $d; }
	[ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'
	if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
		resdirs="$resdirs -S $d/res"
		pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
	fi
done
for f in $T/aar-test/*.aar; do
	d=$T/aar-test/$(basename $f .aar)
	mkdir -p $d
	unzip -qo $f classes.jar -d $d
	unzip -qo $d/classes.jar -d $T/test-classes -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
	-S src/main/res $resdirs -A src/main/assets --extra-packages ${pkgs#:} -I $FRAMEWORK -F $T/res.ap_
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" stubs/ai.c -o $T/native/libai.so
