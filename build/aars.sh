#!/usr/bin/env bash
# Run by Maven: AARs' classes to target/classes; all resources to Robolectric's APK, keeping R.java's ids.
set -euo pipefail
t=target
mkdir -p $t/classes $t/r $t/aar $t/public/values
awk 'BEGIN {print "<resources>"} / class /{type=$5} /static int/{name=$4; if (type=="style") gsub("_", ".", name)
    print "<public type=\"" type "\" name=\"" name "\" id=\"" $6 "\"/>"
    if (type=="id") print "<item type=\"id\" name=\"" name "\"/>"} END {print "</resources>"}' \
    src/main/java/co/priletor/crew/R.java | tr -d ';' > $t/public/values/public.xml
res=(-S src/main/res -S $t/public)
pkgs=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename $aar .aar)
    unzip -qo $aar -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
    if [ -d $d/res ]; then
        # aapt 1 doesn't know <id name=".."/>
        find $d/res -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S $d/res)
    fi
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages $(IFS=:; echo "${pkgs[*]}") -F $t/resources.ap_ -m -J $t/r
rm $t/r/co/priletor/crew/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
