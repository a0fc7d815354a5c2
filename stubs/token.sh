#!/bin/bash
# STAND-IN for the A3 token / smart card and for the ICP-Brasil chain: fills a SoftHSM2 token (Debian's
# softhsm2, a real PKCS#11 library) with a test CA ("AC Teste") and a person's certificate carrying
# ICP-Brasil data, and writes the trust store, the CA key (ca-key.pem, for tests that issue more certificates)
# and a company PKCS#12 (for the SunMSCAPI stand-in).
# Usage: stubs/token.sh DIR   (needs softhsm2, openssl and the JDK's keytool)
# Prints the lines a run must export. Test PIN of the token: 123456.
set -euo pipefail
DIR=$(mkdir -p "${1:-token}" && cd "${1:-token}" && pwd)
PIN=123456
P12PASS=senha123
cd "$DIR"
rm -rf tokens ./*.pem ./*.p12 ./*.jks ./*.cfg ./*.ext
mkdir tokens
cat > softhsm2.conf <<CONF
directories.tokendir = $DIR/tokens
objectstore.backend = file
log.level = ERROR
CONF
export SOFTHSM2_CONF=$DIR/softhsm2.conf
softhsm2-util --init-token --free --label A3 --pin $PIN --so-pin 12345678 >/dev/null

# AC de teste, autoassinada
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca-key.pem -out ca.pem -days 3650 \
  -subj "/C=BR/O=ICP-Brasil/CN=AC Teste" \
  -addext "basicConstraints=critical,CA:true" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null

# emite um certificado da AC: emitir NOME SUBJECT EXTENSOES
emitir() {
  openssl req -newkey rsa:2048 -nodes -keyout "$1-key.pem" -out "$1.csr" -subj "$2" 2>/dev/null
  printf '%s\n' "[ext]" "basicConstraints=CA:false" "keyUsage=critical,digitalSignature,nonRepudiation,keyEncipherment" \
    "subjectAltName=@san" "$3" > "$1.ext"
  openssl x509 -req -in "$1.csr" -CA ca.pem -CAkey ca-key.pem -CAcreateserial -days 730 \
    -extfile "$1.ext" -extensions ext -out "$1.pem" 2>/dev/null
  rm -f "$1.csr"
}

# pessoa fisica (A3): nascimento(8) CPF(11) NIS(11) RG(15) orgao expedidor e UF
emitir pessoa "/C=BR/O=ICP-Brasil/OU=AC Teste/CN=FULANO DE TAL:12345678901" \
"certificatePolicies=2.16.76.1.2.3.1
[san]
otherName.1=2.16.76.1.3.1;FORMAT:ASCII,OCT:010119801234567890112345678912123456789012345SSPPI
otherName.2=2.16.76.1.4.2.1.1;FORMAT:ASCII,OCT:12345PI
email.1=fulano@exemplo.gov.br"

# pessoa juridica (A1): CNPJ, dados e nome do responsavel
emitir empresa "/C=BR/O=ICP-Brasil/OU=AC Teste/CN=EMPRESA TESTE LTDA:35138239000107" \
"certificatePolicies=2.16.76.1.2.1.1
[san]
otherName.1=2.16.76.1.3.3;FORMAT:ASCII,OCT:35138239000107
otherName.2=2.16.76.1.3.4;FORMAT:ASCII,OCT:020219709876543210000000000000000000000000555SSPPI
otherName.3=2.16.76.1.3.2;FORMAT:ASCII,OCT:BELTRANO RESPONSAVEL
email.1=empresa@exemplo.gov.br"

openssl pkcs12 -export -in pessoa.pem -inkey pessoa-key.pem -certfile ca.pem -name "FULANO DE TAL:12345678901" \
  -out pessoa.p12 -passout pass:$P12PASS
openssl pkcs12 -export -in empresa.pem -inkey empresa-key.pem -certfile ca.pem -name "EMPRESA TESTE LTDA:35138239000107" \
  -out empresa.p12 -passout pass:$P12PASS
rm -f pessoa-key.pem empresa-key.pem ./*.ext ca.srl

printf 'name = token\nlibrary = /usr/lib/softhsm/libsofthsm2.so\n' > softhsm2.cfg
keytool -importkeystore -noprompt -srckeystore pessoa.p12 -srcstoretype PKCS12 -srcstorepass $P12PASS \
  -destkeystore NONE -deststoretype PKCS11 -providerClass sun.security.pkcs11.SunPKCS11 \
  -providerArg "$DIR/softhsm2.cfg" -deststorepass $PIN >/dev/null 2>&1
keytool -importcert -noprompt -alias acteste -file ca.pem -keystore truststore.jks -storetype JKS \
  -storepass TRUSTSTORE_PASSWORD >/dev/null 2>&1

echo "export SOFTHSM2_CONF=$DIR/softhsm2.conf"
echo "export ASSINADOR_TOKEN=$DIR"
