/*
 * Tests CertificadoControle against the token: loading it through the PKCS#11 driver with dialog
 * PINs, through a library file and through an OS code, then listing, validating and reading
 * certificates. Dialog answers come from the shared PINS queue, filled by each test before the
 * call that prompts. carregaOTokenPorCadaCaminho depends on its order: the wrong PINs must be used
 * before any successful login. validar wraps validarCertificado so that each case yields either
 * null or the friendly error message.
 */
package br.com.welravio.applet.controle;

import static br.com.welravio.Apoio.*;
import static org.junit.Assert.*;

import br.com.welravio.applet.excecao.AppletException;
import br.com.welravio.applet.excecao.DriverInexistenteException;
import br.com.welravio.applet.negocio.ICertificado;
import br.com.welravio.applet.util.AppletSefazUtil;

import java.io.File;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** O carregamento do token por cada caminho e as regras de validacao do certificado, no token do stubs/token.sh. */
public class CertificadoControleTest {

	/**
	 * Path of the PKCS#11 library given to carregarKeyStoreViaArquivo.
	 */
	static final String LIB = "/usr/lib/softhsm/libsofthsm2.so";
	/**
	 * Personal data packed as 8+11+11+15+5 characters. coletarInformacoesCertificado splits it
	 * into data 01/01/1980, cpf 12345678901, pis 12345678912, rg 123456789012345 and
	 * orgaoExpeditor SSPPI.
	 */
	static final String PESSOA = "01011980" + "12345678901" + "12345678912" + "123456789012345" + "SSPPI";

	@BeforeClass
	public static void iniciar() {
		responderDialogos();
	}

	@Test
	public void carregaOTokenPorCadaCaminho() throws Exception {
		CertificadoControle controle = new CertificadoControle();
		// 14 PINs errados (antes de qualquer login): para de pedir e nao devolve o token
		for (int i = 0; i < 14; i++) {
			PINS.add("000000");
		}
		assertNull(controle.carregarDriversPkcs11("Linux", "FULANO DE TAL:12345678901", new HashMap<>()));
		assertTrue(controle.isNumeroTentativasExcedido());
		assertTrue(PINS.isEmpty());

		// A PKCS#11 library file gives a keystore that still needs the PIN in load. A non-library
		// file such as ca.pem raises AppletException instead.
		KeyStore ks = controle.carregarKeyStoreViaArquivo(new File(LIB));
		assertEquals("PKCS11", ks.getType());
		ks.load(null, PIN.toCharArray());
		assertTrue(ks.aliases().nextElement().contains("12345678901"));
		try {
			controle.carregarKeyStoreViaArquivo(new File(TOKEN, "ca.pem"));
			fail();
		} catch (AppletException ex) {
			assertTrue(ex.getMessagemAmigavel(), ex.getMessagemAmigavel().startsWith("Driver não foi carregado : "));
		}

		assertEquals("PKCS11", controle.carregarKeyStore("l").getType());
		try {
			controle.carregarKeyStore("x");
			fail();
		} catch (DriverInexistenteException ex) {
		}

		HashMap<String, String> senhas = new HashMap<>();
		// On success the PIN is stored in the caller's map under the certificate name. A cancelled
		// dialog returns null.
		assertNotNull(controle.carregarDriversPkcs11("Linux", "FULANO DE TAL:12345678901", senhas));
		assertEquals(PIN, senhas.get("FULANO DE TAL:12345678901"));
		PINS.add(CANCELAR);
		assertNull(controle.carregarDriversPkcs11("Linux", "FULANO DE TAL:12345678901", new HashMap<>()));

		List<ICertificado> lista = controle.listarCertificados();
		assertEquals(1, lista.size());
		assertEquals("A3", lista.get(0).getTipoCertificado());
		assertEquals("FULANO DE TAL:12345678901", lista.get(0).getNome());
		try {
			// The message is checked exactly as the controller spells it.
			doToken(null, false);
			fail();
		} catch (AppletException ex) {
			assertTrue(ex.getMessagemAmigavel(), ex.getMessagemAmigavel().startsWith("Erro ao carregar a KeySotre"));
		}

		HashMap<String, String> dados = controle.coletarInformacoesCertificado(lista.get(0).getCertificado());
		assertEquals("FULANO DE TAL:12345678901", dados.get("nome"));
		assertEquals("12345678901", dados.get("cpf"));
		assertEquals("12345678912", dados.get("pis"));
		assertEquals("01/01/1980", dados.get("data"));
		assertEquals("123456789012345", dados.get("rg"));
		assertEquals("SSPPI", dados.get("orgaoExpeditor"));
		assertEquals("fulano@exemplo.gov.br", dados.get("email"));
	}

	@Test
	public void tipoDoCertificadoPelaPolitica() throws Exception {
		CertificadoControle controle = new CertificadoControle();
		assertEquals("A1", controle.getTipoCertificado(certificado("empresa.p12")));
		assertEquals("S1", controle.getTipoCertificado(emitir("S1", true, 30, "2.16.76.1.2.101.1", null).getCertificado()));
	}

	/**
	 * Returns null when validation passes, otherwise the exception's friendly message.
	 */
	static String validar(ICertificado c, String usuario) {
		c.setUsuario(usuario);
		try {
			new CertificadoControle().validarCertificado(c);
			return null;
		} catch (AppletException ex) {
			return ex.getMessagemAmigavel();
		}
	}

	@Test
	public void validacaoDoCertificado() throws Exception {
		ICertificado confiavel = emitir("FULANO:12345678901", true, 30, "2.16.76.1.2.3.1", PESSOA);
		// A matching CPF, "SISTEMA" and an empty user are all accepted. A different CPF is
		// rejected with a message that quotes it.
		assertNull(validar(confiavel, "12345678901"));
		assertNull(validar(confiavel, "SISTEMA"));
		assertNull(validar(confiavel, ""));
		assertTrue(validar(confiavel, "10987654321").startsWith("O CPF/CNPJ do usuario logado (\"10987654321\")"));
		assertTrue(validar(emitir("OUTRA AC:12345678901", false, 30, "2.16.76.1.2.3.1", PESSOA), "12345678901")
				.startsWith("Autoridade Certificadora não está na lista de certificados confiáveis da ICP-Brasil"));
		assertTrue(validar(emitir("VENCIDO:12345678901", true, -1, "2.16.76.1.2.3.1", PESSOA), "12345678901")
				.startsWith("O seu certificado digital esta expirado"));
		assertEquals("Não foi encontrado CPF/CNPJ no certificado.",
				validar(emitir("SEM CPF", true, 30, "2.16.76.1.2.3.1", null), "12345678901"));

		// CNPJ: so a raiz (8 primeiros digitos) e comparada
		KeyStore empresa = pkcs12("empresa.p12");
		// empresa.p12 holds CNPJ 35138239000107. 35138239999999 shares the root 35138239 and
		// passes. 99138239000107 differs in its first digit and fails.
		ICertificado cnpj = new br.com.welravio.applet.negocio.Certificado();
		cnpj.setKeyStore(empresa);
		cnpj.setCertificado(certificado("empresa.p12"));
		assertNull(validar(cnpj, "35138239999999"));
		assertNotNull(validar(cnpj, "99138239000107"));
	}

	@Test
	public void codificacaoESistemaOperacional() throws Exception {
		byte[] pdf = pdf(1);
		// Encoding and then decoding must give back the same bytes. A copy is encoded so that pdf
		// stays intact for the comparison.
		assertArrayEquals(pdf, AppletSefazUtil.decodificarArquivo(AppletSefazUtil.codificarArquivo(pdf.clone())));
		assertEquals("l", AppletSefazUtil.getSistemaOperacional());
	}
}
