/*
 * Starts the tray program through its main and uses it as the e-AGEAT page does. A PDF is posted
 * as Base64 to the local REST service, which returns a 17-digit code. The websocket sends back the
 * same code when signing ends, and the result is then fetched with that code. Tests cover the
 * menu, the single-instance rule, signing again, the individual-file endpoints, errors from
 * unknown codes and bad PINs, and the allowed origins for cross-site reads. Shared MENSAGENS, PINS
 * and pedidosPin tie each step to the dialogs it triggers.
 */
package br.com.welravio.trayicon.main;

import static br.com.welravio.Apoio.*;
import static org.junit.Assert.*;

import br.com.welravio.Apoio;
import br.com.welravio.trayicon.jersey.AssinadorController;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** O programa da bandeja iniciado pelo seu main, usado como a pagina da e-AGEAT o usa. */
public class TrayIconAssinadorTest {

	static final String REST = "http://localhost:" + AssinadorController.PORTA;
	/**
	 * Websocket endpoint that returns the code once its signing ends.
	 */
	static final String WS = "ws://localhost:8025/ws/assinadorSefazPi";

	@BeforeClass
	public static void iniciar() throws Exception {
		Apoio.responderDialogos();
		TrayIconAssinador.main(new String[0]);
	}

	@Test
	public void iniciaNaBandejaComMenuEUmaSoInstancia() throws Exception {
		// Exactly one tray icon must exist, with these menu items.
		TrayIcon[] icones = SystemTray.getSystemTray().getTrayIcons();
		assertEquals(1, icones.length);
		PopupMenu menu = icones[0].getPopupMenu();
		assertNotNull(MenuBandejaTest.item(menu, "Abrir e-AGEAT "));
		assertNotNull(MenuBandejaTest.item(menu, "Mostrar informações de certificado(s)"));
		assertNotNull(MenuBandejaTest.item(menu, "Sobre o Autenticador/Assinador - SEFAZ-PI"));

		// A second JVM on the same class path must exit with status 1 within 60 s while this one
		// holds the tray.
		Process segunda = new ProcessBuilder("java",
				"--add-exports", "java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), TrayIconAssinador.class.getName())
				.redirectErrorStream(true).start();
		assertTrue(segunda.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(1, segunda.exitValue());
	}

	/**
	 * Without configuracoes the form omits that field. The returned code must be 17 digits, and
	 * the websocket must echo it before the result is collected. The MIME decoder accepts Base64
	 * that contains line breaks.
	 */
	static byte[] assinarOperacao1(byte[] pdf, String configuracoes) throws Exception {
		String corpo = configuracoes == null
				? form("json", Base64.getEncoder().encodeToString(pdf), "operacao", "1")
				: form("json", Base64.getEncoder().encodeToString(pdf), "operacao", "1", "configuracoes", configuracoes);
		String codigo = post(REST + "/assinardocumento", corpo, "application/x-www-form-urlencoded");
		assertTrue(codigo, codigo.matches("\\d{17}"));
		assertEquals(codigo, websocket(WS, codigo, 60));
		String valor = new JSONObject(get(REST + "/coletardocumento/" + codigo).body()).getString("valor");
		return Base64.getMimeDecoder().decode(valor);
	}

	@Test
	public void assinaPeloServicoLocalEAssinaDeNovo() throws Exception {
		// With "pagina:ultima" on a two-page PDF, assinatura1 lands on page 2. Posting the signed
		// file again gives two signatures.
		byte[] assinado = assinarOperacao1(pdf(2), "exibicao:padrao|pagina:ultima");
		List<PdfPKCS7> assinaturas = assinaturas(assinado);
		assertEquals(1, assinaturas.size());
		assertTrue(assinaturas.get(0).getSigningCertificate().getSubjectX500Principal().getName()
				.contains("FULANO DE TAL:12345678901"));
		AcroFields campos = new PdfReader(assinado).getAcroFields();
		assertEquals(2, campos.getFieldPositions("assinatura1").get(0).page);

		byte[] duas = assinarOperacao1(assinado, null);
		assertEquals(2, assinaturas(duas).size());
	}

	@Test
	public void assinaPeloArquivoLocal() throws Exception {
		// This endpoint takes raw Base64 followed by "&configuracoes=..." sent as
		// application/json. Its collect call returns the Base64 as the plain body, not JSON.
		String corpo = Base64.getEncoder().encodeToString(pdf(1)) + "&configuracoes=exibicao:padrao";
		String codigo = post(REST + "/assinardocumentoindividual", corpo, "application/json");
		assertEquals(codigo, websocket(WS, codigo, 60));
		String valor = get(REST + "/coletardocumentoindividual/" + codigo).body();
		List<PdfPKCS7> assinaturas = assinaturas(Base64.getMimeDecoder().decode(valor));
		assertEquals(1, assinaturas.size());
		assertTrue(assinaturas.get(0).getSigningCertificate().getSubjectX500Principal().getName()
				.contains("12345678901"));
	}

	@Test
	public void errosDoServicoLocal() throws Exception {
		// codigo desconhecido: sem resposta, mensagem de erro do proprio codigo, servidor continua de pe
		MENSAGENS.clear();
		// An unknown code gets no websocket reply within 3 s, but it does produce an error
		// message.
		assertNull(websocket(WS, "99999999999999999", 3));
		esperar(() -> MENSAGENS.size(), n -> n > 0, 10);
		assertTrue(MENSAGENS.toString(), MENSAGENS.get(0).startsWith("Erro ao executar a assinatura"));

		// PIN errado e pedido de novo; com o certo, assina (sessao do token fechada antes, como ao reinseri-lo)
		java.security.AuthProvider token = (java.security.AuthProvider) java.security.Security.getProvider("SunPKCS11-teste");
		if (token != null) {
			token.logout();
		}
		// The queued wrong PIN and then the correct one make exactly two prompts.
		int antes = pedidosPin;
		PINS.add("000000");
		assertEquals(1, assinaturas(assinarOperacao1(pdf(1), "exibicao:linear")).size());
		assertEquals(antes + 2, pedidosPin);

		// PIN cancelado: a mensagem de erro do proprio codigo, sem travar
		MENSAGENS.clear();
		// A cancelled PIN leaves the code unanswered and produces a no-certificate message.
		PINS.add(CANCELAR);
		String codigo = post(REST + "/assinardocumento", form("json", Base64.getEncoder().encodeToString(pdf(1)),
				"operacao", "1"), "application/x-www-form-urlencoded");
		assertNull(websocket(WS, codigo, 10));
		esperar(() -> MENSAGENS.size(), n -> n > 0, 10);
		assertTrue(MENSAGENS.toString(), MENSAGENS.get(0).startsWith("Nenhum certificado válido foi encontrado"));

		// so as paginas da e-AGEAT leem as respostas do servico local
		assertEquals(List.of("http://localhost:8095"), permitida("http://localhost:8095"));
		assertEquals(List.of(), permitida("http://outro.example"));
	}

	/**
	 * Sends an OPTIONS request with the given Origin and returns the Access-Control-Allow-Origin
	 * values. Only the localhost:8095 origin is echoed back, and any other origin gets none.
	 */
	static List<String> permitida(String origem) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(URI.create(REST + "/assinardocumento")).header("Origin", origem)
				.method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build();
		return HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.discarding()).headers()
				.allValues("Access-Control-Allow-Origin");
	}
}
