#!/bin/sh
# Makes the certificate of the stand-in Google and Microsoft services (their real servers can't be reached here):
# one self-signed certificate for www.googleapis.com, oauth2.googleapis.com, login.microsoftonline.com and
# graph.microsoft.com (and localhost), in
#   standin.p12        the server's key store (PKCS12, password changeit)
#   standin-trust.p12  the trust store the JVM is given with -Djavax.net.ssl.trustStore (PKCS12, password changeit)
#   resources/com/google/api/client/googleapis/google.p12
#                      a copy of the store that google-api-client 2.7 bundles (password notasecret) with the
#                      certificate added; GoogleNetHttpTransport.newTrustedTransport() trusts only that store.
# Usage: sh stubs/make-certificates.sh [google-api-client jar]
set -e
cd "$(dirname "$0")"
JAR="${1:-$HOME/.m2/repository/com/google/api-client/google-api-client/2.7.0/google-api-client-2.7.0.jar}"
GOOGLE_P12=resources/com/google/api/client/googleapis/google.p12
TMP="$(mktemp -d)"
trap 'rm -rf "$TMP"' EXIT

rm -f standin.p12 standin-trust.p12 "$GOOGLE_P12"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -startdate "2020/01/01 00:00:00" -validity 10000 \
	-dname "CN=Stand-in Google and Microsoft services" \
	-ext "SAN=dns:www.googleapis.com,dns:oauth2.googleapis.com,dns:login.microsoftonline.com,dns:graph.microsoft.com,dns:localhost,ip:127.0.0.1" \
	-ext "EKU=serverAuth" \
	-keystore standin.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias standin -keystore standin.p12 -storepass changeit -file "$TMP/standin.crt"
keytool -importcert -noprompt -alias standin -file "$TMP/standin.crt" \
	-keystore standin-trust.p12 -storetype PKCS12 -storepass changeit

(cd "$TMP" && jar xf "$JAR" com/google/api/client/googleapis/google.p12)
mkdir -p "$(dirname "$GOOGLE_P12")"
cp "$TMP/com/google/api/client/googleapis/google.p12" "$GOOGLE_P12"
keytool -importcert -noprompt -alias standin -file "$TMP/standin.crt" \
	-keystore "$GOOGLE_P12" -storetype PKCS12 -storepass notasecret
