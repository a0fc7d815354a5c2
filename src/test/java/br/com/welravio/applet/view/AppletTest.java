/*
 * Loads AppletCta and AppletCtaLogin through HostApplet with parameter maps, signs a one-page PDF
 * and checks the signature and the status label. Messages the applets show are collected in
 * MENSAGENS, which is cleared before each case that reads it. regrasDosParametros goes through
 * erroDeParametro, where a failed load yields the first message and a good load yields null.
 */
package br.com.welravio.applet.view;

import static br.com.welravio.Apoio.*;
import static org.junit.Assert.*;

import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JApplet;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.HostApplet;

/** Os applets no host que substitui o plug-in Java do navegador. */
public class AppletTest {

	@BeforeClass
	public static void iniciar() {
		responderDialogos();
	}

	/**
	 * Reads the arguments as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	static Map<String, String> parametros(String... pares) {
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < pares.length; i += 2) {
			m.put(pares[i], pares[i + 1]);
		}
		return m;
	}

	/**
	 * Passes when exactly one signature from the token certificate is present and the label reads
	 * "Arquivo Assinado!".
	 */
	static void assinadoPeloToken(JApplet applet) throws Exception {
		List<PdfPKCS7> assinaturas = assinaturas(HostApplet.assinar(applet, pdf(1)));
		assertEquals(1, assinaturas.size());
		assertTrue(assinaturas.get(0).getSigningCertificate().getSubjectX500Principal().getName()
				.contains("FULANO DE TAL:12345678901"));
		assertEquals("Arquivo Assinado!", busca(applet.getContentPane(), JLabel.class).getText());
	}

	@Test
	public void appletCtaAssinaComOCertificadoDoUsuario() throws Exception {
		assinadoPeloToken(HostApplet.carregar(AppletCta.class.getName(),
				parametros("usuario", "12345678901", "exibicao", "padrao", "data", "11122026103000")));

		MENSAGENS.clear();
		JApplet outro = HostApplet.carregar(AppletCta.class.getName(),
				parametros("usuario", "10987654321", "exibicao", "padrao", "data", "11122026103000123"));
		try {
			HostApplet.assinar(outro, pdf(1));
			fail();
		} catch (InvocationTargetException ex) {
			assertTrue(MENSAGENS.toString(), MENSAGENS.get(0).startsWith("Nenhum certificado válido foi encontrado"));
		}
	}

	@Test
	public void appletCtaLoginAssinaComQualquerCertificado() throws Exception {
		assinadoPeloToken(HostApplet.carregar(AppletCtaLogin.class.getName(),
				parametros("exibicao", "linear", "data", "11122026103000")));
	}

	/**
	 * Only a RuntimeException from carregar counts as a parameter error. Any other exception
	 * propagates.
	 */
	static String erroDeParametro(String... pares) throws Exception {
		MENSAGENS.clear();
		try {
			HostApplet.carregar(AppletCta.class.getName(), parametros(pares));
			return null;
		} catch (RuntimeException ex) {
			return MENSAGENS.get(0);
		}
	}

	@Test
	public void regrasDosParametros() throws Exception {
		String erro = "ERRO, Desenvolvedor verifique o parâmetro: ";
		// A 10-digit user, a missing or unknown exibicao and a non-numeric data are each rejected.
		// padraoh with a 17-digit data loads.
		assertEquals(erro + "usuario", erroDeParametro("usuario", "1234567890", "exibicao", "padrao", "data", "11122026103000"));
		assertEquals(erro + "exibicao", erroDeParametro("usuario", "12345678901", "data", "11122026103000"));
		assertEquals(erro + "exibicao", erroDeParametro("usuario", "12345678901", "exibicao", "outra", "data", "11122026103000"));
		assertEquals(erro + "data (deve ser no formato ddMMyyyyddmmss) ",
				erroDeParametro("usuario", "12345678901", "exibicao", "nao", "data", "ontem"));
		assertNull(erroDeParametro("usuario", "12345678901", "exibicao", "padraoh", "data", "11122026103000123"));
	}
}
