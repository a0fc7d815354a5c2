/*
 * An applet that signs a PDF handed to it by the embedding page and hands back the signed result.
 * init sets the look and feel and clears the security manager unless the "caixa" parameter is
 * present. It then builds a header label and an indeterminate progress bar on the event thread,
 * and reads the applet parameters into an IOperacao. The public assinarArquivo methods are called
 * later. They load and validate the certificate only while no private key is held, sign the input
 * with AssinaturaControle, and return the output encoded by AppletSefazUtil. Both signing methods
 * need a successful init, because they read operacao and the widgets that init creates.
 */
package br.com.welravio.applet.view;

import br.com.welravio.applet.constantes.ConstantesPropriedades;
import br.com.welravio.applet.controle.AssinaturaControle;
import br.com.welravio.applet.controle.CertificadoControle;
import br.com.welravio.applet.excecao.AppletException;
import br.com.welravio.applet.excecao.ParametroInexistenteException;
import br.com.welravio.applet.negocio.Certificado;
import br.com.welravio.applet.negocio.IOperacao;
import br.com.welravio.applet.negocio.Operacao;
import br.com.welravio.applet.util.AppletSefazUtil;

import de.javasoft.plaf.synthetica.SyntheticaSilverMoonLookAndFeel;

import java.awt.BorderLayout;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class AppletCta extends JApplet {

	private static final long serialVersionUID = 1L;
	private JProgressBar bar;
	private JLabel cabecalho;
	private JPasswordField senha;
	/**
	 * Set by carregarParametros only when every checked parameter is valid. If a check fails, init
	 * throws before this is assigned.
	 */
	private IOperacao operacao;
	private JButton botao;

	@Override
	public void init() {
		super.init();
		try {

			// Set before any widget is created so that the widgets built in carregarTelaInicial
			// use this look and feel.
			UIManager.setLookAndFeel(new SyntheticaSilverMoonLookAndFeel());
			// Debug mode depends only on whether the parameter is present, not on its value.
			ConstantesPropriedades.MODO_DEBUG = this.getParameter("debug") != null;

			// The JVM-wide security manager is removed only when the page does not pass a "caixa"
			// parameter.
			if (this.getParameter("caixa") == null) {
				this.configurarPemissoesSegurancao();
			}

			// The screen is built before the parameters are read. A failure in either step lands
			// in the catch blocks below, which show a dialog and abort init with an unchecked
			// exception.
			this.carregarTelaInicial();
			this.carregarParametros();
		} catch (AppletException ex) {
			// An AppletException shows its user-facing message. Any other exception shows its
			// class name and raw message.
			JOptionPane.showMessageDialog(null, ex.getMessagemAmigavel());
			throw new RuntimeException();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null,
					ex.getClass().getName() + ": " + ex.getMessage());
			throw new RuntimeException();
		}
	}

	private void configurarPemissoesSegurancao() {
		System.setSecurityManager(null);
	}

	/**
	 * Reads the applet parameters into a new Operacao. The first failed check sets erro and
	 * parametroErro, and every later check is guarded by !erro, so only the first bad parameter is
	 * reported. Only usuario, exibicao and data are validated. The other values pass through as
	 * strings and may be null.
	 */
	private void carregarParametros() throws AppletException {

		boolean erro = false;

		String parametroErro = null;

		String motivo = null;
		String local = null;
		String matricula = null;
		String usuario = null;
		String imagem = null;
		String orientacao = null;
		String margemx = null;
		String margemy = null;
		String altura = null;
		String largura = null;
		Date date = null;
		String variacao = null;
		String exibicao = null;
		String pagina = null;
		String cargo = null;

		if (!erro) {

			usuario = this.getParameter("usuario");

			// usuario must be present and exactly 11 characters long: an 11-character value
			// passes, while a 4-character value or an absent parameter fails.
			if (!erro && (usuario == null || usuario.length() != 11)) {
				erro = true;
				parametroErro = "usuario";
			}

			matricula = this.getParameter("matricula");

			motivo = this.getParameter("motivo");

			local = this.getParameter("local");

			imagem = this.getParameter("imagem");

			orientacao = this.getParameter("orientacao");

			margemx = this.getParameter("margemx");
			margemy = this.getParameter("margemy");
			altura = this.getParameter("altura");
			largura = this.getParameter("largura");
			variacao = this.getParameter("variacao");
			cargo = this.getParameter("cargo");
			pagina = this.getParameter("pagina");
			exibicao = this.getParameter("exibicao");

			// exibicao must match one of four literal values exactly (case-sensitive). An absent
			// parameter fails.
			if (!erro && (exibicao == null || !(exibicao.equals("linear")
					|| exibicao.equals("nao") || exibicao.equals("padrao") || exibicao.equals("padraoh")))) {
				erro = true;
				parametroErro = "exibicao";
			}

			if (!erro) {

				try {

					String data = this.getParameter("data");

					String formato = null;

					// The pattern is chosen by length. A 14-character value is read as day, month,
					// four-digit year, hours, minutes and seconds. A longer one, for example 17
					// characters, also reads milliseconds.
					if (data.length() > 14) {
						formato = "ddMMyyyyHHmmssSSS";
					} else {
						formato = "ddMMyyyyHHmmss";
					}

					date = new SimpleDateFormat(formato).parse(data);

				} catch (Exception ex) {
					// A missing data parameter throws NullPointerException at length(), and an
					// unparseable one throws ParseException. Both are reported here as a "data"
					// error.
					erro = true;
					parametroErro = "data";
				}

			}

			if (!erro) {

				// The fresh Certificado holds only the parsed date and no private key, so the
				// first signing call will load and validate a certificate.
				operacao = new Operacao();
				operacao.setMargemx(margemx);
				operacao.setMargemy(margemy);
				operacao.setLargura(largura);
				operacao.setAltura(altura);
				operacao.setImagem(imagem);
				operacao.setMatricula(matricula);
				operacao.setUsuario(usuario);
				operacao.setOrientacao(orientacao);
				operacao.setMotivo(motivo);
				operacao.setLocal(local);
				operacao.setVariacao(variacao);
				operacao.setCertificado(new Certificado());
				operacao.getCertificado().setDataAssinatura(date);
				operacao.setPaginaAssinatura(pagina);
				operacao.setExibicao(exibicao);
				operacao.setCargo(cargo);

			}

		}
		if (erro) {
			// The message names the failing parameter. For data it adds a format hint.
			throw new ParametroInexistenteException("ERRO, Desenvolvedor verifique o parâmetro: "
					+ (parametroErro.equals("data") ? "data (deve ser no formato ddMMyyyyddmmss) " : parametroErro));
		}

	}

	private void carregarTelaInicial() throws Exception {
		try {
			// invokeAndWait builds the widgets on the event dispatch thread and blocks init until
			// they exist, so the widget fields are non-null once this returns. Any exception it
			// throws is rethrown to init.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {

					setLayout(new BorderLayout());

					botao = new JButton();

					bar = new JProgressBar(0, 100);
					bar.setIndeterminate(true);
					bar.setBorderPainted(true);

					senha = new JPasswordField();

					AppletCta.this.add(bar, BorderLayout.SOUTH);

					cabecalho = new JLabel("Buscando certificados...");
					AppletCta.this.add(cabecalho, BorderLayout.NORTH);

				}
			});
		} catch (Exception ex) {
			throw ex;
		}
	}

	public void start() {
		super.start();

	}

	private JApplet getApplet() {
		return this;
	}

	/**
	 * Switches to the waiting state: progress bar visible, password field and button hidden,
	 * header set to msg. It then revalidates and repaints the root pane, the content pane and any
	 * parent container so the change is shown.
	 */
	private void carregarTelaAguarde(String msg) {
		bar.setVisible(true);
		senha.setVisible(false);
		cabecalho.setText(msg);
		botao.setVisible(false);
		this.getApplet().getRootPane().revalidate();
		this.getApplet().getRootPane().repaint();
		this.getApplet().getContentPane().repaint();
		if (this.getApplet().getParent() != null)
			this.getApplet().getParent().repaint();
	}

	private void carregarTelaArquivoAssinado() {

		bar.setVisible(false);
		senha.setVisible(false);
		cabecalho.setText("Arquivo Assinado!");
		this.getRootPane().revalidate();
		this.getRootPane().repaint();
		this.getContentPane().repaint();
		if (this.getApplet().getParent() != null)
			this.getParent().repaint();
	}

	/**
	 * msg is appended directly after "ERRO!", so a null message displays as "ERRO!null".
	 */
	private void carregarTelaErro(String msg) {

		bar.setVisible(false);
		senha.setVisible(false);
		cabecalho.setText("ERRO!" + msg);
		this.getRootPane().revalidate();
		this.getRootPane().repaint();
		this.getContentPane().repaint();
		if (this.getApplet().getParent() != null)
			this.getParent().repaint();

	}

	/**
	 * arquivo is text that AppletSefazUtil.decodificarArquivo turns into the input bytes. The
	 * signed bytes are encoded again by codificarArquivo before being returned as a String.
	 */
	public String assinarArquivo(String arquivo) throws Exception {

		try {

			this.carregarTelaAguarde("Validando certificado...");

			CertificadoControle controle = new CertificadoControle();

			// The operation's user is copied onto the certificate before the certificate is loaded
			// or validated.
			operacao.getCertificado().setUsuario(operacao.getUsuario());

			// Loading and validation run only while the certificate has no private key, so later
			// calls on the same operacao reuse the key already loaded.
			if (operacao.getCertificado().getChavePrivada() == null) {
				controle.carregarDadosCertificado(operacao.getCertificado());
				controle.validarCertificado(operacao.getCertificado());
			}

			this.carregarTelaAguarde("Assinando arquivo...");

			StringBuffer entrada = new StringBuffer(arquivo);

			operacao.getCertificado().setArquivoEntrada(
					AppletSefazUtil.decodificarArquivo(entrada));

			AssinaturaControle assinatura = new AssinaturaControle();

			byte[] assinado = null;

			assinado = assinatura.assinarPdf(operacao);

			StringBuffer retorno = AppletSefazUtil.codificarArquivo(assinado);

			this.carregarTelaArquivoAssinado();

			return retorno.toString();

		} catch (AppletException ex) {

			// The header and the dialog both show the user-facing message, and the same exception
			// is rethrown to the caller.
			this.carregarTelaErro(ex.getMessagemAmigavel());
			JOptionPane.showMessageDialog(null, ex.getMessagemAmigavel());
			throw ex;

		} catch (Exception ex) {

			this.carregarTelaErro(ex.getMessage());
			// The dialog adds the class, method and line of the top stack frame to the exception's
			// class name and message.
			JOptionPane.showMessageDialog(
					null,
					ex.getClass().getName() + " : " + ex.getMessage()
							+ "\n pilha " + ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName() + " : linha " + ex.getStackTrace()[0].getLineNumber());
			throw ex;
		} catch (Throwable ex) {

			this.carregarTelaErro(ex.getMessage());
			JOptionPane.showMessageDialog(
					null,
					ex.getClass().getName() + " : " + ex.getMessage()
							+ "\n pilha " + ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName() + " : linha " + ex.getStackTrace()[0].getLineNumber());
			// Errors that are not Exceptions are reported the same way, then replaced by a bare
			// Exception to match the method's throws clause.
			throw new Exception();
		}

	}
	
	/**
	 * Same flow as assinarArquivo, but it takes raw bytes and skips decoding. The result is still
	 * returned encoded.
	 */
	public String assinarArquivo2(byte[] arquivo) throws Exception {

		try {

			this.carregarTelaAguarde("Validando certificado...");

			CertificadoControle controle = new CertificadoControle();

			operacao.getCertificado().setUsuario(operacao.getUsuario());

			if (operacao.getCertificado().getChavePrivada() == null) {
				controle.carregarDadosCertificado(operacao.getCertificado());
				controle.validarCertificado(operacao.getCertificado());
			}

			this.carregarTelaAguarde("Assinando arquivo...");

			operacao.getCertificado().setArquivoEntrada(arquivo);

			AssinaturaControle assinatura = new AssinaturaControle();

			byte[] assinado = null;

			assinado = assinatura.assinarPdf(operacao);

			StringBuffer retorno = AppletSefazUtil.codificarArquivo(assinado);

			this.carregarTelaArquivoAssinado();

			return retorno.toString();

		} catch (AppletException ex) {

			this.carregarTelaErro(ex.getMessagemAmigavel());
			JOptionPane.showMessageDialog(null, ex.getMessagemAmigavel());
			throw ex;

		} catch (Exception ex) {

			this.carregarTelaErro(ex.getMessage());
			JOptionPane.showMessageDialog(
					null,
					ex.getClass().getName() + " : " + ex.getMessage()
							+ "\n pilha " + ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName() + " : linha " + ex.getStackTrace()[0].getLineNumber());
			throw ex;
		} catch (Throwable ex) {

			this.carregarTelaErro(ex.getMessage());
			JOptionPane.showMessageDialog(
					null,
					ex.getClass().getName() + " : " + ex.getMessage()
							+ "\n pilha " + ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName() + " : linha " + ex.getStackTrace()[0].getLineNumber());
			throw new Exception();
		}

	}
	
	/**
	 * Reads a PDF from a fixed local path and passes the raw bytes to assinarArquivo2 on a newly
	 * constructed instance.
	 */
	public static void main(String[] args) throws Exception {
		
		byte[] arquivo = Files.readAllBytes(Paths.get("C:\\Users\\usuario\\Desktop\\desktop\\pdf\\arquivoLimpo.pdf"));
		
		AppletCta c = new AppletCta();
		
		c.assinarArquivo2(arquivo);
		
	}

}
