/*
 * Runs a desktop tray application that first binds a fixed local port to keep only one copy
 * running, then derives a per-machine code from an MD5 hash of the MAC address and starts a local
 * WebSocket server and an AssinadorController. The tray popup menu is rebuilt in place by three
 * builders for the connecting, pending and connected states, and all three share the sysMenu,
 * about and sair fields. main calls sysTrayIconAdd, icone and sysTrayIconAddConectado in that
 * order; if an exception escapes the connected startup's own handlers, the pending menu replaces
 * it, and its item calls carregando and retries. Before serving, the connected path checks a
 * remote version file, which can launch atualizador.jar and exit, and it also refreshes
 * truststore.jks in the working directory. Every menu offers local PDF signing, which overwrites
 * the chosen file with the signed bytes.
 */
package br.com.welravio.trayicon.main;

import br.com.welravio.applet.util.AppletSefazUtil;
import br.com.welravio.plugin.assinador.main.WebSocketServer;
import br.com.welravio.trayicon.cliente.WebSocketClient;
import br.com.welravio.trayicon.form.VersaoAssinador;
import br.com.welravio.trayicon.jersey.AssinadorController;
import br.com.welravio.trayicon.util.Assinatura;
import br.com.welravio.trayicon.util.ColetaDadosCertificado;
import br.com.welravio.trayicon.util.ConstantesAssinadorCliente;
import br.com.welravio.trayicon.view.ISobreView;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.javasoft.plaf.synthetica.SyntheticaSilverMoonLookAndFeel;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;
import org.glassfish.tyrus.server.Server;

/**
 * A JDialog kept only as a hidden owner: main creates it invisible and stores it in the static
 * dialog field, while all interaction goes through trayIcon and its sysMenu.
 */
public class TrayIconAssinador extends JDialog {

    /**
     * Three alternative values for INSTANCIA_BANCO; only the one assigned there is referenced in
     * this file.
     */
    private static final int BANCO_TEST  = 156;
    private static final int BANCO_HOMOLOGACAO  = 132;
    private static final int BANCO_PRODUCAO  = 130;

    /**
     * @ATENÇÃO    NÃO ALTERAR O VALOR DA CONSTANTE RUN_PORT!
     */
    private static final int RUN_PORT = 8666;

    /**
     * validarVersao compares this with the remote version after removing dots and dashes, so 8.5.0
     * is read as 850; the about dialog also shows it.
     */
    public static final String VERSAO = "8.5.0";

    public static final int INSTANCIA_BANCO = BANCO_PRODUCAO;

    /**
     * Only main sets this, when the first argument is "debug"; it turns on echoing of the
     * arguments and printing of infoCertificado.
     */
    private static boolean debug=false;
    /**
     * At every start main deletes the files directly inside this directory, or creates the
     * directory if it is absent.
     */
    public static final String DIRETORIO = "C:\\temp\\eageat\\";

    private WebSocketClient client;
    private static TrayIconAssinador dialog;
    /**
     * Held in a static field for the whole run so the socket stays bound and a second launch fails
     * to bind RUN_PORT.
     */
    private static ServerSocket instancia;
    /**
     * Loaded from logo.png in this class's package on the classpath.
     */
    private URL icon = TrayIconAssinador.class.getResource("logo.png");
    private Image img = Toolkit.getDefaultToolkit().createImage(icon);
    private SystemTray sysTray = SystemTray.getSystemTray();
    private MenuItem vinculo = new MenuItem("Criar Vinculo com sistema da SEFAZ-PI");
    private MenuItem about = new MenuItem("Sobre o Autenticador/Assinador - SEFAZ-PI");
    private MenuItem sair = new MenuItem("Sair");
    /**
     * main fills this from getVMID before any menu is built; it is added to the browser URLs as
     * codigoCliente and shown in the connected menu.
     */
    private String codigoUnico = "";
    PopupMenu sysMenu = new PopupMenu();
    /**
     * The icon is bound to sysMenu, so clearing and refilling sysMenu changes the tray's menu
     * without removing and re-adding the icon.
     */
    TrayIcon trayIcon = new TrayIcon(img,"Autenticador/Assinador de documentos - SEFAZ-PI",sysMenu);
    /**
     * Only sysTrayIconAddPendente assigns this field; the other builders use a local variable of
     * the same name, so carregando needs the pending menu to have been built first.
     */
    private MenuItem codigo;
    /**
     * "1" makes the connected startup open the browser; main sets it to "" or "1" before
     * sysTrayIconAddConectado calls equals on it.
     */
    private String abrirBrowser;
    private AssinadorController servlet ;
    /**
     * Each builder re-adds the same about item, and this flag makes sure its listener is
     * registered only once.
     */
    private boolean addAbout = false;
    /**
     * Shared static buffer; this class only prints it, from the connected menu, when debug is on.
     */
    public static StringBuffer infoCertificado = new StringBuffer();

    /**
	 * Construtor padrão
	 *
	 * @param parent O JFRame ao qual essa classe está atribuído
	 * @param modal TRUE para deixar o JDialog bloqueado para outras interações com a janela principal.
	 */
    public TrayIconAssinador(Frame parent, boolean modal) {
        super(parent, modal);
    }

    public String getAbrirBrowser() {
        return abrirBrowser;
    }

    public void setAbrirBrowser(String abrirBrowser) {
        this.abrirBrowser = abrirBrowser;
    }

    public String getCodigoUnico() {
        return codigoUnico;
    }

    public void setCodigoUnico(String codigoUnico) {
        this.codigoUnico = codigoUnico;
    }

    public TrayIcon getTrayIcon() {
        return trayIcon;
    }

    /**
     * Adds trayIcon to the system tray. On an unsupported tray it does nothing, and an
     * AWTException only prints a message, so the program keeps running without a visible icon.
     */
    public void icone() {
        // verifica se o sistema dá suporte ao systemtray
        if (SystemTray.isSupported()){
            try {
                // inclui o ícone na systemtray
                sysTray.add(trayIcon);
            } catch (AWTException e) {
                System.out.println("Systray não é suportado neste Sistema Operacional!");
            }
        }
    }

    /**
	 * Método responsável por gerar um código do usuário de forma UNICA, a partir do endereço MAC
	 * do computador (ou de um UUID aleatório, se o MAC não puder ser obtido), resumido em MD5.
	 *
	 * @return Código unico para o computador atual.
	 */
    private String getVMID() throws Exception {
        // Stays empty if any step below fails, which sends the code through the random UUID
        // fallback.
        String uid = "";
        try {
            InetAddress ip = InetAddress.getLocalHost();
            // getByInetAddress returns null when no interface owns the local address; the next
            // call then throws, and the empty catch keeps uid empty.
            NetworkInterface network = NetworkInterface.getByInetAddress(ip);
            byte[] mac = network.getHardwareAddress();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                // Each byte becomes two uppercase hex digits joined by dashes; for example, bytes
                // 0x0A, 0x1B, 0xF0 give 0A-1B-F0, with negative bytes printed as their unsigned
                // value.
                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
            }
            mac = null;
            uid = sb.toString();
            sb = null;
        } catch (Exception e) {

        }
        if(uid.equals("")){
            // A random UUID changes on every run, so without a readable MAC the code is not stable
            // across restarts.
            UUID uniqueKey = UUID.randomUUID();
            uid = uniqueKey.toString();
        }
        // Can throw if MD5 is unavailable; main treats any exception from this method as having no
        // network.
        MessageDigest m = MessageDigest.getInstance("MD5");
        // Hashes uid.length() bytes of the platform-encoded string; MAC text and UUID text are
        // ASCII, so this covers the whole string.
        m.update(uid.getBytes(), 0, uid.length());
        // Signum 1 keeps the digest positive, and toString(16) drops leading zeros, so the result
        // can be shorter than 32 hex digits.
        String retorno = new BigInteger(1,m.digest()).toString(16);
        m = null;
        return retorno;
    }

    /**
	 * Método SETTER que seta no MenuItem o label a ser exibido informando em conexão com o servidor.
	 */
    public void carregando(){
        // Uses the field codigo, which is non-null only after sysTrayIconAddPendente has run; the
        // pending item's listener calls this just before it retries the connection.
        codigo.setLabel("Conectando ao servidor... Aguarde");
    }

    /**
	 * Método que realiza abertura de página da internet.
	 *
	 * @param url Endereço da página.
	 */
    private void openWebpage(String url) {
        // When browsing is not supported the call does nothing; a malformed URL or a browse
        // failure only prints a stack trace.
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                URI uri = new URL(url).toURI();
                desktop.browse(uri);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
	 * Método resposável por ler o conteúdo textual de uma url.
	 *
	 * @param url Endereço da url.
     *
     * @return Conteúdo retornado pela url, em formato String.
	 */
    private String getText(String url) throws Exception {
        // Reads with the platform default charset and appends lines with no separator, so line
        // breaks are dropped from the result.
        URL website = new URL(url);
        URLConnection connection = website.openConnection();
        BufferedReader in = new BufferedReader(
                new InputStreamReader(
                        connection.getInputStream()));
        StringBuilder response = new StringBuilder();
        String inputLine;
        while ((inputLine = in.readLine()) != null)
            response.append(inputLine);
        in.close();
        return response.toString();
    }
    /**
     * Downloads the truststore into the working directory under a timestamp name and compares it
     * byte for byte with truststore.jks there. It replaces truststore.jks when they differ and
     * reports the outcome through a tray balloon.
     */
    private void atualizarCadeiaCertificados(){
        try {
            String urlTrustStore = "http://10.2.3.94:7001/downloads/assinatura/truststore.jks";
            urlTrustStore = "https://webas.sefaz.pi.gov.br/downloads/assinatura/truststore.jks";
            URL website = new URL(urlTrustStore);
            ReadableByteChannel rbc = Channels.newChannel(website.openStream());
            // The file name is built from day, month, year and 12-hour time down to seconds, so
            // two downloads within the same second would share one name.
            String newFile = new SimpleDateFormat("ddMMyyyyhhmmss").format(new Date());
            FileOutputStream fos = new FileOutputStream(newFile);
            // Long.MAX_VALUE as the count makes the transfer copy until the remote stream ends.
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
            fos.close();
            boolean confirma = true;
            // new File("") resolves to the working directory, so both truststore.jks and the
            // download are relative to where the program was started.
            String caminho = new File("").getAbsolutePath();
            caminho = caminho.replace("\\","/");
            File file1 = new File(caminho+"/"+"truststore.jks");
            File file2 = new File(caminho+"/"+newFile);
            // A download under 9 bytes is treated as a failure and leaves truststore.jks
            // untouched.
            if(file2.length()<9){
                return;
            }
            // When truststore.jks does not exist yet, contentEquals returns false and the copy
            // below creates it.
            confirma = FileUtils.contentEquals(file1, file2);
            System.out.println(caminho);
            if(confirma==false){
                FileUtils.copyFile(file2, file1);
                FileUtils.forceDelete(file2);
                this.getTrayIcon().displayMessage("Atualização da Cadeia de certificados ICP-Brasil",
                        "O Assinador/Autenticador de documentos da SEFAZ-PI atualizou sua cadeia de certificados confiaveis.", TrayIcon.MessageType.INFO);
            }else{
                this.getTrayIcon().displayMessage("Cadeia de certificados ICP-Brasil",
                        "Você está com a cadeia de certificados ICP-Brasil mais atual.", TrayIcon.MessageType.INFO);
                FileUtils.forceDelete(file2);
            }
            file1 = null;
            file2 = null;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
	 * Método resposável por validar se a versão do aplicativo instalado (cliente) está desatualizada e, nesse caso,
	 * avisar o usuário e executar o atualizador.jar para atualizá-lo para a versão mais recente.
	 * 
	 */
    private void validarVersao() {
        // Everything runs inside one try whose empty catch ignores any failure, such as an
        // unreachable server, bad JSON or a version that is not numeric after stripping, so
        // startup continues with the installed version.
        try {
            String url = "http://10.2.3.94:7001/downloads/assinatura/versao_x64.json";
            String arq = System.getProperty("os.arch");
            if(arq.equals("x86"))
                url = "http://10.2.3.94:7001/downloads/assinatura/versao_x86.json";

            url = "http://webas.sefaz.pi.gov.br/downloads/assinatura/versao_x64.json";
            // os.arch equal to "x86" selects the 32-bit version file; every other architecture
            // gets the x64 file.
            arq = System.getProperty("os.arch");
            if(arq.equals("x86"))
                url = "http://webas.sefaz.pi.gov.br/downloads/assinatura/versao_x86.json";
            String json = getText(url);
            ObjectMapper mapper = new ObjectMapper();
            VersaoAssinador retorno = mapper.readValue(json, VersaoAssinador.class);
            // Both versions are compared as plain numbers after removing dots and dashes: with
            // VERSAO 8.5.0 (850), a remote 8.6.0 (860) starts the update, and an equal 8.5.0 (850)
            // does not.
            Long LongRetorno = Long.valueOf(retorno.getVersao().replace(".", "").replace("-", ""));
            Long LongVersao = Long.valueOf(VERSAO.replace(".", "").replace("-", ""));
            if(LongRetorno>LongVersao){
                JOptionPane.showMessageDialog(null,"Você está com uma versão desatualizada do Autenticador/Assinador de documentos da SEFAZ-PI.\n"
                        + "A nova versão será instalada automaticamente após você clicar no botão " +
                        retorno.getVersao() + " - " + VERSAO + " \"OK\".");
                // The updater is expected at atualizador.jar in the working directory. On Windows
                // it is started through cmd /c with the path quoted; elsewhere it runs as a plain
                // java -jar command.
                String caminho = new File("").getAbsolutePath();
                caminho = caminho.replace("\\","/");
                caminho += "/atualizador.jar";
                String nomeSO = System.getProperty( "os.name" );
                if(nomeSO.contains(new StringBuffer("Windows"))){
                    caminho = "cmd /c java -jar \""+caminho+"\"";
                }else{
                    caminho = "java -jar "+caminho;
                }
                Runtime.getRuntime().exec(caminho);
                // Waits two seconds after launching the updater, then ends the whole process,
                // including the tray.
                Thread.sleep(2000L);
                System.exit(0);
            }
        }catch (Exception e){
        }
    }

    /**
	 * Adiciona as opções quando usuário está conectado, item da SystemTray.
	 */
    public void sysTrayIconAddConectado() {
        if (SystemTray.isSupported()) {
            try {
                // Declared outside the inner try so that both catch handlers can reach it.
                Server server = null;
                try {
                    // Order matters: the version check may exit before anything is bound, and the
                    // truststore is refreshed before the WebSocket server and controller start.
                    validarVersao();
                    atualizarCadeiaCertificados();
                    // Tyrus WebSocket server on localhost port 8025 at path /ws, with
                    // WebSocketServer as the endpoint class.
                    server = new Server("localhost", 8025, "/ws", WebSocketServer.class);
                    server.start();
                    servlet = new AssinadorController();
                    servlet.iniciar();
                    // Opens the main page only when the program was launched with argument 1,
                    // passing codigoUnico as the codigoCliente parameter.
                    if(getAbrirBrowser().equals("1"))
                        this.openWebpage(ConstantesAssinadorCliente.URL_EAGEAT+"?codigoCliente="+this.getCodigoUnico());
                    this.getTrayIcon().displayMessage("Conectado!",
                            "Você está conectado à SEFAZ-PI", TrayIcon.MessageType.INFO);
                }catch(BindException ex){
                    ex.printStackTrace();
                    server.stop();
                    // A BindException from any startup step is reported as the signer already
                    // running, and the process exits.
                    JOptionPane.showMessageDialog(null, "Assinador já está em execução!");
                    System.exit(0);
                }catch(Exception ex){
                    ex.printStackTrace();
                    server.stop();
                    // Shows the exception class, its message and the class, method and line of the
                    // first stack frame, then exits.
                    JOptionPane.showMessageDialog(null,
                            "Erro: " + ex.getClass().getName() + " : " + ex.getMessage() + "\n" +
                                    " pilha " + ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName() + " : linha " + ex.getStackTrace()[0].getLineNumber());
                    System.exit(0);
                }
            }catch (Exception ex){
                ex.printStackTrace();
                // Reached only when an exception escapes the inner handlers; the user is told to
                // try later, and the pending menu, whose item reruns this method, replaces the
                // current one.
                JOptionPane.showMessageDialog(null, "Erro: Não foi possivel conectar ao servidor, por favor tente novamente mais tarde.");
                this.sysTrayIconAddPendente();
                return;
            }
            // The rebuild starts from an empty menu and adds items in display order: two browser
            // links, the code, other options, about and exit.
            sysMenu.removeAll();
            MenuItem sistemaEageat = new MenuItem("Abrir e-AGEAT ");
            sistemaEageat.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    openWebpage(ConstantesAssinadorCliente.URL_EAGEAT+"?codigoCliente="+codigoUnico);
                }
            });
            sysMenu.add(sistemaEageat);
            MenuItem sistemaCredenciamento = new MenuItem("Abrir credenciamento e-AGEAT ");
            sistemaCredenciamento.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    openWebpage(ConstantesAssinadorCliente.URL_CREDENCIAMENTO_EAGEAT+"?codigoCliente="+codigoUnico);
                }
            });
            sysMenu.add(sistemaCredenciamento);
            sysMenu.addSeparator();

            // A local variable, not the codigo field, so carregando keeps pointing at the pending
            // menu's item.
            MenuItem codigo = new MenuItem("Código de Autenticação: "+codigoUnico);
            sysMenu.add(codigo);
            sysMenu.addSeparator();

            Menu outros = new Menu("Outras opções");
            MenuItem mostrarInfo = new MenuItem( "Mostrar informações de certificado(s)" );
            MenuItem assinar = new MenuItem( "Assinar documento PDF neste computador" );

            // Shows certificate details through ColetaDadosCertificado and, in debug mode, prints
            // infoCertificado.
            mostrarInfo.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        ColetaDadosCertificado c = new ColetaDadosCertificado();
                        c.mostrarInformacoes();
                        if(isDebugar())
                            System.out.println(infoCertificado);
                    }catch (Exception ex){
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(null,
                                "Erro: " + ex.getClass().getName() + " : " + ex.getMessage() + "\n"
                                        + " pilha " + ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName() + " : linha " + ex.getStackTrace()[0].getLineNumber());
                    }
                }
            });
            assinar.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        JFileChooser abrir = new JFileChooser();
                        // Directories pass the filter so the user can browse into them; only names
                        // ending in .pdf, in any letter case, are listed as files.
                        abrir.setFileFilter(new FileFilter() {
                            @Override
                            public boolean accept(File f) {
                                if (f.isDirectory() || f.getName().toLowerCase().endsWith(".pdf")) {
                                    return true;
                                }
                                return false;
                            }
                            @Override
                            public String getDescription() {
                                return "Arquivos (*.pdf)";
                            }
                        });
                        // Directories can also be chosen; readAllBytes then throws, and the error
                        // dialog below reports it.
                        abrir.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                        int retorno = abrir.showOpenDialog(null);
                        if( retorno == JFileChooser.APPROVE_OPTION ){
                            String caminho = abrir.getSelectedFile().getAbsolutePath();
                            byte[] encoded = Files.readAllBytes(Paths.get(caminho));
                            // AppletSefazUtil encodes the file bytes to text and
                            // Assinatura.assinarArquivoLocal signs them; a null result means
                            // nothing is written and no message is shown.
                            String assinado = new Assinatura().assinarArquivoLocal(AppletSefazUtil.codificarArquivo(encoded).toString());
                            if(assinado!=null){
                                byte[] arquivo = AppletSefazUtil.decodificarArquivo(new StringBuffer(assinado));
                                // Overwrites the original PDF at the same path with the signed
                                // bytes, then opens it in the desktop's default viewer.
                                salvarArquivo(caminho,arquivo);
                                JOptionPane.showMessageDialog(null, "Arquivo assinado digitalmente com sucesso.");
                                Desktop.getDesktop().open(new File(caminho));
                            }
                        }
                    }catch (Exception ex){
                        JOptionPane.showMessageDialog(null,
                                "Erro: " + ex.getClass().getName() + " : " + ex.getMessage() + "\n"
                                        + " pilha " + ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName() + " : linha " + ex.getStackTrace()[0].getLineNumber());
                    }
                }
            });

            outros.add( mostrarInfo );
            outros.add( assinar );

            sysMenu.add(outros);

            sysMenu.addSeparator();
            sysMenu.add(about);
            sysMenu.add(sair);

            // A new listener is attached on every rebuild; because each one exits the process, the
            // extra registrations change nothing.
            sair.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    System.exit(0);
                }
            });
            // Whichever builder runs first registers the about listener; later rebuilds only
            // re-add the item.
            if(!addAbout) {
                addAbout = true;
                about.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ISobreView tela = new ISobreView(VERSAO);
                        tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                        tela.setModal(true);
                        tela.setLocationRelativeTo(null);
                        tela.setVisible(true);
                    }
                });
            }
        }
    }

    /**
	 * Adiciona as opções enquanto o usuário está conectando ao servidor, item da SystemTray.
	 */
    public void sysTrayIconAdd() {
        // Connecting menu: a status line with no action, plus the same other-options, about and
        // exit entries as the other states.
        if (SystemTray.isSupported()) {
            sysMenu.removeAll();
            // A local item with no listener, so it only displays the status; the codigo field is
            // left unchanged.
            MenuItem codigo = new MenuItem("Conectando ao servidor... Aguarde");
            sysMenu.add(codigo);
            sysMenu.addSeparator();

            Menu outros = new Menu("Outras opções");
            MenuItem mostrarInfo = new MenuItem( "Mostrar informações de certificado(s)" );
            MenuItem assinar = new MenuItem( "Assinar documento PDF neste computador" );

            mostrarInfo.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        ColetaDadosCertificado c = new ColetaDadosCertificado();
                        c.mostrarInformacoes();
                    }catch (Exception ex){
                        // Unlike the other two menus, this handler shows the error dialog without
                        // printing the stack trace.
                        JOptionPane.showMessageDialog(null,
                                "Erro: " + ex.getClass().getName() + " : " + ex.getMessage() + "\n"
                                        + " pilha " + ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName() + " : linha " + ex.getStackTrace()[0].getLineNumber());
                    }
                }
            });
            assinar.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        JFileChooser abrir = new JFileChooser();
                        abrir.setFileFilter(new FileFilter() {
                            @Override
                            public boolean accept(File f) {
                                if (f.isDirectory() || f.getName().toLowerCase().endsWith(".pdf")) {
                                    return true;
                                }
                                return false;
                            }
                            @Override
                            public String getDescription() {
                                return "Arquivos (*.pdf)";
                            }
                        });
                        abrir.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                        int retorno = abrir.showOpenDialog(null);
                        if( retorno == JFileChooser.APPROVE_OPTION ){
                            String caminho = abrir.getSelectedFile().getAbsolutePath();
                            byte[] encoded = Files.readAllBytes(Paths.get(caminho));
                            String assinado = new Assinatura().assinarArquivoLocal(AppletSefazUtil.codificarArquivo(encoded).toString());
                            if(assinado!=null){
                                byte[] arquivo = AppletSefazUtil.decodificarArquivo(new StringBuffer(assinado));
                                salvarArquivo(caminho,arquivo);
                                JOptionPane.showMessageDialog(null, "Arquivo assinado digitalmente com sucesso.");
                                Desktop.getDesktop().open(new File(caminho));
                            }
                        }
                    }catch (Exception ex){
                        JOptionPane.showMessageDialog(null,
                                "Erro: " + ex.getClass().getName() + " : " + ex.getMessage() + "\n"
                                        + " pilha " + ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName() + " : linha " + ex.getStackTrace()[0].getLineNumber());
                    }
                }
            });

            outros.add( mostrarInfo );
            outros.add( assinar );

            sysMenu.add(outros);

            sysMenu.addSeparator();
            sysMenu.add(about);
            sysMenu.add(sair);

            sair.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    System.exit(0);
                }
            });
            // main calls this builder first, so this is the block that normally registers the
            // about listener.
            if(!addAbout) {
                addAbout = true;
                about.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ISobreView tela = new ISobreView(VERSAO);
                        tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                        tela.setModal(true);
                        tela.setLocationRelativeTo(null);
                        tela.setVisible(true);
                    }
                });
            }
        }
    }

    /**
	 * Adiciona as opções quando usuário está pendente, item da SystemTray.
	 */
    public void sysTrayIconAddPendente() {
        // Pending menu, shown after a failed connection: its first item lets the user retry.
        if (SystemTray.isSupported()) {
            sysMenu.removeAll();
            // Assigns the field codigo, which carregando later relabels.
            codigo = new MenuItem("Conectar a SEFAZ-PI");
            sysMenu.add(codigo);
            sysMenu.addSeparator();

            Menu outros = new Menu("Outras opções");
            MenuItem mostrarInfo = new MenuItem( "Mostrar informações de certificado(s)" );
            MenuItem assinar = new MenuItem( "Assinar documento PDF neste computador" );

            mostrarInfo.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        ColetaDadosCertificado c = new ColetaDadosCertificado();
                        c.mostrarInformacoes();
                    }catch (Exception ex){
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(null,
                                "Erro: " + ex.getClass().getName() + " : " + ex.getMessage() + "\n"
                                        + " pilha " + ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName() + " : linha " + ex.getStackTrace()[0].getLineNumber());
                    }
                }
            });
            assinar.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {

                        JFileChooser abrir = new JFileChooser();
                        abrir.setFileFilter(new FileFilter() {
                            @Override
                            public boolean accept(File f) {
                                if (f.isDirectory() || f.getName().toLowerCase().endsWith(".pdf")) {
                                    return true;
                                }
                                return false;
                            }
                            @Override
                            public String getDescription() {
                                return "Arquivos (*.pdf)";
                            }
                        });
                        abrir.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                        int retorno = abrir.showOpenDialog(null);
                        if( retorno == JFileChooser.APPROVE_OPTION ){
                            String caminho = abrir.getSelectedFile().getAbsolutePath();
                            byte[] encoded = Files.readAllBytes(Paths.get(caminho));
                            String assinado = new Assinatura().assinarArquivoLocal(AppletSefazUtil.codificarArquivo(encoded).toString());
                            if(assinado!=null){
                                byte[] arquivo = AppletSefazUtil.decodificarArquivo(new StringBuffer(assinado));
                                salvarArquivo(caminho,arquivo);
                                JOptionPane.showMessageDialog(null, "Arquivo assinado digitalmente com sucesso.");
                                Desktop.getDesktop().open(new File(caminho));
                            }
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(null,
                                "Erro: " + ex.getClass().getName() + " : " + ex.getMessage() + "\n"
                                        + " pilha " + ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName() + " : linha " + ex.getStackTrace()[0].getLineNumber());
                    }
                }
            });

            outros.add( mostrarInfo );
            outros.add( assinar );

            sysMenu.add(outros);

            sysMenu.addSeparator();
            sysMenu.add(about);
            sysMenu.add(sair);

            // Clicking relabels the item and then runs the whole connected startup synchronously
            // inside the menu's action handler, so it can exit or rebuild the menu before
            // returning.
            codigo.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    carregando();
                    sysTrayIconAddConectado();
                }
            });
        }
    }

    /**
	 * Método principal (main).
	 */
    public static void main(String[] args) {
        String valorAbrirBrowser = "";
        File dir = new File(DIRETORIO);
        // Deletes only the direct entries of DIRETORIO; File.delete returns false without an
        // exception for non-empty subdirectories, so those remain.
        if(dir.exists() ){
            for (File file: dir.listFiles()) file.delete();
        }else{
            dir.mkdirs();
        }
        // Only the first argument is read: "1" opens the browser after connecting, "debug" turns
        // on debug output, and anything else is ignored.
        if(args.length >0){
            if(args[0].equals("1"))
                valorAbrirBrowser = "1";
            if(args[0].equals("debug"))
                debug = true;
        }
        String abrirBrowser = valorAbrirBrowser;
        if(debug){
            for (String argumento : args){
                System.out.println("args: "+argumento);
            }
        }
        try {
            ConstantesAssinadorCliente.carregarParametros();
             // Applied before any Swing dialog or file chooser is created, so they all use this
             // look and feel.
             UIManager.setLookAndFeel(new SyntheticaSilverMoonLookAndFeel());
            // porta mantida aberta para impedir uma segunda instância
            try {
                // Binding RUN_PORT acts as a single-instance lock: a second copy fails here and
                // exits with status 1, while the first keeps the socket open in the static field.
                instancia = new ServerSocket(RUN_PORT);
            } catch (BindException ex) {
                ex.printStackTrace();
                System.exit(1);
            } catch (IOException ex) {
                ex.printStackTrace();
                System.exit(1);
            }
            //iniciar tray icon
            dialog = new TrayIconAssinador(new JFrame(), true);
            // The dialog stays hidden, but closing it would end the process.
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    System.exit(0);
                }
            });
            dialog.setVisible(false);
            try {
                // Any failure of getVMID, including a missing MD5 algorithm, is reported as no
                // network and ends with status 1.
                dialog.codigoUnico = dialog.getVMID();
            }catch (Exception ex){
                JOptionPane.showMessageDialog(null, "Erro: Não foi encontrado uma rede de internet! Por favor conectar em uma rede para utilizar o sistema.");
                System.exit(1);
            }
            // The browser flag must be set before sysTrayIconAddConectado reads it, and
            // sysTrayIconAdd builds the connecting menu before icone shows the icon, so the tray
            // offers that menu while the connected startup runs.
            dialog.setAbrirBrowser(abrirBrowser);
            dialog.sysTrayIconAdd();
            dialog.icone();
            dialog.sysTrayIconAddConectado();
            System.out.println("****************************");
        } catch (Exception ex) {
            ex.printStackTrace();
            // Errors from loading parameters or setting the look and feel end here; the dialog is
            // shown, but System.exit is not called.
            JOptionPane.showMessageDialog(null,
                    "Erro: " + ex.getClass().getName() + " : " + ex.getMessage() + "\n"
                            + " pilha " + ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName() + " : linha " + ex.getStackTrace()[0].getLineNumber());
        }
    }

    /**
	 * Método que grava/salva um arquivo.
	 *
	 * @param caminho Caminho local onde salvar o arquivo.
	 * @param arquivo Conteúdo do arquivo.
	 */
    private void salvarArquivo(String caminho, byte[] arquivo) throws Exception{
        // FileOutputStream truncates an existing file, so the previous content at this path is
        // replaced entirely; any exception goes up to the caller's error dialog.
        File targetFile = new File(caminho);
        OutputStream outStream = new FileOutputStream(targetFile);
        outStream.write(arquivo);
        outStream.close();
        arquivo = null;
    }

    /**
	 * Método GETTER para saber se está debugando a aplicação.
     *
     * @return TRUE ou FALSE.
	 */
    public static boolean isDebugar(){
        // Reads the static flag, which only main sets.
        return debug;
    }
}
