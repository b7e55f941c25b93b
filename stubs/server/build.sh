#!/bin/sh
# Builds the stand-in backend (stubs/server), run by the Maven build (antrun, compile phase):
#  1. javac its sources and the app's JNI class (the codec both sides share) into <build>/server-classes
#  2. once per build dir: a self-signed certificate for the fixed ClientConf host names
#     (<build>/server/server.p12), a trust store holding it (truststore.p12, password changeit)
#     and a hosts file mapping those names to 127.0.0.1 (hosts), for -Djavax.net.ssl.trustStore
#     and -Djdk.net.hosts.file
#  3. the launcher <build>/stub-server: sh <build>/stub-server <http port> [<https port>]
#
# usage: build.sh <project basedir> <build dir> <java home> <class path: android-all and gson>
set -eu
BASE=$1
OUT=$2
JH=$3
CP=$4
HOSTS="ws.service.example devws.service.example"

rm -rf "$OUT/server-classes"
mkdir -p "$OUT/server-classes" "$OUT/server"
"$JH/bin/javac" -nowarn -encoding UTF-8 -d "$OUT/server-classes" -cp "$CP" \
    "$BASE"/stubs/server/src/stubserver/*.java "$BASE/src/main/java/cc/dorledex/major/jni/JNI.java"

K="$OUT/server"
if [ ! -f "$K/truststore.p12" ]; then
    rm -f "$K/server.p12" "$K/server.crt"
    SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
    "$JH/bin/keytool" -genkeypair -keystore "$K/server.p12" -storetype PKCS12 -storepass changeit \
        -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=ws.service.example" -ext "SAN=$SAN" 2>/dev/null
    "$JH/bin/keytool" -exportcert -keystore "$K/server.p12" -storepass changeit -alias server -file "$K/server.crt" 2>/dev/null
    "$JH/bin/keytool" -importcert -noprompt -keystore "$K/truststore.p12" -storetype PKCS12 -storepass changeit \
        -alias server -file "$K/server.crt" 2>/dev/null
fi
echo "127.0.0.1 $HOSTS" > "$K/hosts"

cat > "$OUT/stub-server" <<EOF
#!/bin/sh
# the stand-in backend: stub-server <http port, 0 = any free> [<https port>]
exec "$JH/bin/java" -Djava.library.path="$OUT/native" -Dstub.data="$BASE/stubs/server/data.json" \\
    -Dstub.keystore="$K/server.p12" -Dstub.storepass=changeit \\
    -cp "$OUT/server-classes:$CP" stubserver.ApiServer "\$@"
EOF
chmod +x "$OUT/stub-server"
echo "stub-server: $OUT/stub-server"
