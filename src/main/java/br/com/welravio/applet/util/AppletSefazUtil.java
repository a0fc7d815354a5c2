package br.com.welravio.applet.util;

import br.com.welravio.applet.excecao.AppletException;
import br.com.welravio.applet.excecao.GenericAppletException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helpers for detecting the operating system and for moving files between bytes and Base64 text.
 */
public class AppletSefazUtil {

	/**
	 * Identifica o sistema operacional em uso.
	 * @return a identificação do sistema operacional.
	 * @throws AppletException - se o sistema operacional não for suportado.
	 */
	public static String getSistemaOperacional() throws AppletException {
		// Lowercased so the checks ignore case. The tests run in order and the first substring
		// match wins, e.g. "Mac OS X" gives "m". Any name matching none of them throws.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf( "win" ) >= 0) {
	      return "w";
		} else if (os.indexOf( "mac" ) >= 0) {
		  return "m";
		} else if ((os.indexOf( "nix") >=0) || (os.indexOf( "nux") >=0) || (os.indexOf( "aix") >= 0) || os.indexOf("lin") >= 0) {
		  return "l";
		} else if (os.indexOf( "sunos" ) >= 0) {
		  return "s";
		} else {
			throw new GenericAppletException(null, "Sistema operacional n\u00e3o suportado");
		}
    } // Fim do método getSistemaOperacional

	/**
	 * Decodifica um objeto String em Base64.
	 * @param arquivo - o objeto string codificado.
	 * @return bytes - o byte array com o conteúdo do objeto string.
	 * @throws IOException - se ocorrer algum erro no processo de decodificação.
	 */
	public static byte[] decodificarArquivo(StringBuffer arquivo) throws IOException {
		String string = arquivo.toString();
		// Nulling the parameter only drops this method's reference; the caller's StringBuffer
		// stays reachable.
		arquivo = null;
		System.gc();
		byte[] b = null;
		try {
			// Any decoding failure is rethrown as IOException with the same message, without the
			// original cause attached.
			b = Base64.decode(string);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
		string = null;
		System.gc();
		return b;
	} // Fim do método decodificarArquivo

	/**
	 * Codifica um byte array em Base64.
	 * @param arquivo - o byte array contendo o arquivo a ser codificado.
	 * @return retorno - um objeto StringBuffer contendo o conteúdo do arquivo codificado.
	 * @throws IOException - se ocorrer algum erro no processo de codificação.
	 */
	public static StringBuffer codificarArquivo(byte[] arquivo) throws IOException {
		StringBuffer retorno = new StringBuffer(com.sun.org.apache.xerces.internal.impl.dv.util.Base64.encode(arquivo));
		arquivo = null;
		System.gc();
		return retorno;
	} // Fim do método codificarArquivo

	public static String codificarArquivoIndividual(byte[] arquivo) throws IOException {
		String retorno = com.sun.org.apache.xerces.internal.impl.dv.util.Base64.encode(arquivo);
		arquivo = null;
		System.gc();
		return retorno;
	} // Fim do método codificarArquivoIndividual
	
	/**
	 * Carrega um arquivo em byte array.
	 * @param arquivo - o objeto File contendo o arquivo a ser transformado em byte array.
	 * @return byteArray - o byte array com o conteúdo do arquivo. 
	 * @throws FileNotFoundException - se o arquivo não for encontrado.
	 * @throws IOException - se ocorrer algum erro de IO durante a leitura do arquivo.
	 */
	public static byte[] carregarBytesArquivo(File arquivo) throws FileNotFoundException, IOException {
		// The buffer is presized to the file length. The int cast overflows for files longer than
		// Integer.MAX_VALUE bytes.
		ByteArrayOutputStream retorno = new ByteArrayOutputStream((int)arquivo.length());

		byte[] buffer = new byte[2048];
		int lidos = 0;

		FileInputStream entrada = new FileInputStream (arquivo);
		// read returns -1 at end of file, which ends the loop.
		while ((lidos = entrada.read(buffer)) >= 0) {
			retorno.write(buffer, 0, lidos);
		} // Fim do while.
		byte[] byteArray = retorno.toByteArray();
		entrada.close();
		retorno.flush();
		retorno.close();
		retorno = null;
		return byteArray;
	} // Fim do método carregarBytesArquivo
} // Fim da classe AppletSefazUtil.
