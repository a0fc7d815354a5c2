/*
 * Base checked exception that builds one readable text when it is created and keeps it in msg. The
 * text comes from a wrapped exception, a given message or both. ConstantesPropriedades.MODO_DEBUG
 * decides whether the class name and first stack frame of the wrapped exception are added.
 */
package br.com.welravio.applet.excecao;

import br.com.welravio.applet.constantes.ConstantesPropriedades;

public abstract class AppletException extends Exception {

    /**
     * None of the constructors passes a message to Exception, so getMessage() stays null and
     * callers must read getMessagemAmigavel().
     */
    String msg;

    /**
     * ex must not be null, because both branches read it directly. Reading getStackTrace()[0] in
     * debug mode also assumes the stack trace is not empty.
     */
    public AppletException(Exception ex) {
    	if(ConstantesPropriedades.MODO_DEBUG){
	        this.msg = ex.getClass().getName()+"- msg"+ex.getMessage()+" \npilha "+ex.getStackTrace()[0].getClassName()+" - method "+ex.getStackTrace()[0].getMethodName()+" : linha "+ex.getStackTrace()[0].getLineNumber();
    	}else{
    		this.msg = ex.getMessage();
    	}
    }
    

    /**
     * There are three cases. In debug mode with an exception, the class, message and top frame are
     * added. Without debug mode, with msg "Erro" and an IOException whose message is "x", the
     * result is "Erro em (java.io.IOException: x)". With a null ex, the result is just msg.
     */
    public AppletException(Exception ex, String msg) {
    	if(ConstantesPropriedades.MODO_DEBUG && ex != null)
	        this.msg = msg+" em ("+ex.getClass().getName()+" -msg"+ex.getMessage()+"\npilha"+ex.getStackTrace()[0].getClassName()+" - method "+ex.getStackTrace()[0].getMethodName()+" : linha "+ex.getStackTrace()[0].getLineNumber()+")";
    	else if(ex != null) 
    		this.msg = msg+" em ("+ex.getClass().getName()+": "+ex.getMessage()+")";
    	else 
    		this.msg = msg;
    }


    public AppletException(String msg) {
    	this.msg = msg;
    }
    

    public String getMessagemAmigavel() {
        return msg;
    }

}
