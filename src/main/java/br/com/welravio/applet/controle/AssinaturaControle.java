/*
 * Produces signed or password-protected PDF bytes, and CMS signatures, from a certificate held in
 * a Java KeyStore, using iText for the PDF work and BouncyCastle for ASN.1 and CMS. The three PDF
 * signing methods run the same sequence. Each reads the holder name from the certificate subject
 * and the cpfCnpj and oab values from its otherName alternative names, then opens the PDF in a
 * PdfStamper. It fills in reason, location and date, optionally places a visible stamp whose
 * rectangle depends on how many signatures the PDF already has, and signs a detached CMS with
 * SHA-256 through the key store's provider. They differ mainly in where the PDF bytes come from:
 * the certificate object, a separate array, or a file path. assinarP7sBc wraps input bytes in an
 * attached CMS structure, and the encrypt/decrypt pair applies or opens AES-128 password
 * protection while zeroing the caller's input array.
 */
package br.com.welravio.applet.controle;

import br.com.welravio.applet.constantes.ConstantesPropriedades;
import br.com.welravio.applet.negocio.ICertificado;
import br.com.welravio.applet.negocio.IOperacao;
import br.com.welravio.applet.util.X500Name;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.io.RandomAccessSource;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfEncryptor;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.MakeSignature.CryptoStandard;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

public class AssinaturaControle {

    private HashMap<String, String> aliasCertificado;

    /**
     * Returns the stored map itself, not a copy, so changes made by the caller are shared with
     * this instance.
     */
    public HashMap<String, String> getAliasCertificado() {
        return aliasCertificado;
    }

    public void setAliasCertificado(HashMap<String, String> aliasCertificado) {
        this.aliasCertificado = aliasCertificado;
    }

    /**
     * Signs the PDF held in the certificate object's getArquivoEntrada bytes and returns the
     * complete signed file; the key store, alias, private key and signing date all come from
     * operacao.getCertificado(). Layout options on operacao are strings parsed as integers, and
     * getExibicao must not be null because equals is called on it directly.
     */
    public byte[] assinarPdf(IOperacao operacao) throws Exception {

        ICertificado certificado = operacao.getCertificado();

        Certificate[] chain = null;

        // Each required piece is checked before any PDF work, so a missing certificate object, key
        // store or alias fails early with a RuntimeException that carries no message.
        if (certificado == null) {
            throw new RuntimeException();
        }
        if (certificado.getKeyStore() == null) {
            throw new RuntimeException();
        }
        if (certificado.getAlias() == null) {
            throw new RuntimeException();
        }

        String cpfCnpj = "";// 2.16.76.1.3.1 + 2.16.76.1.3.3
        String oab = "";// 2.16.76.1.4..
        String nome = "";
        // The holder name starts as the CN of the subject distinguished name as parsed by
        // X500Name; it is trimmed only after the alternative names are read, because one branch of
        // that trimming depends on cpfCnpj.
        String subject = certificado.getCertificado().getSubjectDN().getName();
        X500Name x500Name = new X500Name(subject);
        nome = x500Name.getCN();

        // getSubjectAlternativeNames returns null when the certificate has no such extension; the
        // loop then runs over an empty list, and cpfCnpj and oab stay empty strings.
        Collection<List<?>> nomesAlternativos = certificado.getCertificado().getSubjectAlternativeNames();
        for (List<?> item : nomesAlternativos != null ? nomesAlternativos : new ArrayList<List<?>>()) {
            // Each entry is a two-element list of name type and value; type 0 is otherName, whose
            // value the JDK returns as DER-encoded bytes, and every other type is skipped.
            int type = (Integer) item.get(0);
            Object data = item.get(1);
            if (type == 0) {
                if (data instanceof byte[]) {
                    ASN1InputStream decoder = null;
                    DERTaggedObject je = null;
                    String oid = null;
                    int quantInicioCpf = 0;
                    InputStream myInputStream = new ByteArrayInputStream((byte[]) data);
                    decoder = new ASN1InputStream(myInputStream);
                    ASN1Primitive derObj = decoder.readObject();
                    // Two encodings are accepted. A bare tagged object is used directly with text
                    // offset 13. Anything else is read as ContentInfo, whose content type gives a
                    // first OID and whose content, which must be a DERTaggedObject or a
                    // ClassCastException leaves the method, uses offset 4.
                    if (derObj instanceof DERTaggedObject) {
                        je = (DERTaggedObject) derObj;
                        quantInicioCpf = 13;
                    } else {
                        ContentInfo content = ContentInfo.getInstance(derObj);
                        ASN1ObjectIdentifier contentType = content.getContentType();
                        oid = contentType.getId();
                        je = (DERTaggedObject) content.getContent();
                        quantInicioCpf = 4;
                    }

                    // When the tagged object wraps a sequence, its first element must be an OID,
                    // and that OID replaces any content type read above; it is the value the
                    // branches below compare.
                    if (je.getObject() instanceof ASN1Sequence) {
                        ASN1Sequence s = (ASN1Sequence) je.getObject();
                        Enumeration<?> e = s.getObjects();
                        ASN1ObjectIdentifier foid = (ASN1ObjectIdentifier) e.nextElement();
                        oid = foid.getId();
                    }

                    // The tagged object is re-encoded to DER and turned into a String with the
                    // platform default charset. The substring offsets below count characters of
                    // that string, so the value is cut out by position rather than by further
                    // ASN.1 parsing.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DEROutputStream dos = new DEROutputStream(baos);
                    dos.writeObject(je);
                    String encodedString = baos.toString();

                    // Worked case: for the first OID the string loses quantInicioCpf leading
                    // characters and then characters 8 to 18 are kept, so cpfCnpj is exactly 11
                    // characters here, and a shorter string throws
                    // StringIndexOutOfBoundsException. The other two OIDs keep everything after
                    // the offset. If several entries match, the last one read wins.
                    if (oid.equals("2.16.76.1.3.1")) {
                        String encoded = encodedString.substring(quantInicioCpf);
                        cpfCnpj = encoded.substring(8, 19);
                    } else if (oid.equals("2.16.76.1.3.3")) {
                        cpfCnpj = encodedString.substring(quantInicioCpf);
                    } else if (oid.equals("2.16.76.1.4.2.1.1")) {
                        oab = encodedString.substring(quantInicioCpf);
                    }
                }
            }
        }

        // A colon after the first character of the CN keeps only the text before it, so NAME:123
        // becomes NAME; without such a colon, every occurrence of the extracted cpfCnpj is removed
        // from the CN instead.
        int index = nome.indexOf(":");
        if (index > 0) {
            nome = nome.substring(0, index);
        } else {
            nome = nome.replace(cpfCnpj, "");
        }
        // KeyStore.getCertificateChain returns null when the alias does not name a key entry with
        // a chain; the array obtained here is passed unchanged into the signature.
        chain = certificado.getKeyStore().getCertificateChain(certificado.getAlias());

        // The input length only sets the starting capacity; the buffer grows as the stamper
        // writes.
        ByteArrayOutputStream os = new ByteArrayOutputStream(operacao.getCertificado().getArquivoEntrada().length);
        PdfReader reader = new PdfReader(certificado.getArquivoEntrada());
        AcroFields acro = reader.getAcroFields();
        // The number of existing signature fields drives both the stamping mode and every offset
        // in the stamp layout below.
        ArrayList<String> listaAssinantes = acro.getSignatureNames();

        PdfStamper stamper;
        // With no prior signatures the PDF may be rewritten; once signatures exist, append mode
        // adds an incremental update so the bytes covered by the earlier signatures stay as they
        // were. The '\0' keeps the source PDF version.
        if (listaAssinantes.size() == 0) {
            stamper = PdfStamper.createSignature(reader, os, '\0');
        } else {
            stamper = PdfStamper.createSignature(reader, os, '\0', null, true);
        }

        // Reason and location are set only when operacao supplies them.
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        if (operacao.getMotivo() != null) {
            appearance.setReason(operacao.getMotivo());
        }
        if (operacao.getLocal() != null) {
            appearance.setLocation(operacao.getLocal());
            appearance.setLocation(operacao.getLocal());
        }

        // The signing date comes from the certificate object's getDataAssinatura rather than from
        // the clock, and this one Calendar feeds both the signature dictionary and the visible
        // text, so the two agree.
        Calendar cal = Calendar.getInstance();
        cal.setTime(operacao.getCertificado().getDataAssinatura());
        appearance.setSignDate(cal);

        // A visible stamp is built only for these three exibicao values; any other value leaves
        // the signature without a rectangle or layer 2 text. The defaults below are in PDF user
        // units and can be overridden by operacao fields inside the try block.
        if (operacao.getExibicao().equals("linear") || operacao.getExibicao().equals("padrao")
                || operacao.getExibicao().equals("padraoh")) {
            int margemx = 20;
            int margemy = 50;
            int altura = 40;
            int largura = 120;
            int variacao = 45;
            String orientacao = "b";

            if (operacao.getExibicao().equals("linear")) {
                // The text joins nome and cpfCnpj with a colon even when cpfCnpj is empty. It
                // formats the date in the JVM default time zone and adds the OAB part only when
                // oab is non-empty; the leading spaces indent the linear band.
                appearance.setLayer2Text("     Digitally signed by "
                        + nome
                        + ":"
                        + cpfCnpj
                        + " Date: "
                        + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss zzz").format(cal.getTime())
                        + (oab.length() > 0 ? " OAB: " + oab : ""));
                // The linear style becomes a wide, short band measured from the top edge, moving
                // 10 units per existing signature unless variacao is supplied.
                margemx = 25;
                margemy = 640;
                altura = 18;
                largura = 560;
                orientacao = "c";
                variacao = 10;
            } else {
                appearance.setLayer2Text("Digitally signed by "
                        + nome
                        + ":"
                        + cpfCnpj
                        + " Date: "
                        + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss zzz").format(cal.getTime())
                        + (oab.length() > 0 ? " OAB: " + oab : ""));
            }
            // setVisibleSignature is the last call in this block, so any exception before it is
            // printed here and signing continues with no visible rectangle. Examples are a
            // non-numeric option, a page outside the document, or an empty orientacao.
            try {
                Rectangle ret = null;
                String numPaginaAssinatura = "";

                // Page choice: null means page 1, the string ultima means the last page, and any
                // other value must be a decimal page number; all three are parsed back to an int
                // below.
                if (operacao.getPaginaAssinatura() == null) {
                    numPaginaAssinatura = "1";
                } else {
                    if (operacao.getPaginaAssinatura().equals("ultima")) {
                        numPaginaAssinatura = "" + reader.getNumberOfPages();
                    } else {
                        numPaginaAssinatura = operacao.getPaginaAssinatura();
                    }
                }
                if (operacao.getOrientacao() != null) {
                    orientacao = operacao.getOrientacao();
                }
                if (operacao.getVariacao() != null) {
                    variacao = Integer.parseInt(operacao.getVariacao());
                }
                // variacaoY keeps the per-signature step before it is multiplied, because padraoh
                // uses the step per row while the other layouts use the total. Example: step 45
                // with 2 existing signatures gives variacao 90 and variacaoY 45.
                int variacaoY = variacao;

                variacao = (variacao * listaAssinantes.size());

                // The crop box of the chosen page frames every coordinate: iText's getLeft and
                // getBottom with an argument add the distance to that edge, while getTop subtracts
                // it.
                ret = reader.getCropBox(Integer.parseInt(numPaginaAssinatura));

                // These overrides come after variacao is scaled, so margins, height and width are
                // never multiplied by the signature count.
                if (operacao.getMargemx() != null) {
                    margemx = Integer.parseInt(operacao.getMargemx());
                }
                if (operacao.getMargemy() != null) {
                    margemy = Integer.parseInt(operacao.getMargemy());
                }
                if (operacao.getAltura() != null) {
                    altura = Integer.parseInt(operacao.getAltura());
                }
                if (operacao.getLargura() != null) {
                    largura = Integer.parseInt(operacao.getLargura());
                }

                Rectangle ret2 = null;
                // padraoh places stamps side by side in rows of four instead of stacking them one
                // above another.
                if (operacao.getExibicao().equals("padraoh")) {
                    int numeroAssinaturasPorPagina = 4; // quantidade de
                    // assinaturas por
                    // linha
                    double res = listaAssinantes.size() / numeroAssinaturasPorPagina;
                    // The division is done on ints before the conversion to double, so numeroLinha
                    // is the existing count divided by 4, rounded down: 0 to 3 signatures give row
                    // 0, and 4 to 7 give row 1.
                    int numeroLinha = (int) Math.ceil(res);

                    // Inside a row the extra horizontal gap is fixed at 35, whatever variacao was;
                    // the row step stays in variacaoY.
                    variacao = 35;// espacamento dentro da linha

                    // These values hold only for row 0. Example with the defaults and no existing
                    // signature: left is 20 + 0 + 35 = 55, the right edge is 175, and the box
                    // spans 50 to 90 above the crop box bottom.
                    int left = margemx + (largura * listaAssinantes.size()) + variacao; // left
                    int top = margemy;
                    int bottom = margemy;
                    int left2 = margemx + largura + (largura * listaAssinantes.size()) + variacao; // right
                    int top2 = margemy + altura; // top
                    int bottom2 = margemy + altura; // bottom
                    // From row 1 on, the box moves one variacaoY per row and its column restarts.
                    // Example with the defaults and 5 existing signatures: numeroLinha is 1 and
                    // margemy becomes 50 + 45 = 95. posicaoNaLinha is 5 + 1 - 4 - 1 = 1, so left
                    // is 20 + 120 + 35 = 175, right is 295, and the span is 95 to 135.
                    if (numeroLinha >= 1) {
                        margemy += (numeroLinha * variacaoY);
                        int maximoElementosNaLinhaAnterior = numeroLinha * numeroAssinaturasPorPagina;
                        int posicaoNaLinha = listaAssinantes.size() + 1 - maximoElementosNaLinhaAnterior;
                        posicaoNaLinha--;
                        left = margemx + (largura * posicaoNaLinha) + variacao;
                        left2 = margemx + largura + (largura * posicaoNaLinha) + variacao;
                        top = margemy;
                        top2 = margemy + altura;
                        bottom = top;
                        bottom2 = top2;
                    }
                    // Only the first character of orientacao counts: c measures from the top edge
                    // downward, and any other character measures from the bottom edge upward.
                    if (orientacao.charAt(0) == 'c') {
                        ret2 = new Rectangle(ret.getLeft(left), ret.getTop(top), ret.getLeft(left2), ret.getTop(top2));
                    } else {
                        ret2 = new Rectangle(ret.getLeft(left), ret.getBottom(bottom), ret.getLeft(left2),
                                ret.getBottom(bottom2));
                    }
                } else {
                    // Stacked layout for padrao and linear, where each existing signature shifts
                    // the box by one step. Example with padrao, bottom orientation and 2 existing
                    // signatures: x runs from 20 to 140 and y from 140 to 180 above the crop box
                    // bottom.
                    if (orientacao.charAt(0) == 'c') {
                        ret2 = new Rectangle(ret.getLeft(margemx), ret.getTop(margemy + variacao),
                                ret.getLeft(margemx + largura), ret.getTop(margemy + altura + variacao));
                    } else {
                        ret2 = new Rectangle(ret.getLeft(margemx), ret.getBottom(margemy + variacao),
                                ret.getLeft(margemx + largura), ret.getBottom(margemy + altura + variacao));
                    }
                }

                // The new field is named after the count it creates, so a PDF with 2 signatures
                // receives assinatura3.
                appearance.setVisibleSignature(ret2, Integer.parseInt(numPaginaAssinatura), "assinatura" + (listaAssinantes.size() + 1));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
            // The private key is used through the provider of the key store that holds it, so the
            // signature is computed where the key lives; the document digest is computed with
            // BouncyCastle.
            try {
                PrivateKey pk = certificado.getChavePrivada();
                String hashAlgorithm = "SHA-256";
                String provider = certificado.getKeyStore().getProvider().getName();
                ExternalSignature es = new PrivateKeySignature(pk, hashAlgorithm, provider);
                ExternalDigest digest = new BouncyCastleDigest();

                // signDetached reserves 90576 bytes for the CMS container, digests the prepared
                // PDF, signs the digest and writes the result. No CRL list, OCSP client or
                // timestamp client is passed, so none of them is embedded.
                MakeSignature.signDetached(appearance, digest, es, chain, null, null, null, 90576, CryptoStandard.CMS);

            } catch (NoSuchAlgorithmException e) {
                // Only a missing algorithm is logged before being rethrown; other exceptions
                // propagate unchanged through the throws clause.
                System.out.println(e.getMessage());
                e.printStackTrace();
                throw e;
            }
        // Closing the stamper completes the output, so os is copied only after this step; the
        // locals are then released and a garbage collection is requested before returning.
        stamper.close();
        byte[] byteArray = os.toByteArray();
        os.close();
        reader.close();
        stamper = null;
        appearance = null;
        reader = null;
        os = null;
        System.gc();
        return byteArray;
    }

    /**
     * Runs the same steps as assinarPdf, but reads the PDF from the arquivo parameter; the
     * certificate object still supplies the key, chain and signing date. Unlike the encrypt and
     * decrypt methods, arquivo is not zeroed here.
     */
    public byte[] assinarPdfLote(IOperacao operacao, byte[] arquivo) throws Exception {

        ICertificado certificado = operacao.getCertificado();

        Certificate[] chain = null;

        if (certificado == null) {
            throw new RuntimeException();
        }
        if (certificado.getKeyStore() == null) {
            throw new RuntimeException();
        }
        if (certificado.getAlias() == null) {
            throw new RuntimeException();
        }

        String cpfCnpj = "";// 2.16.76.1.3.1 + 2.16.76.1.3.3
        String oab = "";// 2.16.76.1.4..
        String nome = "";
        String subject = certificado.getCertificado().getSubjectDN().getName();
        X500Name x500Name = new X500Name(subject);
        nome = x500Name.getCN();

        // Alternative-name parsing matches assinarPdf: only otherName byte values are decoded, and
        // the last entry matching each OID sets cpfCnpj or oab.
        Collection<List<?>> nomesAlternativos = certificado.getCertificado().getSubjectAlternativeNames();
        for (List<?> item : nomesAlternativos != null ? nomesAlternativos : new ArrayList<List<?>>()) {
            int type = (Integer) item.get(0);
            Object data = item.get(1);
            if (type == 0) {
                if (data instanceof byte[]) {
                    ASN1InputStream decoder = null;
                    DERTaggedObject je = null;
                    String oid = null;
                    int quantInicioCpf = 0;
                    InputStream myInputStream = new ByteArrayInputStream((byte[]) data);
                    decoder = new ASN1InputStream(myInputStream);
                    ASN1Primitive derObj = decoder.readObject();
                    if (derObj instanceof DERTaggedObject) {
                        je = (DERTaggedObject) derObj;
                        quantInicioCpf = 13;
                    } else {
                        ContentInfo content = ContentInfo.getInstance(derObj);
                        ASN1ObjectIdentifier contentType = content.getContentType();
                        oid = contentType.getId();
                        je = (DERTaggedObject) content.getContent();
                        quantInicioCpf = 4;
                    }

                    if (je.getObject() instanceof ASN1Sequence) {
                        ASN1Sequence s = (ASN1Sequence) je.getObject();
                        Enumeration<?> e = s.getObjects();
                        ASN1ObjectIdentifier foid = (ASN1ObjectIdentifier) e.nextElement();
                        oid = foid.getId();
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DEROutputStream dos = new DEROutputStream(baos);
                    dos.writeObject(je);
                    String encodedString = baos.toString();

                    // The 11-character cut after the offset applies only to this first OID, as in
                    // assinarPdf.
                    if (oid.equals("2.16.76.1.3.1")) {
                        String encoded = encodedString.substring(quantInicioCpf);
                        cpfCnpj = encoded.substring(8, 19);
                    } else if (oid.equals("2.16.76.1.3.3")) {
                        cpfCnpj = encodedString.substring(quantInicioCpf);
                    } else if (oid.equals("2.16.76.1.4.2.1.1")) {
                        oab = encodedString.substring(quantInicioCpf);
                    }
                }
            }
        }

        // The CN is trimmed after cpfCnpj is known, because the no-colon branch removes cpfCnpj
        // from it.
        int index = nome.indexOf(":");
        if (index > 0) {
            nome = nome.substring(0, index);
        } else {
            nome = nome.replace(cpfCnpj, "");
        }
        chain = certificado.getKeyStore().getCertificateChain(certificado.getAlias());

        // Both the output capacity and the reader use arquivo rather than the certificate object's
        // input bytes.
        ByteArrayOutputStream os = new ByteArrayOutputStream(arquivo.length);
        PdfReader reader = new PdfReader(arquivo);
        AcroFields acro = reader.getAcroFields();
        ArrayList<String> listaAssinantes = acro.getSignatureNames();

        PdfStamper stamper;
        // Append mode is chosen exactly when the parameter PDF already has signatures.
        if (listaAssinantes.size() == 0) {
            stamper = PdfStamper.createSignature(reader, os, '\0');
        } else {
            stamper = PdfStamper.createSignature(reader, os, '\0', null, true);
        }

        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        if (operacao.getMotivo() != null) {
            appearance.setReason(operacao.getMotivo());
        }
        if (operacao.getLocal() != null) {
            appearance.setLocation(operacao.getLocal());
            appearance.setLocation(operacao.getLocal());
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(operacao.getCertificado().getDataAssinatura());
        appearance.setSignDate(cal);

        // Same stamp rules as assinarPdf; the catch below prints the exception and signing
        // continues without a visible rectangle.
        if (operacao.getExibicao().equals("linear") || operacao.getExibicao().equals("padrao")
                || operacao.getExibicao().equals("padraoh")) {
            int margemx = 20;
            int margemy = 50;
            int altura = 40;
            int largura = 120;
            int variacao = 45;
            String orientacao = "b";

            if (operacao.getExibicao().equals("linear")) {
                appearance.setLayer2Text("     Digitally signed by "
                        + nome
                        + ":"
                        + cpfCnpj
                        + " Date: "
                        + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss zzz").format(cal.getTime())
                        + (oab.length() > 0 ? " OAB: " + oab : ""));
                margemx = 25;
                margemy = 640;
                altura = 18;
                largura = 560;
                orientacao = "c";
                variacao = 10;
            } else {
                appearance.setLayer2Text("Digitally signed by "
                        + nome
                        + ":"
                        + cpfCnpj
                        + " Date: "
                        + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss zzz").format(cal.getTime())
                        + (oab.length() > 0 ? " OAB: " + oab : ""));
            }

            try {
                Rectangle ret = null;
                String numPaginaAssinatura = "";

                if (operacao.getPaginaAssinatura() == null) {
                    numPaginaAssinatura = "1";
                } else {
                    if (operacao.getPaginaAssinatura().equals("ultima")) {
                        numPaginaAssinatura = "" + reader.getNumberOfPages();
                    } else {
                        numPaginaAssinatura = operacao.getPaginaAssinatura();
                    }
                }
                if (operacao.getOrientacao() != null) {
                    orientacao = operacao.getOrientacao();
                }
                if (operacao.getVariacao() != null) {
                    variacao = Integer.parseInt(operacao.getVariacao());
                }
                int variacaoY = variacao;
                // Example: the linear step of 10 with 3 existing signatures gives variacao 30,
                // pushing the band 30 units further from the top.
                variacao = (variacao * listaAssinantes.size());

                ret = reader.getCropBox(Integer.parseInt(numPaginaAssinatura));

                if (operacao.getMargemx() != null) {
                    margemx = Integer.parseInt(operacao.getMargemx());
                }
                if (operacao.getMargemy() != null) {
                    margemy = Integer.parseInt(operacao.getMargemy());
                }
                if (operacao.getAltura() != null) {
                    altura = Integer.parseInt(operacao.getAltura());
                }
                if (operacao.getLargura() != null) {
                    largura = Integer.parseInt(operacao.getLargura());
                }

                Rectangle ret2 = null;
                if (operacao.getExibicao().equals("padraoh")) {
                    int numeroAssinaturasPorPagina = 4; // quantidade de
                    // assinaturas por
                    // linha
                    double res = listaAssinantes.size() / numeroAssinaturasPorPagina;
                    // Example: 8 existing signatures give row 2, so margemy grows by two row steps
                    // and posicaoNaLinha is 8 + 1 - 8 - 1 = 0, the first column.
                    int numeroLinha = (int) Math.ceil(res);

                    variacao = 35;// espacamento dentro da linha

                    int left = margemx + (largura * listaAssinantes.size()) + variacao; // left
                    int top = margemy;
                    int bottom = margemy;
                    int left2 = margemx + largura + (largura * listaAssinantes.size()) + variacao; // right
                    int top2 = margemy + altura; // top
                    int bottom2 = margemy + altura; // bottom
                    if (numeroLinha >= 1) {
                        margemy += (numeroLinha * variacaoY);
                        int maximoElementosNaLinhaAnterior = numeroLinha * numeroAssinaturasPorPagina;
                        int posicaoNaLinha = listaAssinantes.size() + 1 - maximoElementosNaLinhaAnterior;
                        posicaoNaLinha--;
                        left = margemx + (largura * posicaoNaLinha) + variacao;
                        left2 = margemx + largura + (largura * posicaoNaLinha) + variacao;
                        top = margemy;
                        top2 = margemy + altura;
                        bottom = top;
                        bottom2 = top2;
                    }
                    if (orientacao.charAt(0) == 'c') {
                        ret2 = new Rectangle(ret.getLeft(left), ret.getTop(top), ret.getLeft(left2), ret.getTop(top2));
                    } else {
                        ret2 = new Rectangle(ret.getLeft(left), ret.getBottom(bottom), ret.getLeft(left2),
                                ret.getBottom(bottom2));
                    }
                } else {
                    if (orientacao.charAt(0) == 'c') {
                        ret2 = new Rectangle(ret.getLeft(margemx), ret.getTop(margemy + variacao),
                                ret.getLeft(margemx + largura), ret.getTop(margemy + altura + variacao));
                    } else {
                        ret2 = new Rectangle(ret.getLeft(margemx), ret.getBottom(margemy + variacao),
                                ret.getLeft(margemx + largura), ret.getBottom(margemy + altura + variacao));
                    }
                }

                // The field name again follows the existing count plus one.
                appearance.setVisibleSignature(ret2, Integer.parseInt(numPaginaAssinatura), "assinatura" + (listaAssinantes.size() + 1));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
            // No exception is caught around signing here, so any failure, including a missing
            // algorithm, reaches the caller without being logged.
            PrivateKey pk = certificado.getChavePrivada();
            String hashAlgorithm = "SHA-256";
            String provider = certificado.getKeyStore().getProvider().getName();
            ExternalSignature es = new PrivateKeySignature(pk, hashAlgorithm, provider);
            ExternalDigest digest = new BouncyCastleDigest();

            // Signing the signature dictionary
            MakeSignature
                    .signDetached(appearance, digest, es, chain, null, null, null, 90576, CryptoStandard.CMS);

        // The signed bytes are read only after the stamper is closed, then the locals are
        // released.
        stamper.close();
        byte[] byteArray = os.toByteArray();
        os.close();
        reader.close();
        stamper = null;
        appearance = null;
        reader = null;
        os = null;
        System.gc();
        return byteArray;

    }

    /**
     * Variant that takes the PDF from the path in getPathArquivo instead of a byte array. It has
     * no up-front checks, so a null certificate object or key store fails at its first use.
     */
    public byte[] assinarPdfIndividual(IOperacao operacao) throws Exception {
        ICertificado certificado = operacao.getCertificado();
        Certificate[] chain = null;

        String cpfCnpj = ""; // 2.16.76.1.3.1 + 2.16.76.1.3.3
        String oab = ""; // 2.16.76.1.4..
        String nome = "";
        // Name and alternative-name extraction follow the same rules and offsets as assinarPdf.
        String subject = certificado.getCertificado().getSubjectDN().getName();
        X500Name x500Name = new X500Name(subject);
        nome = x500Name.getCN();

        Collection<List<?>> nomesAlternativos = certificado.getCertificado().getSubjectAlternativeNames();
        for (List<?> item : nomesAlternativos != null ? nomesAlternativos : new ArrayList<List<?>>()) {
            int type = (Integer) item.get(0);
            Object data = item.get(1);
            if (type == 0) {
                if (data instanceof byte[]) {
                    ASN1InputStream decoder = null;
                    DERTaggedObject je = null;
                    String oid = null;
                    int quantInicioCpf = 0;
                    InputStream myInputStream = new ByteArrayInputStream((byte[]) data);
                    decoder = new ASN1InputStream(myInputStream);
                    ASN1Primitive derObj = decoder.readObject();
                    if (derObj instanceof DERTaggedObject) {
                        je = (DERTaggedObject) derObj;
                        quantInicioCpf = 13;
                    } else {
                        ContentInfo content = ContentInfo.getInstance(derObj);
                        ASN1ObjectIdentifier contentType = content.getContentType();
                        oid = contentType.getId();
                        je = (DERTaggedObject) content.getContent();
                        quantInicioCpf = 4;
                    }

                    if (je.getObject() instanceof ASN1Sequence) {
                        ASN1Sequence s = (ASN1Sequence) je.getObject();
                        Enumeration<?> e = s.getObjects();
                        ASN1ObjectIdentifier foid = (ASN1ObjectIdentifier) e.nextElement();
                        oid = foid.getId();
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DEROutputStream dos = new DEROutputStream(baos);
                    dos.writeObject(je);
                    String encodedString = baos.toString();

                    if (oid.equals("2.16.76.1.3.1")) {
                        String encoded = encodedString.substring(quantInicioCpf);
                        cpfCnpj = encoded.substring(8, 19);
                    } else if (oid.equals("2.16.76.1.3.3")) {
                        cpfCnpj = encodedString.substring(quantInicioCpf);
                    } else if (oid.equals("2.16.76.1.4.2.1.1")) {
                        oab = encodedString.substring(quantInicioCpf);
                    }
                }
            }
        }

        int index = nome.indexOf(":");
        if (index > 0) {
            nome = nome.substring(0, index);
        } else {
            nome = nome.replace(cpfCnpj, "");
        }
        // The chain is read for the alias as given; a null alias is not rejected beforehand here.
        chain = certificado.getKeyStore().getCertificateChain(certificado.getAlias());

        // createBestSource lets iText decide how to read the file at that path, instead of the
        // caller loading it into an array first.
        RandomAccessSourceFactory f = new RandomAccessSourceFactory();
        RandomAccessSource randomAccessSource = f.createBestSource(operacao.getCertificado().getPathArquivo());

        // The source length sets only the starting capacity of the output buffer.
        ByteArrayOutputStream os = new ByteArrayOutputStream((int) randomAccessSource.length());
        // The reader is opened with no password, so this path handles unencrypted PDFs or those
        // needing none.
        PdfReader reader = new PdfReader(new RandomAccessFileOrArray(randomAccessSource), null);
        AcroFields acro = reader.getAcroFields();
        ArrayList<String> listaAssinantes = acro.getSignatureNames();

        PdfStamper stamper;
        // As in the other methods, existing signatures switch the stamper to append mode.
        if (listaAssinantes.size() == 0) {
            stamper = PdfStamper.createSignature(reader, os, '\0');
        } else {
            stamper = PdfStamper.createSignature(reader, os, '\0', null, true);
        }

        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        if (operacao.getMotivo() != null) {
            appearance.setReason(operacao.getMotivo());
        }
        if (operacao.getLocal() != null) {
            appearance.setLocation(operacao.getLocal());
            appearance.setLocation(operacao.getLocal());
        }

        // The date again comes from the certificate object, not from the file or the clock.
        Calendar cal = Calendar.getInstance();
        cal.setTime(operacao.getCertificado().getDataAssinatura());
        appearance.setSignDate(cal);

        if (operacao.getExibicao().equals("linear") || operacao.getExibicao().equals("padrao")
                || operacao.getExibicao().equals("padraoh")) {
            int margemx = 20;
            int margemy = 50;
            int altura = 40;
            int largura = 120;
            int variacao = 45;
            String orientacao = "b";

            if (operacao.getExibicao().equals("linear")) {
                appearance.setLayer2Text("     Digitally signed by "
                        + nome
                        + ":"
                        + cpfCnpj
                        + " Date: "
                        + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss zzz").format(cal.getTime())
                        + (oab.length() > 0 ? " OAB: " + oab : ""));
                margemx = 25;
                margemy = 640;
                altura = 18;
                largura = 560;
                orientacao = "c";
                variacao = 10;
            } else {
                appearance.setLayer2Text("Digitally signed by "
                        + nome
                        + ":"
                        + cpfCnpj
                        + " Date: "
                        + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss zzz").format(cal.getTime())
                        + (oab.length() > 0 ? " OAB: " + oab : ""));
            }

            // In this method a failure inside the block prints nothing at all. Signing still
            // continues, and the signature stays invisible if setVisibleSignature was not reached.
            try {
                Rectangle ret = null;
                String numPaginaAssinatura = "";

                if (operacao.getPaginaAssinatura() == null) {
                    numPaginaAssinatura = "1";
                } else {
                    if (operacao.getPaginaAssinatura().equals("ultima")) {
                        numPaginaAssinatura = "" + reader.getNumberOfPages();
                    } else {
                        numPaginaAssinatura = operacao.getPaginaAssinatura();
                    }
                }
                if (operacao.getOrientacao() != null) {
                    orientacao = operacao.getOrientacao();
                }
                if (operacao.getVariacao() != null) {
                    variacao = Integer.parseInt(operacao.getVariacao());
                }
                int variacaoY = variacao;
                // Example: a supplied variacao of 20 with 2 existing signatures moves a stacked
                // stamp 40 units.
                variacao = (variacao * listaAssinantes.size());

                ret = reader.getCropBox(Integer.parseInt(numPaginaAssinatura));

                if (operacao.getMargemx() != null) {
                    margemx = Integer.parseInt(operacao.getMargemx());
                }
                if (operacao.getMargemy() != null) {
                    margemy = Integer.parseInt(operacao.getMargemy());
                }
                if (operacao.getAltura() != null) {
                    altura = Integer.parseInt(operacao.getAltura());
                }
                if (operacao.getLargura() != null) {
                    largura = Integer.parseInt(operacao.getLargura());
                }

                Rectangle ret2 = null;
                if (operacao.getExibicao().equals("padraoh")) {
                    int numeroAssinaturasPorPagina = 4; // quantidade de
                    // assinaturas por
                    // linha
                    double res = listaAssinantes.size() / numeroAssinaturasPorPagina;
                    // Rows are counted by integer division by 4, the same as in the other two
                    // methods.
                    int numeroLinha = (int) Math.ceil(res);

                    variacao = 35;// espacamento dentro da linha

                    int left = margemx + (largura * listaAssinantes.size()) + variacao; // left
                    int top = margemy;
                    int bottom = margemy;
                    int left2 = margemx + largura + (largura * listaAssinantes.size()) + variacao; // right
                    int top2 = margemy + altura; // top
                    int bottom2 = margemy + altura; // bottom
                    // The row shift uses variacaoY, the unscaled step, not the scaled variacao.
                    if (numeroLinha >= 1) {
                        margemy += (numeroLinha * variacaoY);
                        int maximoElementosNaLinhaAnterior = numeroLinha * numeroAssinaturasPorPagina;
                        int posicaoNaLinha = listaAssinantes.size() + 1 - maximoElementosNaLinhaAnterior;
                        posicaoNaLinha--;
                        left = margemx + (largura * posicaoNaLinha) + variacao;
                        left2 = margemx + largura + (largura * posicaoNaLinha) + variacao;
                        top = margemy;
                        top2 = margemy + altura;
                        bottom = top;
                        bottom2 = top2;
                    }
                    // The orientation test again looks only at the first character.
                    if (orientacao.charAt(0) == 'c') {
                        ret2 = new Rectangle(ret.getLeft(left), ret.getTop(top), ret.getLeft(left2), ret.getTop(top2));
                    } else {
                        ret2 = new Rectangle(ret.getLeft(left), ret.getBottom(bottom), ret.getLeft(left2),
                                ret.getBottom(bottom2));
                    }
                } else {
                    if (orientacao.charAt(0) == 'c') {
                        ret2 = new Rectangle(ret.getLeft(margemx), ret.getTop(margemy + variacao),
                                ret.getLeft(margemx + largura), ret.getTop(margemy + altura + variacao));
                    } else {
                        ret2 = new Rectangle(ret.getLeft(margemx), ret.getBottom(margemy + variacao),
                                ret.getLeft(margemx + largura), ret.getBottom(margemy + altura + variacao));
                    }
                }

                // The page number parsed here is the same one used for the crop box above, so the
                // box and the page always match.
                appearance.setVisibleSignature(ret2, Integer.parseInt(numPaginaAssinatura), "assinatura" + (listaAssinantes.size() + 1));

            } catch (Exception ex) {

            }
        }
            // The signature is computed through the key store's provider with SHA-256, as in the
            // other methods.
            PrivateKey pk = certificado.getChavePrivada();
            String hashAlgorithm = "SHA-256";
            String provider = certificado.getKeyStore().getProvider().getName();
            ExternalSignature es = new PrivateKeySignature(pk, hashAlgorithm, provider);
            ExternalDigest digest = new BouncyCastleDigest();

            // Signing the signature dictionary
            MakeSignature
                    .signDetached(appearance, digest, es, chain, null, null, null, 90576, CryptoStandard.CMS);

        // The output is copied after close, then references are released and a collection is
        // requested.
        stamper.close();
        byte[] byteArray = os.toByteArray();
        os.close();
        reader.close();
        stamper = null;
        appearance = null;
        reader = null;
        os = null;
        System.gc();
        return byteArray;

    }

    /**
     * Builds a CMS SignedData that encapsulates the certificate object's input bytes, signs them
     * with its private key, adds the key store chain and returns the encoded bytes. BouncyCastle
     * is registered first; Security.addProvider makes no change when it is already installed.
     */
    public byte[] assinarP7sBc(ICertificado certificado) throws Exception {

        /*
         * Configura o BouncyCastle como provedor de segurança da aplicação.
         */
        Security.addProvider(new BouncyCastleProvider());

        /*
         * Coloca a cadeia de certificados obtidos no key store dentro de um array
         * list.
         */
        Certificate[] certchain = certificado.getKeyStore().getCertificateChain(certificado.getAlias());
        // The chain array is copied into a list for JcaCertStore; a null chain, returned when the
        // alias has no chain entry, gives an empty list and no embedded certificates.
        ArrayList<Certificate> certlist = new ArrayList<Certificate>();
        int i = 0, length = certchain == null ? 0 : certchain.length;
        for (; i < length; i++) {
            certlist.add(certchain[i]);
        }

        /*
         * Converte o array list num armazenador de certificados do BouncyCastle.
         */
        Store certstore = new JcaCertStore(certlist);
        /*
         * Define o algoritmo de hash de criptografia e a chave privada de quem está
         * assinando o documento.
         */
        ContentSigner signer = new JcaContentSignerBuilder(ConstantesPropriedades.ALGORITMO_ASSINATURA).build(certificado.getChavePrivada());

        /*
         * Define o gerador da assinatura do CMS e o configura com as propriedades
         * definidas anteriormente.
         */
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // The signer info identifies the signer by certificado.getCertificado() and signs with the
        // algorithm named in ConstantesPropriedades.ALGORITMO_ASSINATURA; digest calculators come
        // from the default JCA provider lookup.
        generator.addSignerInfoGenerator(
                new JcaSignerInfoGeneratorBuilder(
                        new JcaDigestCalculatorProviderBuilder().build())
                        .build(signer, certificado.getCertificado()));
        // The whole chain from the key store goes into the CMS alongside the signer info.
        generator.addCertificates(certstore);

        /*
         * Gera a assinatura no CMS/PKCS#7.
         */
        CMSTypedData cmsdata = new CMSProcessableByteArray(certificado.getArquivoEntrada());
        // Passing true encapsulates the content, so the result is an attached signature whose size
        // grows with the input bytes.
        CMSSignedData signeddata = generator.generate(cmsdata, true);
        // The returned array is the encoded ContentInfo; the local reference is cleared afterwards
        // before a collection is requested.
        byte[] retorno = signeddata.getEncoded();
        signeddata = null;
        System.gc();
        return retorno;

    }

    /**
     * Encrypts with AES-128, using palavraChave as both the user and the owner password, and
     * returns the new PDF bytes. The caller's arquivo is overwritten with zeros, so callers
     * needing the plain bytes must pass a copy.
     */
    public byte[] criptografarPDF(byte[] arquivo, String palavraChave) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(arquivo.length);

        // Only printing is granted; every other operation controlled by the permissions flags is
        // withheld.
        int permissions = PdfWriter.ALLOW_PRINTING;
        PdfReader p = new PdfReader(arquivo);

        // If the reader or the encryption throws, the method exits before the zeroing below, and
        // arquivo keeps its contents.
        PdfEncryptor.encrypt(p, out, PdfWriter.ENCRYPTION_AES_128, palavraChave, palavraChave, permissions);
        p.close();
        p = null;

        // Zeroing comes after encrypt and close have finished with the array, since the reader was
        // built from it.
        Arrays.fill(arquivo, (byte) 0);
        arquivo = null;// Estrategia para limpeza de veriaveis

        // The encrypted document is copied out before the buffer is closed and its reference
        // dropped.
        byte[] byteArray = out.toByteArray();
        out.close();
        out = null;
        System.gc();
        return byteArray;
    }

    /**
     * Opens the encrypted PDF with palavraChave and writes it back out through a PdfStamper,
     * returning the resulting bytes; the caller's arquivo is zeroed afterwards.
     */
    public byte[] decriptografarPDF(byte[] arquivo, String palavraChave) throws Exception {
        PdfReader reader;
        PdfStamper stamper;
        ByteArrayOutputStream out = new ByteArrayOutputStream(arquivo.length);

        // The password is turned into bytes with the platform default charset; a wrong password
        // makes the reader constructor throw before arquivo is zeroed.
        reader = new PdfReader(arquivo, palavraChave.getBytes());
        stamper = new PdfStamper(reader, out);

        // Closing the stamper is the step that writes the document into out, so out is read only
        // after it.
        stamper.close();
        reader = null;
        stamper = null;

        byte[] byteArray = out.toByteArray();

        out.close();
        out = null;

        // As in criptografarPDF, zeroing happens only after the output bytes have been copied.
        Arrays.fill(arquivo, (byte) 0);
        arquivo = null;// Estrategia para limpeza de veriaveis

        System.gc();
        return byteArray;
    }

    /**
     * Manual round trip with a fixed folder and a fixed password: it encrypts a PDF, decrypts a
     * copy of the result and writes both files next to the source. Under this name it is not a JVM
     * entry point.
     */
    public static void main2(String[] args) {
        try {
            String diretorio = "C:\\Users\\usuario\\Desktop\\desktop\\pdf\\";
            String pdf = diretorio + "arquivoLimpo.pdf";
            // The whole source PDF is read into memory; criptografarPDF will zero this array.
            byte[] arquivo = Files.readAllBytes(Paths.get(pdf));

            AssinaturaControle aa = new AssinaturaControle();
            byte[] arquivoCripto = aa.criptografarPDF(arquivo, "minhaSenha");
            // decriptografarPDF zera o array recebido; passa uma copia para manter o criptografado
            byte[] arquivoDecripto = aa.decriptografarPDF(arquivoCripto.clone(), "minhaSenha");

            // The encrypted bytes are still intact here because decryption received a clone.
            Files.write(Paths.get(diretorio + "criptografado.pdf"), arquivoCripto);
            Files.write(Paths.get(diretorio + "descriptografado.pdf"), arquivoDecripto);
        } catch (Exception ex) {
            // Any failure, from file access to a wrong password, is only printed.
            ex.printStackTrace();
        }
    }

}
