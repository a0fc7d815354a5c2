package br.com.welravio.trayicon.jersey;

import java.util.HashMap;

public class GerenciadorRequisicoes {

    private HashMap<String, String> mapeamento = new HashMap<>();

    public HashMap<String, String> getMapeamento() {
        return mapeamento;
    }

    private static GerenciadorRequisicoes g = new GerenciadorRequisicoes();

    public static GerenciadorRequisicoes oInstance() {
        return g;
    }

}
