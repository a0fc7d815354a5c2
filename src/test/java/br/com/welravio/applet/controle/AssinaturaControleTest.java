/*
 * Checks AssinaturaControle end to end: CMS signatures from the token and from a PKCS#12 key,
 * password encryption of a PDF, the visible layouts of a PDF signature, and signing through
 * TesteMscapi. The token certificate is loaded once in iniciar and shared by every test that
 * signs. Each PDF signing goes through assinar, which puts the date and input bytes on the
 * certificate before calling assinarPdf. The results are read back with iText: posicao gives the
 * widget rectangle and page, fluxos gives the decoded text of every stream, and assinaturas gives
 * the signatures.
 */
package br.com.welravio.applet.controle;

import static br.com.welravio.Apoio.*;
import static org.junit.Assert.*;

import br.com.welravio.applet.negocio.ICertificado;
import br.com.welravio.applet.negocio.Operacao;
import br.com.welravio.applet.teste.TesteMscapi;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** A assinatura CMS, a criptografia do PDF, o repositorio do Windows e as regras de assinarPdf, com a chave do token e as do stubs/token.sh. */
public class AssinaturaControleTest {

	/**
	 * Shared by all tests and filled only by iniciar. Each signing call overwrites its input file
	 * and signing date, so tests must not expect earlier values to remain.
	 */
	static ICertificado token;

	@BeforeClass
	public static void iniciar() throws Exception {
		// Must run before any test, because verificarP7s and both assinar overloads use this
		// certificate.
		token = doToken("SISTEMA", true);
	}

	/**
	 * Works for any ICertificado that holds a key and certificate. The content is encapsulated in
	 * the CMS, so it can be read back, and exactly two certificates must be embedded. Verifying
	 * against c.getCertificado() proves the signature was made with the key that matches that
	 * certificate.
	 */
	static void verificarP7s(ICertificado c) throws Exception {
		c.setArquivoEntrada("conteudo assinado".getBytes());
		CMSSignedData cms = new CMSSignedData(new AssinaturaControle().assinarP7sBc(c));
		assertEquals("conteudo assinado", new String((byte[]) cms.getSignedContent().getContent()));
		assertEquals(2, cms.getCertificates().getMatches(null).size());
		SignerInformation s = cms.getSignerInfos().getSigners().iterator().next();
		assertEquals("2.16.840.1.101.3.4.2.1", s.getDigestAlgOID()); // SHA-256
		assertTrue(s.verify(new JcaSimpleSignerInfoVerifierBuilder().build(new JcaX509CertificateHolder(c.getCertificado()))));
	}

	@Test
	public void assinaturaCmsComTokenEPkcs12() throws Exception {
		// The same check runs with the hardware token and then with a software key built from the
		// first alias of pessoa.p12.
		verificarP7s(token);
		KeyStore ks = pkcs12("pessoa.p12");
		String alias = ks.aliases().nextElement();
		ICertificado p12 = new br.com.welravio.applet.negocio.Certificado();
		p12.setKeyStore(ks);
		p12.setAlias(alias);
		p12.setCertificado((X509Certificate) ks.getCertificate(alias));
		p12.setChavePrivada((PrivateKey) ks.getKey(alias, "senha123".toCharArray()));
		verificarP7s(p12);
	}

	@Test
	public void criptografaEDescriptografa() throws Exception {
		AssinaturaControle controle = new AssinaturaControle();
		byte[] original = pdf(2);
		String texto = PdfTextExtractor.getTextFromPage(new PdfReader(original), 2);
		// Copies are passed so that original and cripto stay available for the later steps,
		// whatever the controller does with its argument.
		byte[] cripto = controle.criptografarPDF(original.clone(), "palavra");
		try {
			// Opening without the password must throw BadPasswordException. Any other exception
			// propagates and fails the test.
			new PdfReader(cripto);
			fail();
		} catch (BadPasswordException ex) {
		}
		PdfReader fechado = new PdfReader(cripto, "palavra".getBytes());
		assertTrue(fechado.isEncrypted());
		// The mask keeps the low 12 permission bits and clears 0x40 and 0x80, so only the
		// remaining flags are compared with 2052.
		assertEquals(2052, fechado.getPermissions() & 0xFFF & ~0xC0);
		// Decrypting with the same password must give an unencrypted file with the same page count
		// and the same page 2 text as before encryption.
		PdfReader aberto = new PdfReader(controle.decriptografarPDF(cripto.clone(), "palavra"));
		assertFalse(aberto.isEncrypted());
		assertEquals(2, aberto.getNumberOfPages());
		assertEquals(texto, PdfTextExtractor.getTextFromPage(aberto, 2));
	}

	static byte[] assinar(byte[] pdf, String exibicao, String pagina) throws Exception {
		return assinar(token, pdf, exibicao, pagina);
	}

	/**
	 * The date and input are set on the certificate before assinarPdf runs. A null page is passed
	 * through unchanged.
	 */
	static byte[] assinar(ICertificado certificado, byte[] pdf, String exibicao, String pagina) throws Exception {
		Operacao op = new Operacao();
		op.setCertificado(certificado);
		op.setExibicao(exibicao);
		op.setPaginaAssinatura(pagina);
		certificado.setDataAssinatura(new Date());
		certificado.setArquivoEntrada(pdf);
		return new AssinaturaControle().assinarPdf(op);
	}

	/**
	 * Uses only the first widget of the field and checks its page. The rectangle is in PDF points,
	 * with the origin at the bottom left.
	 */
	static Rectangle posicao(byte[] pdf, String campo, int pagina) throws Exception {
		AcroFields.FieldPosition p = new PdfReader(pdf).getAcroFields().getFieldPositions(campo).get(0);
		assertEquals(pagina, p.page);
		return p.position;
	}

	/** Texto de todos os fluxos do PDF, descomprimidos (a aparencia da assinatura esta num deles). */
	static String fluxos(byte[] pdf) throws Exception {
		// Object 0 is the head of the free list, so the loop starts at 1. getStreamBytes applies
		// the stream filters. ISO-8859-1 maps each byte to one char, so no byte is lost.
		PdfReader r = new PdfReader(pdf);
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < r.getXrefSize(); i++) {
			PdfObject o = r.getPdfObject(i);
			if (o instanceof PRStream) {
				sb.append(new String(PdfReader.getStreamBytes((PRStream) o), "ISO-8859-1"));
			}
		}
		return sb.toString();
	}

	@Test
	public void layoutsDaAssinatura() throws Exception {
		byte[] pdf = pdf(3);
		byte[] linear = assinar(pdf, "linear", "ultima");
		// linear: 640 pontos abaixo do topo da pagina A4 (842), 18 de altura; padrao: 50 acima da base
		assertEquals(842 - 640 - 18, posicao(linear, "assinatura1", 3).getBottom(), 0.01);
		String texto = fluxos(linear);
		assertTrue(texto.contains("Digitally signed by FULANO DE TAL:12345678901"));
		assertTrue(texto.contains("OAB: 12345PI"));

		// With "padrao" on page "2", the widget's bottom edge sits 50 points above the page base.
		byte[] padrao = assinar(pdf, "padrao", "2");
		assertEquals(50, posicao(padrao, "assinatura1", 2).getBottom(), 0.01);

		// With a null page the field lands on page 1. Signing the result again adds assinatura2,
		// which must start at or right of where assinatura1 ends.
		byte[] padraoh = assinar(pdf, "padraoh", null);
		byte[] padraoh2 = assinar(padraoh, "padraoh", null);
		assertEquals(2, assinaturas(padraoh2).size());
		assertTrue(posicao(padraoh2, "assinatura2", 1).getLeft() >= posicao(padraoh2, "assinatura1", 1).getRight());

		// certificado sem nomes alternativos (sem CPF): assina so com o nome
		byte[] semCpf = assinar(emitir("SEM CPF", true, 30, "2.16.76.1.2.3.1", null), pdf, "padrao", null);
		assertTrue(fluxos(semCpf).contains("Digitally signed by SEM CPF:"));

		// "nao" still adds a signature, but its widget has zero width.
		byte[] nao = assinar(pdf, "nao", null);
		assertEquals(1, assinaturas(nao).size());
		assertEquals(0, new PdfReader(nao).getAcroFields().getFieldPositions(
				new PdfReader(nao).getAcroFields().getSignatureNames().get(0)).get(0).position.getWidth(), 0.01);
	}

	@Test
	public void repositorioDoWindows() throws Exception {
		System.setProperty("sunmscapi.arquivo", TOKEN + "/empresa.p12");
		System.setProperty("sunmscapi.senha", "senha123");
		String pasta = "C:\\Users\\operador\\Desktop\\desktop\\pdf\\aaa\\";
		File entrada = new File(pasta + "arquivoLimpoCompleto.pdf");
		Files.write(entrada.toPath(), pdf(1));
		TesteMscapi.main(new String[0]);
		File[] saidas = new File(".").listFiles((d, n) -> n.startsWith(pasta + "arquivoLimpo1"));
		assertEquals(1, saidas.length);
		byte[] assinado = Files.readAllBytes(saidas[0].toPath());
		// The signer must be the empresa.p12 certificate, whose subject carries this CNPJ, not the
		// token.
		assertTrue(assinaturas(assinado).get(0).getSigningCertificate().getSubjectX500Principal().getName()
				.contains("35138239000107"));
		// Cleanup runs only when every assertion passed.
		entrada.delete();
		saidas[0].delete();
	}
}
