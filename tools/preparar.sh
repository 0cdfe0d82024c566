#!/bin/bash
# Build step: the sources in the build, Android resources through aapt, library R classes,
# and the file that hands the manifest and resources to Robolectric.
set -euo pipefail
base=$1; target=$2; fw=$3
app=$base/src/main/java

# Sources: a copy of every file under src/main/java except those listed in fuera.txt (path, then why);
# compile errors name the copies under target/fuentes.
rm -rf "$target/fuentes" "$target/classes"; mkdir -p "$target/fuentes"
{ grep -v "^\s*#" "$base/fuera.txt" || true; } | awk 'NF{print $1}' | sort -u > "$target/fuera.lista"
(cd "$app" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort) > "$target/todas.lista"
comm -23 "$target/todas.lista" <(sed 's#^src/main/java/##' "$target/fuera.lista") | while read -r f; do
  mkdir -p "$target/fuentes/$(dirname "$f")"
  cp "$app/$f" "$target/fuentes/$f"
done

# Resources: the app's first, then each library's; aapt v1 lacks <id name=../> and android:lStar.
aapt=$target/aapt; gen=$target/generated-sources/r
rm -rf "$aapt" "$gen"; mkdir -p "$aapt" "$gen"
cp "$base/src/main/AndroidManifest.xml" "$aapt/AndroidManifest.xml"
res=(-S "$base/src/main/res"); paquetes=()
for d in "$target"/aar/*/; do
  [ -d "$d/res" ] || continue
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  grep -rl 'android:lStar' "$d/res" 2>/dev/null | xargs -r sed -i -E 's#\s*android:lStar="[^"]*"##g; /<attr name="android:lStar"\s*\/>/d' || true
  res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && paquetes+=("$p")
  fi
done
extra=$(printf '%s\n' "${paquetes[@]}" | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay --no-version-vectors -M "$aapt/AndroidManifest.xml" "${res[@]}" \
  -I "$fw" --extra-packages "$extra" -m -J "$gen" --output-text-symbols "$aapt" -F "$aapt/resources.ap_"

# The checked-in R.java keeps its ids: aapt's must give the same, then the checked-in one is compiled.
propio=$gen/com/belradex/fitxo/R.java
grep -oE 'int [A-Za-z_0-9]+ *= *0x[0-9a-f]+' "$app/com/belradex/fitxo/R.java" | tr -d ' ' | sort > "$aapt/r-propio"
grep -oE 'int [A-Za-z_0-9]+ *= *0x[0-9a-f]+' "$propio" | tr -d ' ' | sort > "$aapt/r-aapt"
distintos=$(comm -23 "$aapt/r-propio" "$aapt/r-aapt")
[ -z "$distintos" ] || { echo "R.java ids that aapt does not give: $distintos" >&2; exit 1; }
rm -f "$propio"

mkdir -p "$target/generated-test-resources/com/android/tools"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<P
android_merged_manifest=$aapt/AndroidManifest.xml
android_resource_apk=$aapt/resources.ap_
android_custom_package=com.belradex.fitxo
P
