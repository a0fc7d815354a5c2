/*
 * Fixed configuration values held as public static fields: resource file names, allowed file
 * extensions, signing parameters, UI text and a debug switch.
 */
package br.com.welravio.applet.constantes;

public class ConstantesPropriedades {
	
    public static final String LIB_PKCS11 = "driver.properties";

    public static final String TRUST_STORE = "truststore.jks";
    
    /**
     * Extensions are lower case and have no leading dot.
     */
    public static final String[] EXTENSOES_PERMITIDAS = { "pdf", "docx", "doc" };

    public static final String CONTATO = "suporte@contato.example";
    
    public static final String EXIBE_ASSINATURA = "S";
    
    public static final String CABECALHO_LABEL = "Buscando certificados...";
    
    /**
     * Left non-final on purpose: AppletException reads it each time it is constructed, so changing
     * it at runtime changes how detailed every later message is.
     */
    public static boolean MODO_DEBUG = true;
    
    public static final String SENHA_TRUSTSTORE = "TRUSTSTORE_PASSWORD";
    
    public static final String MOTIVO_ASSINATURA_PDF = "E-PROCESSO";
    
    public static final String ALGORITMO_ASSINATURA = "SHA256withRSA";
}
