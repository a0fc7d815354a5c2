/*
 * STAND-IN for the browser's Java plug-in that hosted the applets AppletCta and AppletCtaLogin (no longer exists,
 * no registry serves one). It does the host's part only: creates the applet, answers getParameter from
 * name=value arguments, puts it in a window, calls init() and start(), then does what the page's script did:
 * reads a PDF, calls assinarArquivo with its base64 and writes the decoded answer to a file.
 * Usage: java -cp ... stubs.HostApplet br.com.welravio.applet.view.AppletCta entrada.pdf saida.pdf usuario=... exibicao=... data=...
 */
package stubs;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JApplet;
import javax.swing.JFrame;

public class HostApplet {

	/** Cria o applet com os parametros, mostra-o numa janela e chama init() e start(). */
	public static JApplet carregar(String classe, final Map<String, String> parametros) throws Exception {
		JApplet applet = (JApplet) Class.forName(classe).getDeclaredConstructor().newInstance();
		applet.setStub(new AppletStub() {
			// This always reports active, whereas under the plug-in an applet is active only
			// between start() and stop().
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return getCodeBase();
			}

			public URL getCodeBase() {
				try {
					return Paths.get("").toUri().toURL();
				} catch (Exception e) {
					return null;
				}
			}

			public String getParameter(String nome) {
				return parametros.get(nome);
			}

			// The plug-in gives every applet a real AppletContext, but here the applet gets null.
			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int largura, int altura) {
			}
		});
		JFrame janela = new JFrame(classe);
		janela.add(applet);
		janela.setSize(400, 120);
		janela.setVisible(true);
		applet.init();
		applet.start();
		return applet;
	}

	/** O que o script da pagina fazia: assinarArquivo(base64 do PDF) e o PDF assinado de volta. */
	public static byte[] assinar(JApplet applet, byte[] pdf) throws Exception {
		String assinado = (String) applet.getClass().getMethod("assinarArquivo", String.class)
				.invoke(applet, Base64.getEncoder().encodeToString(pdf));
		return Base64.getMimeDecoder().decode(assinado);
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> parametros = new HashMap<String, String>();
		for (int i = 3; i < args.length; i++) {
			parametros.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		JApplet applet = carregar(args[0], parametros);
		Files.write(Paths.get(args[2]), assinar(applet, Files.readAllBytes(Paths.get(args[1]))));
		System.out.println("Assinado: " + args[2]);
		System.exit(0);
	}
}
