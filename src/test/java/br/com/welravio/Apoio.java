/*
 * Test support shared by the suite. A daemon thread scans the visible Swing windows every 150 ms
 * on the event thread, typing PINs from PINS into the certificate password dialog and closing
 * message dialogs while recording their text in MENSAGENS. Other helpers build PDFs, load PKCS12
 * files from the TOKEN directory, issue certificates with BouncyCastle, start an EageatServidor on
 * port 8095 over temporary folders and call local HTTP and websocket endpoints, checking
 * signatures with iText and JUnit assertions.
 */
package br.com.welravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.welravio.applet.controle.CertificadoControle;
import br.com.welravio.applet.negocio.Certificado;
import br.com.welravio.applet.negocio.ICertificado;
import br.com.welravio.applet.util.JPasswordCertificate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import stubs.EageatServidor;

/**
 * Apoio dos testes: o token do stubs/token.sh, PDFs de teste, a verificacao das assinaturas com o iText e
 * uma thread que responde aos dialogos modais como uma pessoa faria.
 */
public final class Apoio {

	/**
	 * Typed into the password dialog whenever PINS is empty.
	 */
	public static final String PIN = "123456";
	/**
	 * Directory holding the test token files; read from the environment, so every path built from
	 * it needs that variable set.
	 */
	public static final String TOKEN = System.getenv("ASSINADOR_TOKEN");

	/**
	 * Sentinel queued in PINS: the responder disposes the password dialog instead of typing into
	 * it.
	 */
	public static final String CANCELAR = "cancelar";
	/** PINs a digitar nos proximos pedidos de senha (CANCELAR = botao Cancelar); vazio: o PIN certo. */
	public static final Deque<String> PINS = new ConcurrentLinkedDeque<>();
	/** Textos das mensagens (JOptionPane) mostradas e fechadas. */
	public static final List<String> MENSAGENS = new CopyOnWriteArrayList<>();
	/**
	 * Counts each responder pass that found a password dialog showing; only the event thread
	 * increments it, and volatile lets test threads read the current count.
	 */
	public static volatile int pedidosPin;

	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static Thread respondedor;

	static {
		// Registers BouncyCastle so the BC provider requested in emitir exists before any test
		// calls it.
		Security.addProvider(new BouncyCastleProvider());
	}

	private Apoio() {
	}

	/** Inicia (uma vez) a thread que responde ao pedido de PIN e fecha as mensagens. */
	public static synchronized void responderDialogos() {
		// Together with synchronized, this keeps a single responder thread however many tests call
		// this method.
		if (respondedor != null) {
			return;
		}
		respondedor = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(150);
					// invokeAndWait runs each scan on the Swing event thread, where the windows
					// may be touched; an exception is printed and polling goes on.
					SwingUtilities.invokeAndWait(Apoio::responder);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "respondedor");
		// Daemon, so the endless loop does not keep the JVM alive after the tests.
		respondedor.setDaemon(true);
		respondedor.start();
	}

	private static void responder() {
		for (Window w : Window.getWindows()) {
			if (!w.isShowing()) {
				continue;
			}
			if (w instanceof JPasswordCertificate) {
				JPasswordCertificate tela = (JPasswordCertificate) w;
				// A dialog still showing on the next pass is counted again and receives the next
				// PIN from PINS.
				pedidosPin++;
				String pin = PINS.isEmpty() ? PIN : PINS.poll();
				if (pin.equals(CANCELAR)) {
					tela.dispose();
				} else {
					tela.getTxtSenha().setText(pin);
					botao(tela, "OK").doClick();
				}
			} else if (w instanceof JDialog) {
				JOptionPane painel = busca(w, JOptionPane.class);
				if (painel != null) {
					Object msg = painel.getMessage();
					if (msg instanceof JScrollPane) {
						// A long message shown in a scroll pane is expected to wrap a JTextArea,
						// whose text is recorded instead of the pane.
						msg = ((JTextArea) ((JScrollPane) msg).getViewport().getView()).getText();
					}
					MENSAGENS.add(String.valueOf(msg));
					// Setting the value closes the option pane's dialog: OK_OPTION for standard
					// buttons, otherwise the first custom option.
					painel.setValue(painel.getOptions() == null ? JOptionPane.OK_OPTION : painel.getOptions()[0]);
				}
			}
		}
	}

	public static AbstractButton botao(Container c, String texto) {
		for (Component f : todos(c)) {
			if (f instanceof AbstractButton && texto.equals(((AbstractButton) f).getText())) {
				return (AbstractButton) f;
			}
		}
		return null;
	}

	public static <T> T busca(Container c, Class<T> tipo) {
		for (Component f : todos(c)) {
			if (tipo.isInstance(f)) {
				return tipo.cast(f);
			}
		}
		return null;
	}

	/**
	 * Pre-order, depth-first list of every descendant of c, without c itself; recursion reaches
	 * nested panels because Swing components are Containers.
	 */
	public static List<Component> todos(Container c) {
		List<Component> lista = new ArrayList<>();
		for (Component f : c.getComponents()) {
			lista.add(f);
			if (f instanceof Container) {
				lista.addAll(todos((Container) f));
			}
		}
		return lista;
	}

	/** Espera ate a condicao valer (no maximo segundos). */
	public static <T> T esperar(java.util.function.Supplier<T> valor, Predicate<T> condicao, int segundos) throws Exception {
		long fim = System.currentTimeMillis() + segundos * 1000L;
		// The value is read once before waiting, so an already true condition returns at once; on
		// timeout the last value is returned even if the condition fails, so the caller must check
		// it.
		T v = valor.get();
		while (!condicao.test(v) && System.currentTimeMillis() < fim) {
			Thread.sleep(200);
			v = valor.get();
		}
		return v;
	}

	/** Espera (no maximo 30 s) uma janela visivel do tipo que satisfaca a condicao. */
	public static <T extends Window> T janela(Class<T> tipo, Predicate<T> condicao) throws Exception {
		// Returns null when no matching visible window appears within 30 seconds.
		return esperar(() -> {
			for (Window w : Window.getWindows()) {
				if (tipo.isInstance(w) && w.isShowing() && condicao.test(tipo.cast(w))) {
					return tipo.cast(w);
				}
			}
			return null;
		}, w -> w != null, 30);
	}

	public static byte[] pdf(int paginas) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document doc = new Document();
		PdfWriter.getInstance(doc, out);
		doc.open();
		// Page i holds a paragraph with its number, so pdf(3) gives pages reading 1, 2 and 3.
		for (int i = 1; i <= paginas; i++) {
			doc.newPage();
			doc.add(new Paragraph("Documento de teste, pagina " + i));
		}
		doc.close();
		return out.toByteArray();
	}

	/** Verifica todas as assinaturas do PDF com o iText e devolve-as na ordem. */
	public static List<PdfPKCS7> assinaturas(byte[] pdf) throws Exception {
		AcroFields campos = new PdfReader(pdf).getAcroFields();
		List<PdfPKCS7> lista = new ArrayList<>();
		for (String nome : campos.getSignatureNames()) {
			PdfPKCS7 pkcs7 = campos.verifySignature(nome);
			assertTrue("assinatura " + nome + " invalida", pkcs7.verify());
			lista.add(pkcs7);
		}
		return lista;
	}

	public static KeyStore pkcs12(String nome) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(TOKEN + "/" + nome)) {
			// Every PKCS12 file in the token directory is opened with the same fixed password.
			ks.load(in, "senha123".toCharArray());
		}
		return ks;
	}

	public static X509Certificate certificado(String p12) throws Exception {
		KeyStore ks = pkcs12(p12);
		// Takes the first alias, so the file must hold at least one entry and the wanted one must
		// come first.
		return (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
	}

	/** Carrega o certificado do token pelo proprio controle (o PIN e respondido pela thread). */
	public static ICertificado doToken(String usuario, boolean login) throws Exception {
		// Started before loading so that the PIN dialog opened while the certificate is loaded is
		// answered by this thread.
		responderDialogos();
		ICertificado c = new Certificado();
		c.setUsuario(usuario);
		c.setDataAssinatura(new Date());
		new CertificadoControle().carregarDadosCertificado(c, login);
		return c;
	}

	/**
	 * Emite com o BouncyCastle um certificado pela AC de teste (ou autoassinado, se acConfiavel for false),
	 * valido ate hoje + dias, com a politica e, se dados nao for null, o otherName 2.16.76.1.3.1.
	 */
	public static ICertificado emitir(String cn, boolean acConfiavel, int dias, String politica, String dados)
			throws Exception {
		KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
		gerador.initialize(2048);
		KeyPair par = gerador.generateKeyPair();
		X509Certificate ac = null;
		// Without the trusted AC the new key signs its own certificate and the subject is also the
		// issuer, so the result is self-signed.
		PrivateKey chaveAc = par.getPrivate();
		if (acConfiavel) {
			try (FileInputStream in = new FileInputStream(TOKEN + "/ca.pem");
					PEMParser pem = new PEMParser(new FileReader(TOKEN + "/ca-key.pem"))) {
				ac = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
				chaveAc = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) pem.readObject());
			}
		}
		X500Name sujeito = new X500Name("C=BR,O=ICP-Brasil,CN=" + cn);
		// Validity ends dias days from now and starts 10 days before the earlier of now and that
		// end: dias 30 gives now minus 10 days to now plus 30; dias -5 gives now minus 15 to now
		// minus 5, already expired but still in order.
		long dia = 86400000L, agora = System.currentTimeMillis();
		Date fim = new Date(agora + dias * dia);
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
				ac == null ? sujeito : X500Name.getInstance(ac.getSubjectX500Principal().getEncoded()),
				BigInteger.valueOf(agora), new Date(Math.min(agora, fim.getTime()) - 10 * dia), fim, sujeito,
				par.getPublic());
		b.addExtension(Extension.certificatePolicies, false,
				new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(politica))));
		if (dados != null) {
			// The otherName carries dados as an octet string of its bytes in the platform default
			// charset, tagged [0] inside a sequence with the OID.
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(
					GeneralName.otherName, new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier("2.16.76.1.3.1"),
							new DERTaggedObject(true, 0, new DEROctetString(dados.getBytes())) }))));
		}
		X509Certificate cert = new JcaX509CertificateConverter()
				.getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(chaveAc)));
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC"); // assinarPdf assina pelo provedor do key store
		ks.load(null, null);
		// With the trusted AC the chain stored with the key is the certificate followed by the AC
		// certificate; otherwise it is the certificate alone.
		ks.setKeyEntry(cn, par.getPrivate(), "x".toCharArray(),
				ac == null ? new Certificate[] { cert } : new Certificate[] { cert, ac });
		// Only the key store, alias, certificate and private key are filled; the alias equals cn
		// so it matches the key store entry.
		ICertificado c = new Certificado();
		c.setKeyStore(ks);
		c.setAlias(cn);
		c.setCertificado(cert);
		c.setChavePrivada(par.getPrivate());
		return c;
	}

	public static EageatServidor eageat;

	/** Inicia o substituto da e-AGEAT com uma pasta de entrada com n PDFs; devolve a pasta de saida. */
	public static File eageat(int n) throws Exception {
		File entrada = Files.createTempDirectory("entrada").toFile();
		File saida = Files.createTempDirectory("saida").toFile();
		for (int i = 1; i <= n; i++) {
			// File doc i gets i pages, so eageat(3) writes doc1.pdf, doc2.pdf and doc3.pdf with 1,
			// 2 and 3 pages.
			Files.write(new File(entrada, "doc" + i + ".pdf").toPath(), pdf(i));
		}
		eageat = new EageatServidor(entrada, saida, new File(TOKEN, "truststore.jks"));
		eageat.iniciar(8095);
		return saida;
	}

	/** Espera ate a pasta ter n arquivos e verifica a assinatura de cada um. */
	public static File[] assinados(File pasta, int n) throws Exception {
		// Waits up to 90 s for at least n files, then requires exactly n, and each must carry
		// exactly one valid signature.
		File[] arquivos = esperar(() -> pasta.listFiles(), a -> a.length >= n, 90);
		assertEquals(n, arquivos.length);
		for (File f : arquivos) {
			assertEquals(1, assinaturas(Files.readAllBytes(f.toPath())).size());
		}
		return arquivos;
	}

	public static String post(String url, String corpo, String tipo) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", tipo)
				.POST(HttpRequest.BodyPublishers.ofString(corpo)).build();
		// Only the body is returned; the status code is not checked.
		return HTTP.send(req, HttpResponse.BodyHandlers.ofString()).body();
	}

	public static String form(String... pares) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pares.length; i += 2) {
			// Arguments are key, value pairs; only values are URL-encoded in UTF-8, so form("a",
			// "1 2", "b", "x") gives a=1+2&b=x.
			sb.append(i > 0 ? "&" : "").append(pares[i]).append('=')
					.append(URLEncoder.encode(pares[i + 1], StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	public static HttpResponse<String> get(String url) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Envia um texto por websocket e devolve a primeira resposta (ou null se nada vier em segundos). */
	public static String websocket(String url, String texto, int segundos) throws Exception {
		CompletableFuture<String> resposta = new CompletableFuture<>();
		// The default onOpen requests one message and onText requests no more, so only the first
		// text frame is received and completes the future.
		WebSocket ws = HTTP.newWebSocketBuilder().buildAsync(URI.create(url), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				resposta.complete(data.toString());
				return null;
			}
		}).get(10, TimeUnit.SECONDS);
		ws.sendText(texto, true);
		try {
			return resposta.get(segundos, TimeUnit.SECONDS);
		} catch (java.util.concurrent.TimeoutException e) {
			return null;
		} finally {
			// abort drops the connection at once without a closing handshake, on timeout as well.
			ws.abort();
		}
	}
}
