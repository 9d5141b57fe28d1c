#!/bin/bash
# Run by Maven: fetches the AARs listed in libs.txt (type group version artifacts; t* types are for
# tests only), unpacks their classes, then links the app's and their resources with Debian's aapt.
set -eo pipefail
repo=$1 t=target fw=/usr/share/android-framework-res/framework-res.apk res= pkgs=
mkdir -p $t/aar $t/gen $t/classes $t/test-classes $t/lstar/res/values
{
	echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
	while read type g v as; do for a in $as; do
		echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type#t}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
	done; done < libs.txt
	echo '</dependencies></project>'
} > $t/libs.xml
mvn -q -B -f $t/libs.xml dependency:resolve
while read type g v as; do for a in $as; do
	f=$repo/${g//.//}/$a/$v/$a-$v.${type#t} out=$PWD/$t/classes d=$PWD/$t/aar/$g.$a
	[[ $type == t* ]] && out=$PWD/$t/test-classes
	if [[ $type == *jar ]]; then (cd $out && jar xf $f); continue; fi
	rm -rf $d && mkdir $d && (cd $d && jar xf $f)
	for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && (cd $out && jar xf $j); done
	if [ -d $d/res ] && [ "$(ls $d/res)" ]; then
		sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' $d/res/values/*.xml 2>/dev/null || true
		res="$res -S $d/res" pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
	fi
done; done < libs.txt
# android:lStar (API 31) is missing from the API 29 framework-res.apk
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101064b"/></resources>' > $t/lstar/res/values/a.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -I $fw -F $t/lstar.apk 2>&1 | { grep -v ResourceType || true; }
# the app's own R.java keeps its ids: pin each one whose resource exists
rm -rf $t/res && cp -r src/main/res $t/res
awk '/static final class/{type=$5} /public static int/{print type, $4, $6}' src/main/java/digital/ventral/ips/R.java | tr -d ';' |
	while read ty n id; do
		if grep -rqs "name=\"$n\"" src/main/res || ls src/main/res/$ty*/$n.* >/dev/null 2>&1; then echo "<public type=\"$ty\" name=\"$n\" id=\"$id\"/>"; fi
	done | { echo '<resources>'; cat; echo '</resources>'; } > $t/res/values/public.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I $fw -I $t/lstar.apk \
	-S $t/res $res --extra-packages ${pkgs#:} -J $t/gen -F $t/resources.ap_ 2>&1 | { grep -v ResourceType || true; }
rm $t/gen/digital/ventral/ips/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
