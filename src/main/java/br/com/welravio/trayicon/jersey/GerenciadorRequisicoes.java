/*
 * Eager singleton holding the single concurrent map from request code to stored string; the getter
 * returns the live map, so callers read, add and remove entries directly.
 */
package br.com.welravio.trayicon.jersey;

import java.util.concurrent.ConcurrentHashMap;

public class GerenciadorRequisicoes {

    private ConcurrentHashMap<String, String> mapeamento = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, String> getMapeamento() {
        return mapeamento;
    }

    private static GerenciadorRequisicoes instancia = new GerenciadorRequisicoes();

    public static GerenciadorRequisicoes getInstance() {
        return instancia;
    }

}
