/*
 * Holds four server addresses loaded from ConstantesAssinador.properties. carregarParametros has
 * to run before the fields are read; until then each one is an empty string.
 */
package br.com.welravio.plugin.assinador.util;

import java.io.InputStream;
import java.util.Properties;

public class ConstantesAssinadorCliente {
		
			
	/**
	 * After loading, a key missing from the file leaves the field null, because getProperty
	 * returns null for it.
	 */
	public static String URL_SERVIDOR = "";

	public static String URL_SERVIDOR_CREDENCIAMENTO = ""; 
	
	public static String URL_EAGEAT = ""; 

	public static String URL_CREDENCIAMENTO_EAGEAT = ""; 
	
	public static void carregarParametros() throws Exception{
		// Lookup order: the system class loader, then a path relative to this class's package,
		// then this class's own loader. An exception is thrown if none of them finds the file.
		ClassLoader classLoader = ClassLoader.getSystemClassLoader();
		InputStream inputLib = null;
		Properties p = new Properties();
		try{
			inputLib = classLoader.getResourceAsStream("ConstantesAssinador.properties");
			if(inputLib == null){
				if(inputLib == null){
					inputLib = ConstantesAssinadorCliente.class.getResourceAsStream("ConstantesAssinador.properties");
				}
				if(inputLib == null){
					inputLib  = ConstantesAssinadorCliente.class.getClassLoader().getResourceAsStream("ConstantesAssinador.properties");
				}
				if(inputLib == null){
					throw new Exception("arquivo de configuracao nao encontrado");
				}
			}
			// Loading replaces all four fields with the file's values, overwriting any earlier
			// ones.
			p.load(inputLib);
			
			URL_SERVIDOR  = p.getProperty("urlServidor"); 	
			 
			URL_SERVIDOR_CREDENCIAMENTO  = p.getProperty("urlServidorCredenciamento");

			URL_EAGEAT  = p.getProperty("urlEageat"); 

			URL_CREDENCIAMENTO_EAGEAT  = p.getProperty("urlCredenciamentoEageat"); 


			
		} catch (Exception ex) {	
			// The exception is rethrown unchanged to the caller.
			throw ex;
		}	
	}	

}
