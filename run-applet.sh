#!/bin/bash
# Starts one applet class in IcedTea-Web javaws (Debian package icedtea-netx) under the current DISPLAY.
# Usage: ./run-applet.sh CLASS [NAME=VALUE ...]   e.g. ./run-applet.sh unlimited.ftp.UnlimitedFTPLite SERVER=127.0.0.1
# Builds the jar, signs it with a key made here (target/run, never committed), writes a JNLP whose
# <applet-desc> runs CLASS with each NAME=VALUE as a <param>, and runs it. Extra javaws options: JAVAWS_OPTS.
set -e
[ $# -ge 1 ] || { echo "usage: $0 CLASS [NAME=VALUE ...]" >&2; exit 2; }
cd "$(dirname "$0")"
class=$1; shift
mvn -q -B package -DskipTests
run=$PWD/target/run
rm -rf "$run"; mkdir -p "$run"
cp target/unlimited-ftp.jar "$run/"
cp -r resources/. "$run/"    # the code base copy that the applet falls back to
keytool -genkeypair -alias run -keyalg RSA -dname CN=run-applet -validity 2 -storetype PKCS12 \
  -keystore "$run/key.p12" -storepass runpass -keypass runpass 2>/dev/null
jarsigner -keystore "$run/key.p12" -storepass runpass "$run/unlimited-ftp.jar" run >/dev/null
xml() { local s=${1//&/\&amp;}; s=${s//</\&lt;}; s=${s//\"/\&quot;}; printf %s "$s"; }
params=
for p in "$@"; do params+="    <param name=\"$(xml "${p%%=*}")\" value=\"$(xml "${p#*=}")\"/>"$'\n'; done
cat > "$run/applet.jnlp" <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<jnlp spec="1.0+" codebase="file://$run/">
  <information><title>$class</title><vendor>local</vendor></information>
  <security><all-permissions/></security>
  <resources><j2se version="1.8+"/><jar href="unlimited-ftp.jar" main="true"/></resources>
  <applet-desc main-class="$class" name="${class##*.}" width="800" height="600">
$params  </applet-desc>
</jnlp>
EOF
exec javaws -Xnofork -nosecurity -Xtrustall -headless $JAVAWS_OPTS -jnlp "$run/applet.jnlp"
