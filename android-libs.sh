#!/usr/bin/env bash
# Run by the build: fetches each library of android-artifacts.txt alone, unzips its classes into target/classes
# (after "# test": target/test-classes), and builds the resources and the libraries' R classes with aapt.
set -eu
cd "$(dirname "$0")"
t=target out=target/classes res=() pkgs=()
mkdir -p $t/aar $t/gen $t/classes $t/test-classes
while read -r c; do
  [ "$c" = "# test" ] && out=$t/test-classes
  [[ $c = \#* ]] && continue
  IFS=: read -r g a v type <<< "$c"
  f=$HOME/.m2/repository/${g//.//}/$a/$v/$a-$v.$type
  [ -f "$f" ] || mvn -q dependency:get -Dartifact=$c -Dtransitive=false
  if [ $type = jar ]; then unzip -qo "$f" -d $out; continue; fi
  d=$t/aar/$a; rm -rf $d; unzip -qo "$f" -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  [ -d $d/res ] || continue
  res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done < android-artifacts.txt
# aapt v1 reads neither <id name=".."/> nor android:lStar (API 31)
find $t/aar -path '*/res/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(IFS=:; echo "${pkgs[*]}") \
  -J $t/gen -F $t/resources.ap_
rm $t/gen/com/example/tiendaapp/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
