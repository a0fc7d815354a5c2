/*
 * Lets the user choose a certificate and pulls display data out of it. executar builds an Operacao
 * with a fresh Certificado. On Windows it shows the installed certificates in a modal table for
 * the user to choose from; on other systems it loads the certificate through CertificadoControle.
 * It then validates the certificate and turns any failure into a dialog and a null result.
 * mostrarInformacoes chains executar, coletar and getTipoCertificado, and hands the filled
 * DadosCertificadoForm to IDadosCertificadoView, while coletar also rebuilds the shared
 * TrayIconAssinador.infoCertificado buffer as a text trace of what it decoded.
 */
package br.com.welravio.trayicon.util;

import br.com.welravio.applet.controle.CertificadoControle;
import br.com.welravio.applet.excecao.AppletException;
import br.com.welravio.applet.negocio.Certificado;
import br.com.welravio.applet.negocio.ICertificado;
import br.com.welravio.applet.negocio.Operacao;
import br.com.welravio.applet.util.JListaCertificados;
import br.com.welravio.applet.util.X500Name;
import br.com.welravio.trayicon.form.DadosCertificadoForm;
import br.com.welravio.trayicon.main.TrayIconAssinador;
import br.com.welravio.trayicon.view.IDadosCertificadoView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;

public class ColetaDadosCertificado {

    /**
     * Set by each executar call to the Operacao it builds and returns, replacing the previous one.
     */
    private Operacao operacao;

    public ColetaDadosCertificado() {
    }

    /**
     * Returns null when the certificate list is null or empty, when the selection dialog closes
     * with nothing chosen, or when any Throwable is caught. A message dialog is shown first only
     * in the empty-list and caught-exception cases.
     */
    public Operacao executar() {
        try {
            operacao = new Operacao();
            operacao.setUsuario("SISTEMA");
            Date date = new Date();
            operacao.setCertificado(new Certificado());
            operacao.setExibicao("linear");
            operacao.getCertificado().setDataAssinatura(date);
            CertificadoControle controle = new CertificadoControle();

            operacao.getCertificado().setUsuario(operacao.getUsuario());

            List<ICertificado> lista = null;
            // Selection and validation run only when the certificate has no private key yet;
            // otherwise the Operacao is returned as built.
            if (operacao.getCertificado().getChavePrivada() == null) {
                String nomeSO = System.getProperty("os.name");

                // String.contains takes a CharSequence, so this is a plain substring test on
                // os.name, true for a value such as "Windows 10".
                if (nomeSO.contains(new StringBuffer("Windows"))) {
                    // The signing date is saved here because the certificate chosen in the table
                    // replaces the one created above, and it is copied onto that replacement after
                    // the dialog closes.
                    Date data = operacao.getCertificado().getDataAssinatura();
                    lista = controle.listarCertificados();
                    if (lista == null) {
                        return null;
                    } else if (lista.size() == 0) {
                        JOptionPane.showMessageDialog(null, "Não existe certificado digital no seu computador! ");
                        return null;
                    }
                    JListaCertificados frmListaCertificados = new JListaCertificados();
                    // As a modal dialog, setVisible(true) blocks until the user closes the table,
                    // so getCertificadoSelecionado is read only after a choice or a cancel.
                    frmListaCertificados.setModal(true);
                    frmListaCertificados.setListaCertificados(lista);

                    frmListaCertificados.setLocationRelativeTo(null);
                    frmListaCertificados.preencherTabela();
                    frmListaCertificados.setVisible(true);
                    if (frmListaCertificados.getCertificadoSelecionado() == null) {
                        return null;
                    }
                    operacao.setCertificado(frmListaCertificados.getCertificadoSelecionado());
                    operacao.getCertificado().setDataAssinatura(data);
                } else {
                    // Without the table, the controller works on the Certificado already in the
                    // Operacao, so no replacement or date copy is needed.
                    controle.carregarDadosCertificado(operacao.getCertificado(), true);
                }
                // Runs after either branch, so both the chosen and the loaded certificate are
                // validated; anything it throws reaches the handlers below.
                controle.validarCertificado(operacao.getCertificado(), true);

            }
        } catch (AppletException ex) {
            JOptionPane.showMessageDialog(null, ex.getMessagemAmigavel());
            return null;
        } catch (Exception ex) {
            // For errors other than AppletException the dialog shows the class name, the message
            // and the class, method and line of the first stack frame.
            JOptionPane
                    .showMessageDialog(null,
                            ex.getClass().getName() + " : " + ex.getMessage() + "\n pilha "
                                    + ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName() + " : linha "
                                    + ex.getStackTrace()[0].getLineNumber());
            return null;
        } catch (Throwable ex) {
            // Also catches Errors, which the Exception handler above does not, and reports them
            // the same way.
            JOptionPane
                    .showMessageDialog(null,
                            ex.getClass().getName() + " : " + ex.getMessage() + "\n pilha "
                                    + ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName() + " : linha "
                                    + ex.getStackTrace()[0].getLineNumber());
            return null;
        }
        return operacao;
    }

    /**
     * Does nothing when executar returns null; otherwise the X509Certificate held by the chosen
     * certificate is decoded, its type is added, and the form is passed to a new
     * IDadosCertificadoView.
     */
    public void mostrarInformacoes() throws Exception {
        Operacao oper = executar();
        if (oper != null) {
            DadosCertificadoForm dados = coletar(oper.getCertificado().getCertificado());
            dados.setTipoCertificado(getTipoCertificado(oper.getCertificado().getCertificado()));
            new IDadosCertificadoView(dados);
        }
    }

    /**
     * Always sets the expiry date and the subject CN, then fills further fields only from subject
     * alternative names. An otherName value shorter than the fixed widths below makes substring
     * throw, and ASN.1 read errors propagate to the caller.
     */
    public DadosCertificadoForm coletar(X509Certificate x509certificate) throws Exception {
        DadosCertificadoForm eDadosCertificado = new DadosCertificadoForm();
        eDadosCertificado.setDataVencimento(Data.getBrazilianDateFormat().format(x509certificate.getNotAfter()));
        String subject = x509certificate.getSubjectDN().getName();
        String nome = new X500Name(subject).getCN();
        eDadosCertificado.setNome(nome);
        // The shared trace buffer is replaced on every call, so it only describes the last
        // certificate decoded; with no alternative names the early return leaves it empty.
        TrayIconAssinador.infoCertificado = new StringBuffer();
        if (x509certificate.getSubjectAlternativeNames() == null) {
            return eDadosCertificado;
        }
        for (List<?> altName : x509certificate.getSubjectAlternativeNames()) {
            // The JDK gives each alternative name as a two-element list: the general-name tag as
            // an Integer and its value. Tag 1 (rfc822Name) arrives as a String, and tag 0
            // (otherName) arrives as DER bytes.
            Integer type = (Integer) altName.get(0);
            Object content = altName.get(1);
            TrayIconAssinador.infoCertificado.append("Type: content \n " + type + ": " + content);
            TrayIconAssinador.infoCertificado.append("\n\n");
            if (type == 1) {
                eDadosCertificado.setEmail((String) content);
            }
            // type = 0 equivale a otherName
            if (type == 0 && content instanceof byte[]) {
                InputStream derEncodedStream = new ByteArrayInputStream((byte[]) content);
                ASN1InputStream in = new ASN1InputStream(derEncodedStream);
                ASN1Primitive readObject = in.readObject();
                String oid = null;
                int quantInicioCpf = 0;
                DERTaggedObject der;
                // Two shapes are accepted: a bare tagged object, or a structure read as
                // ContentInfo whose content is tagged. quantInicioCpf is the number of leading
                // characters cut from the re-encoded text before the value starts.
                if (readObject instanceof DERTaggedObject) {
                    der = (DERTaggedObject) readObject;
                    quantInicioCpf = 13; // aparece a string substring 13
                } else {
                    // In this branch oid first takes the ContentInfo content type, and it is
                    // overwritten below when the tagged content is a sequence.
                    ContentInfo contentInfo = ContentInfo.getInstance(readObject);
                    oid = contentInfo.getContentType().getId();
                    der = (DERTaggedObject) contentInfo.getContent();

                    quantInicioCpf = 4; // aparece a string substring 4
                }
                TrayIconAssinador.infoCertificado.append("quantInicioCpf: " + quantInicioCpf);
                TrayIconAssinador.infoCertificado.append("\n\n");

                // When the tagged object wraps a sequence, its first element is read as the OID
                // that selects how the value is split.
                if (der.getObject() instanceof ASN1Sequence) {
                    ASN1Sequence s = (ASN1Sequence) der.getObject();
                    oid = ((ASN1ObjectIdentifier) s.getObjects().nextElement()).getId();
                }

                // The whole tagged object is re-encoded to DER and turned into a String with the
                // platform default charset, so the encoding's header bytes come first as
                // characters. The branches below skip them with quantInicioCpf and then slice the
                // rest by position.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DEROutputStream out = new DEROutputStream(bout);
                out.writeObject(der);
                String encodedString = bout.toString();
                TrayIconAssinador.infoCertificado.append(" Oid: " + oid + ": " + encodedString);
                TrayIconAssinador.infoCertificado.append("\n\n");

                if (oid.equals("2.16.76.1.3.1")) {
                    // At least 45 characters must follow the skipped prefix for the fixed slices
                    // below.
                    String encoded = encodedString.substring(quantInicioCpf);
                    // 8 primeiros dígitos: data de nascimento ddMMyyyy.
                    String data = encoded.substring(0, 8);
                    // 11 caracteres seguintes: CPF, sem formatação.
                    String cpf = encoded.substring(8, 19);
                    // 11 caracteres seguintes: PIS/PASEP.
                    String pis = encoded.substring(19, 30);
                    // 15 caracteres seguintes: RG.
                    String rg = encoded.substring(30, 45);
                    // restante de caracteres até o final Órgão expedidor do RG e UF.
                    String aux = encoded.substring(45);
                    String orgaoExpeditor = null;
                    String uf = null;
                    // A trimmed remainder longer than three characters is split into issuer and
                    // state, e.g. "SSP SP" gives issuer "SSP " and state "SP". A shorter one is
                    // kept untrimmed as the issuer and leaves the state null.
                    if ((aux != null) && (aux.trim().length() > 3)) {
                        aux = aux.trim();
                        orgaoExpeditor = aux.substring(0, aux.length() - 2);
                        uf = aux.substring(aux.length() - 2);
                    } else {
                        orgaoExpeditor = aux;
                    }
                    // The ddMMyyyy text goes through Data.dataBrasil before it is stored.
                    eDadosCertificado.setDataNascimento(Data.dataBrasil(data));
                    eDadosCertificado.setCpfCnpj(cpf);
                    eDadosCertificado.setPisPasep(pis);
                    eDadosCertificado.setRg(rg);
                    eDadosCertificado.setOrgaoExpeditor(orgaoExpeditor);
                    eDadosCertificado.setUf(uf);
                } else if (oid.equals("2.16.76.1.3.6")) {
                    // Número de inscrição do INSS
                    eDadosCertificado.setCei(encodedString.substring(quantInicioCpf));
                } else if (oid.equals("2.16.76.1.3.5")) {
                    // At least 19 characters must follow the prefix. With 25, the title takes 12,
                    // the zone 3, the section 4 and the municipality/state the remaining 6.
                    String encoded = encodedString.substring(quantInicioCpf);
                    // Título de Eleitor: Número do Título de Eleitor 12 dígitos.
                    String tituloEleitor = encoded.substring(0, 12);
                    // Zona Eleitoral: 3 dígitos.
                    String zonaEleitoral = encoded.substring(12, 15);
                    // Seção Eleitoral: 4 dígitos.
                    String secao = encoded.substring(15, 19);
                    // Município/UF do Colégio eleitoral: restante dos caracteres
                    String municipioUFEleitor = encoded.substring(19);
                    eDadosCertificado.setTituloEleitor(tituloEleitor);
                    eDadosCertificado.setZonaEleitoral(zonaEleitoral);
                    eDadosCertificado.setSecao(secao);
                    eDadosCertificado.setMunicipioUFEleitor(municipioUFEleitor);
                } else if (oid.equals("2.16.76.1.3.4")) {
                    // Same layout and issuer/state split as the first OID, but the 11 characters
                    // at positions 8 to 18 go to the responsible person's CPF instead of the
                    // CPF/CNPJ field.
                    String encoded = encodedString.substring(quantInicioCpf);
                    // 8 primeiros dígitos: data de nascimento ddMMyyyy.
                    String data = encoded.substring(0, 8);
                    // 11 caracteres seguintes: CPF, sem formatação.
                    String cpf = encoded.substring(8, 19);
                    // 11 caracteres seguintes: PIS/PASEP.
                    String pis = encoded.substring(19, 30);
                    // 15 caracteres seguintes: RG.
                    String rg = encoded.substring(30, 45);
                    // restante de caracteres até o final Órgão expedidor do RG e UF.
                    String aux = encoded.substring(45);
                    String orgaoExpeditor = null;
                    String uf = null;
                    if ((aux != null) && (aux.trim().length() > 3)) {
                        aux = aux.trim();
                        orgaoExpeditor = aux.substring(0, aux.length() - 2);
                        uf = aux.substring(aux.length() - 2);
                    } else {
                        orgaoExpeditor = aux;
                    }
                    eDadosCertificado.setDataNascimento(Data.dataBrasil(data));
                    eDadosCertificado.setCpfPessoaFisicaResponsavel(cpf);
                    eDadosCertificado.setPisPasep(pis);
                    eDadosCertificado.setRg(rg);
                    eDadosCertificado.setOrgaoExpeditor(orgaoExpeditor);
                    eDadosCertificado.setUf(uf);
                } else if (oid.equals("2.16.76.1.3.2")) {
                    // The whole value after the prefix is stored unsplit as the responsible
                    // person's name.
                    eDadosCertificado.setNomePessoaFisicaResponsavel(encodedString.substring(quantInicioCpf));
                } else if (oid.equals("2.16.76.1.3.3")) {
                    eDadosCertificado.setCpfCnpj(encodedString.substring(quantInicioCpf));
                } else if (oid.equals("2.16.76.1.3.7")) {
                    // Writes the same CEI field as the earlier OID, so whichever entry comes later
                    // in the name list wins.
                    eDadosCertificado.setCei(encodedString.substring(quantInicioCpf));
                } else if (oid.equals("2.16.76.1.4.2.1.1")) {
                    // Splits like the RG issuer: "123456SP" gives number "123456" and state "SP";
                    // three characters or fewer stay whole as the number with a null state.
                    String aux = encodedString.substring(quantInicioCpf);
                    String numeroOAB = null;
                    String ufOAB = null;
                    if ((aux != null) && (aux.trim().length() > 3)) {
                        aux = aux.trim();
                        numeroOAB = aux.substring(0, aux.length() - 2);
                        ufOAB = aux.substring(aux.length() - 2);
                    } else {
                        numeroOAB = aux;
                    }
                    eDadosCertificado.setNumeroOAB(numeroOAB);
                    eDadosCertificado.setUfOAB(ufOAB);
                }
            }
        }
        // Appended only when alternative names exist, after all entries have been traced.
        TrayIconAssinador.infoCertificado.append(x509certificate.toString());
        TrayIconAssinador.infoCertificado.append("\n");

        return eDadosCertificado;
    }

    /**
     * The JDK returns an extension value wrapped in an OCTET STRING, so it is parsed twice: first
     * to unwrap the octets, then to read the inner structure. Returns null when the extension is
     * absent or an IOException is caught.
     */
    public ASN1Primitive getExtensionValue(String oid, X509Certificate certificate) {
        byte[] extvalue = certificate.getExtensionValue(oid);
        if (extvalue == null) {
            return null;
        }
        try {
            DEROctetString oct = (DEROctetString) new ASN1InputStream(extvalue).readObject();
            return new ASN1InputStream(oct.getOctets()).readObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the type of the first policy whose identifier matches a prefix, tested in the order
     * below. Returns an empty string when the policy extension is absent or no policy matches.
     */
    public String getTipoCertificado(X509Certificate x509certificate) throws Exception {
        String tipo = "";
        ASN1Sequence seq = (ASN1Sequence) getExtensionValue(Extension.certificatePolicies.getId(), x509certificate);
        if (seq != null) {
            Enumeration e = seq.getObjects();
            while (e.hasMoreElements()) {
                PolicyInformation pol = PolicyInformation.getInstance(e.nextElement());
                String oid = pol.getPolicyIdentifier().getId();
                // o prefixo de A1 também é prefixo de S1..S4 (2.16.76.1.2.10x)
                if (oid.equals("2.16.76.1.2.1") || oid.startsWith("2.16.76.1.2.1.")) {
                    tipo = "A1";
                    break;
                } else if (oid.startsWith("2.16.76.1.2.2")) {
                    tipo = "A2";
                    break;
                } else if (oid.startsWith("2.16.76.1.2.3")) {
                    tipo = "A3";
                    break;
                } else if (oid.startsWith("2.16.76.1.2.4")) {
                    tipo = "A4";
                    break;
                } else if (oid.startsWith("2.16.76.1.2.101")) {
                    tipo = "S1";
                    break;
                } else if (oid.startsWith("2.16.76.1.2.102")) {
                    tipo = "S2";
                    break;
                } else if (oid.startsWith("2.16.76.1.2.103")) {
                    tipo = "S3";
                    break;
                } else if (oid.startsWith("2.16.76.1.2.104")) {
                    tipo = "S4";
                    break;
                }
            }
        }
        return tipo;
    }
}
