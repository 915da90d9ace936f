#!/usr/bin/env bash
# Stand-in for the B-Trust qualified e-signature card and its IDPrime PKCS#11 driver: a SoftHSM
# token (Debian's softhsm2) kept in <folder>, holding an RSA-2048 key and a self-signed certificate
# with KeyUsage digitalSignature,nonRepudiation. SoftHSM reads its token folder when a JVM first
# loads it, so make the token before the JVM touches PKCS#11.
# Usage: stubs/softhsm-token.sh <folder> <pin>    (prints the SOFTHSM2_CONF line to export)
set -euo pipefail
[ $# -eq 2 ] || { echo "usage: $0 <folder> <pin>" >&2; exit 2; }
dir=$(realpath -m "$1")
pin=$2
rm -rf "$dir/tokens"
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir/tokens" \
    > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label nap-signer --so-pin "$pin" --pin "$pin" >/dev/null
printf 'name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\n' > "$dir/pkcs11.cfg"
"${JAVA_HOME:+$JAVA_HOME/bin/}keytool" -genkeypair -keystore NONE -storetype PKCS11 \
    -addprovider SunPKCS11 -providerArg "$dir/pkcs11.cfg" -storepass "$pin" \
    -alias signer -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 365 \
    -dname "CN=nap-signer SoftHSM signer" -ext KeyUsage=digitalSignature,nonRepudiation
echo "export SOFTHSM2_CONF=$dir/softhsm2.conf"
