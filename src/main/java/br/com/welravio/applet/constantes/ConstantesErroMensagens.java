/*
 * Error messages shown to the user, in Portuguese, are kept here as public string constants. The
 * prefix of each name groups them: SYS for the system, VIEW for form input, PROG for loading
 * program resources, CERT for the certificate and its driver, BUS for business validation and ASS
 * for signing. A few messages are HTML markup rather than plain text.
 */
package br.com.welravio.applet.constantes;

/**
 * Every field is a compile-time constant, so Java copies the literal into each class that uses it,
 * and those classes must be recompiled when a text changes.
 */
public class ConstantesErroMensagens {
	
	/**
	 * System-level failures, such as an unsupported operating system or an otherwise unclassified
	 * error.
	 */
	public static final String ERR_SYS_SISTEMA_OPERACIONAL = "Sistema operacional não suportado";
	public static final String ERR_SYS_GENERICO =  "Erro Genérico";

	
	/**
	 * Form-validation texts for a missing certificate type, a missing password, a bad certificate
	 * path or no file chosen for signing.
	 */
	public static final String ERR_VIEW_TIPO_CERTIFICADO = "Tipo de certificado não foi informado";
	public static final String ERR_VIEW_SENHA_CERTIFICADO = "Senha do certificado não foi informada";
	public static final String ERR_VIEW_CAMINHO_CERTIFICADO = "Caminho do arquivo do certificado inválido ou não encontrado";
	public static final String ERR_VIEW_CAMINHO_ARQUIVO = "Selecione um arquivo válido para assinatura";
	
	/**
	 * Failures while reading the driver library file or the trusted chain file, or while running
	 * the chain and CPF checks themselves.
	 */
	public static final String ERR_PROG_LOAD_DRIVER = "Erro ao ler arquivo de biblioteca de drivers";
	public static final String ERR_PROG_LOAD_TRUST = "Erro ao ler arquivo de cadeia de certificados confiáveis";
	public static final String ERR_PROG_VALIDAR_CADEIA = "Erro ao validar confiabilidade do certificado";
	public static final String ERR_PROG_VALIDAR_CPF = "Erro ao validar cpf do certificado";
	
	/**
	 * DriverInexistenteException uses this as its fixed message. It starts with <HTML>, so a Swing
	 * component would render it as styled markup: a red, centred heading, then a question asking
	 * whether to give the library path by hand.
	 */
	public static final String ERR_CERT_DRIVER_NAO_IDENTIFICADO = "<HTML><BODY><P style=\"text-align: center;\"><font style=\"text-align: center; COLOR: red; font-wheight: bold;\"> TOKEN/CARTÃO NÃO FOI ENCONTRADO.<br/></font></p><br/><p><font style=\"font-wheight: bold;\">Deseja informar a biblioteca manualmente?</font></p><p>(certifique-se que seu token/smart card está instalado e plugado)</p></BODY></HTML>";
	public static final String ERR_CERT_LER_CERTIFICADO = "Erro ao ler certificado. Por favor entre em contado com a equipe tecnica";
	public static final String ERR_CERT_SENHA_CERTIFICADO = "Senha do certificado inválida. Por favor verifique sua senha";
	public static final String ERR_CERT_LER_KEYSTORE = "Erro ao carregar a KeySotre";
	public static final String ERR_CERT_PKCS12_INVALIDO = "Arquivo inválido ou não é um certificado válido do tipo PKCS12";
	/**
	 * Differs from the next constant only by the extra sentence about the certificate CPF matching
	 * the system user; the login variant leaves that check out.
	 */
	public static final String ERR_CERT_NAO_ENCONTRADO = "Nenhum certificado válido foi encontrado. Certifique-se que seu certificado está instalado corretamente e que o CPF do certificado é o mesmo do usuário do sistema";
	public static final String ERR_CERT_NAO_ENCONTRADO_LOGIN = "Nenhum certificado válido foi encontrado. Certifique-se que seu certificado está instalado corretamente.";
	
	/**
	 * Business-rule rejections: an expired certificate, an untrusted issuing authority, a revoked
	 * certificate, a CPF that doesn't match the logged-in user, and a file that is not a PDF.
	 */
	public static final String ERR_BUS_VALIDAR_CERTIFICADO_EXPIRADO = "O seu certificado digital esta expirado. Por favor procure uma autoridade Certificadora e renove seu certificado digital.";
	public static final String ERR_BUS_VALIDAR_CADEIA = "Autoridade Certificadora não está na lista de certificados confiáveis da ICP-Brasil";
	public static final String ERR_BUS_VALIDAR_CRL = "Certificado utilizado encontra-se revogado";
	public static final String ERR_BUS_VALIDAR_USUARIO = "O CPF do certificado utilizado não é o mesmo do usuário logado do sistema";
	public static final String ERR_BUS_VALIDAR_FORMATO_ARQUIVO_PDF = "Apenas arquivos PDF's são permitidos";
	
	/**
	 * Signing-stage errors: the certificate may not be used to sign, or the signed output could
	 * not be read.
	 */
	public static final String ERR_ASS_VALIDAR_CERTIFICADO = "Este Certificado Digital nao pode ser utilizado para assinar documentos";
	public static final String ERR_ASS_LER_ARQUIVO_ASSINADO = "Erro ao ler arquivo assinado";


	/**
	 * HTML message for when a library file chosen by hand could not be loaded as the certificate
	 * driver; it ends by asking the user what to do next.
	 */
	public static final String ERR_CERT_DRIVER_MANUAL_NAO_IDENTIFICADO = "<HTML><BODY><P style=\"text-align: center;\"><font style=\"text-align: center; COLOR: red; font-wheight: bold;\"> ARQUIVO INFORMADO NÃO É O DRIVER DO CERTIFICADO.<br/></font></p><br/><p><font style=\"font-wheight: bold;\">O arquivo informado não pôde ser carregado, certifique-se <br/>de que este corresponde ao driver do seu certificado <br/>(geralmente .dll ou .so) e seu certificado encontra-se instalado e plugado.<br/></font><font style=\"font-style: italic;\">Caso tenha dificuldades entre em contato com a SEFAZ</font></p><p style=\"text-align: center;\"><br/>O QUE DESEJA FAZER?</p></BODY></HTML>";
	/**
	 * HTML follow-up to ERR_CERT_DRIVER_NAO_IDENTIFICADO, for when a second attempt still finds no
	 * token or card.
	 */
	public static final String ERR_CERT_DRIVER_NAO_IDENTIFICADO2 = "<HTML><BODY><P style=\"text-align: center;\"><font style=\"text-align: center; COLOR: red; font-wheight: bold;\">NOVAMENTE O TOKEN/CARTÃO NÃO FOI ENCONTRADO.<br/></font></p><br/><p><font style=\"font-wheight: bold;\">Não foi localizado o token após uma nova tentativa, <br/>caso esteja certo que o token/cartão está instalado e plugado<br/> e o erro ainda persista, entre em contato com a SEFAZ.</font></p><p style=\"text-align: center;\"><br/>O QUE DESEJA FAZER?</p></BODY></HTML>";

	
}
