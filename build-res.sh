#!/usr/bin/env bash
# AAR + resource step of the Maven build (run by maven-antrun-plugin from the project root in
# generate-sources, after maven-dependency-plugin:list wrote target/aars.txt):
#  - unpacks each AAR into target/aars/{main,test}/ and unzips its classes.jar and libs/*.jar into
#    target/classes (compile scope) or target/test-classes (test scope): Maven leaves AARs off the
#    class path (only when the AAR list changed; then stale library classes are wiped first),
#  - merges the app's src/main/res with every unpacked AAR's res/ (--auto-add-overlay),
#  - writes target/resources.ap_ (resource apk that Robolectric loads, see test_config.properties),
#  - writes R.java for the app and for every library package into target/generated-sources/r
#    (the app's checked-in R.java wins: the generated copy is removed; res/values/public.xml keeps
#    the checked-in ids valid),
#  - copies src/main/java to target/src-main without the files named in build-exclude.txt
#    (temporary: sources that do not compile yet; see README).
set -euo pipefail
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MIN_SDK=${MIN_SDK:-21}
TARGET_SDK=${TARGET_SDK:-35}
T=target
MANIFEST=src/main/AndroidManifest.xml
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$T/generated-sources/r" "$T/res-fixed" "$T/src-main"
mkdir -p "$T/src-main"
cp -r src/main/java/. "$T/src-main/"
if [ -f build-exclude.txt ]; then
  sed -e '/^[[:space:]]*#/d' -e '/^[[:space:]]*$/d' build-exclude.txt | while read -r f; do rm -f "$T/src-main/$f"; done
fi
mkdir -p "$T/generated-sources/r" "$T/res-fixed"

# target/aars.txt (maven-dependency-plugin:list) lines: "   g:a:aar:v:scope:/path/to/x.aar"
LIST="$T/aars.txt"
[ -f "$LIST" ] || { echo "$LIST missing (maven-dependency-plugin list-aars did not run)" >&2; exit 1; }
stamp=$(grep ':aar:' "$LIST" | cksum)
if [ "$(cat "$T/aars/.stamp" 2>/dev/null)" != "$stamp" ]; then
  # dependency set changed (or first build): unpack again from scratch, drop stale library classes
  rm -rf "$T/aars" "$T/classes" "$T/test-classes"
  mkdir -p "$T/aars/main" "$T/aars/test" "$T/classes" "$T/test-classes"
  grep ':aar:' "$LIST" | sed -e 's/\x1b\[[0-9;]*m//g' -e 's/^[[:space:]]*//' |
  while IFS=: read -r g a _ v scope path; do
    path=${path%% *}
    case "$scope" in test) set=test; out="$T/test-classes" ;; *) set=main; out="$T/classes" ;; esac
    d="$T/aars/$set/$g.$a-$v"
    mkdir -p "$d"
    (cd "$d" && jar xf "$path")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$out" && jar xf "$OLDPWD/$j"); fi
    done
  done
  rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
  echo "$stamp" > "$T/aars/.stamp"
fi

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
res_args=()
[ -d src/main/res ] && res_args+=(-S src/main/res)
pkgs=()
for d in "$T"/aars/main/* "$T"/aars/test/*; do
  [ -d "$d" ] && [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p")
  if [ -d "$d/res" ]; then
    # aapt 10 is older than the AARs' aapt2: work on copies, rewrite <id name=".."/> (aapt2-only
    # syntax) and drop android:lStar (API 31, unknown to the API-29 framework-res.apk)
    n=$(basename "$d")
    cp -r "$d/res" "$T/res-fixed/$n"
    { grep -rlE 'android:lStar|<id name=' "$T/res-fixed/$n" || true; } | xargs -r -d '\n' sed -i \
      -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
    res_args+=(-S "$T/res-fixed/$n")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# the app keeps its checked-in R.java (fixed ids)
app_r="src/main/java/${app_pkg//.//}/R.java"
[ -f "$app_r" ] && rm -f "$T/generated-sources/r/${app_pkg//.//}/R.java"
echo "aapt: $(find "$T/generated-sources/r" -name R.java | wc -l) R classes, $(ls "$T/res-fixed" | wc -l) library res dirs"
