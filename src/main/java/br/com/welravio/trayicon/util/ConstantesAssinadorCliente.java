/*
 * Holds the service URLs as public mutable static strings, filled from the
 * ConstantesAssinador.properties resource. Each URL is an empty string until carregarParametros
 * runs, and a key missing from the file sets its URL to null.
 */
package br.com.welravio.trayicon.util;

import java.io.InputStream;
import java.util.Properties;

public class ConstantesAssinadorCliente {

	public static String URL_SERVIDOR = "";
	public static String URL_SERVIDOR_CREDENCIAMENTO = "";

	public static String URL_EAGEAT = "";
	public static String URL_CREDENCIAMENTO_EAGEAT = "";

	public static String URL_CONSULTA_ARQUIVOS = "";
	public static String URL_DOWNLOAD_ARQUIVO = "";
	public static String URL_ENVIO_ARQUIVO = "";
	public static String URL_FECHAMENTO_PROTOCOLO = "";

	/**
	 * Tries the system class loader first, then the name relative to this class's package, then
	 * this class's own loader. It throws when none of them finds the resource.
	 */
	public static void carregarParametros() throws Exception {
		ClassLoader classLoader = ClassLoader.getSystemClassLoader();
		InputStream inputLib = null;
		Properties propriedades = new Properties();
		try {
			inputLib = classLoader.getResourceAsStream("ConstantesAssinador.properties");
			if (inputLib == null) {
				if (inputLib == null) {
					inputLib = ConstantesAssinadorCliente.class.getResourceAsStream("ConstantesAssinador.properties");
				}
				if (inputLib == null) {
					inputLib = ConstantesAssinadorCliente.class.getClassLoader()
							.getResourceAsStream("ConstantesAssinador.properties");
				}
				if (inputLib == null) {
					throw new Exception("arquivo de configuracao nao encontrado");
				}
			}
			// Properties.load(InputStream) reads the file as ISO 8859-1 with backslash escapes.
			propriedades.load(inputLib);

			URL_CONSULTA_ARQUIVOS = propriedades.getProperty("urlConsultaArquivo");
			URL_DOWNLOAD_ARQUIVO = propriedades.getProperty("urlDownloadArquivo");
			URL_ENVIO_ARQUIVO = propriedades.getProperty("urlEnvioArquivo");
			URL_FECHAMENTO_PROTOCOLO = propriedades.getProperty("urlFechamentoArquivo");

			URL_SERVIDOR = propriedades.getProperty("urlServidor");
			URL_SERVIDOR_CREDENCIAMENTO = propriedades.getProperty("urlServidorCredenciamento");
			URL_EAGEAT = propriedades.getProperty("urlEageat");
			URL_CREDENCIAMENTO_EAGEAT = propriedades.getProperty("urlCredenciamentoEageat");

		} catch (Exception ex) {
			throw ex;
		}
	}
}
