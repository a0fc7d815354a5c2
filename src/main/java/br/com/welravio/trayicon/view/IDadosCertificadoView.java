/*
 * Shows the data of a certificate in a window of read-only text fields, with a header image, a
 * title and an OK button that closes the window. The no-argument constructor builds the whole
 * layout and assigns every text field that it places on screen. The constructor that takes a
 * DadosCertificadoForm creates a separate instance through the no-argument constructor, copies the
 * form's values into that instance's fields, and shows it as a modal window. The getters and
 * setters expose the fields to that constructor and to other callers, and main opens an empty
 * window for viewing the layout alone.
 */
package br.com.welravio.trayicon.view;

import br.com.welravio.trayicon.form.DadosCertificadoForm;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class IDadosCertificadoView extends JDialog {

	/**
	 * Holds the image, the labels and the fields, and sits in the CENTER of the content pane, with
	 * the button pane in SOUTH. Its layout is set to null, so every child is placed only by its
	 * setBounds call.
	 */
	private final JPanel contentPanel = new JPanel();
	/**
	 * The text fields are assigned only in the body of the no-argument constructor. Until that
	 * body runs they are null, so on an instance built by the DadosCertificadoForm constructor
	 * these getters return null.
	 */
	private JTextField txtNumeroOab;
	private JTextField txtTipoCertificado;
	private JTextField txtDataVencimento;
	private JTextField txtCpfCnpj;
	private JTextField txtRazaoSocial;
	private JTextField txtDataNascimento;
	private JTextField txtPisPasep;
	private JTextField txtRG;
	private JTextField txtOrgaoExpeditor;
	private JTextField txtUF;
	private JTextField txtEmail;
	private JTextField txtCei;
	private JTextField txtNomePessoaFisicaResponsavel;
	private JTextField txtCpfPessoaFisicaResponsavel;
	private JTextField txtTituloEleitor;
	private JTextField txtZonaEleitoral;
	private JTextField txtSecao;
	private JTextField txtMunicipioUFEleitor;
	private JTextField txtUFOAB;

	/**
	 * Returns the component that is on screen, so a caller can read it or set its text after
	 * construction.
	 */
	public JTextField getTxtNumeroOab() {
		return txtNumeroOab;
	}

	/**
	 * Like the other setters, this replaces only the stored reference. The component that was
	 * already added to contentPanel stays on screen, and a new field passed in is not added to the
	 * panel.
	 */
	public void setTxtNumeroOab(JTextField txtNumeroOab) {
		this.txtNumeroOab = txtNumeroOab;
	}

	public JTextField getTxtTipoCertificado() {
		return txtTipoCertificado;
	}

	public void setTxtTipoCertificado(JTextField txtTipoCertificado) {
		this.txtTipoCertificado = txtTipoCertificado;
	}

	public JTextField getTxtDataVencimento() {
		return txtDataVencimento;
	}

	public void setTxtDataVencimento(JTextField txtDataVencimento) {
		this.txtDataVencimento = txtDataVencimento;
	}

	public JTextField getTxtCpfCnpj() {
		return txtCpfCnpj;
	}

	public void setTxtCpfCnpj(JTextField txtCpfCnpj) {
		this.txtCpfCnpj = txtCpfCnpj;
	}

	public JTextField getTxtRazaoSocial() {
		return txtRazaoSocial;
	}

	public void setTxtRazaoSocial(JTextField txtRazaoSocial) {
		this.txtRazaoSocial = txtRazaoSocial;
	}

	public JTextField getTxtDataNascimento() {
		return txtDataNascimento;
	}

	public void setTxtDataNascimento(JTextField txtDataNascimento) {
		this.txtDataNascimento = txtDataNascimento;
	}

	public JTextField getTxtPisPasep() {
		return txtPisPasep;
	}

	public void setTxtPisPasep(JTextField txtPisPasep) {
		this.txtPisPasep = txtPisPasep;
	}

	public JTextField getTxtRG() {
		return txtRG;
	}

	public void setTxtRG(JTextField txtRG) {
		this.txtRG = txtRG;
	}

	public JTextField getTxtOrgaoExpeditor() {
		return txtOrgaoExpeditor;
	}

	public void setTxtOrgaoExpeditor(JTextField txtOrgaoExpeditor) {
		this.txtOrgaoExpeditor = txtOrgaoExpeditor;
	}

	public JTextField getTxtUF() {
		return txtUF;
	}

	public void setTxtUF(JTextField txtUF) {
		this.txtUF = txtUF;
	}

	public JTextField getTxtEmail() {
		return txtEmail;
	}

	public void setTxtEmail(JTextField txtEmail) {
		this.txtEmail = txtEmail;
	}

	public JTextField getTxtCei() {
		return txtCei;
	}

	public void setTxtCei(JTextField txtCei) {
		this.txtCei = txtCei;
	}

	public JTextField getTxtNomePessoaFisicaResponsavel() {
		return txtNomePessoaFisicaResponsavel;
	}

	public void setTxtNomePessoaFisicaResponsavel(
			JTextField txtNomePessoaFisicaResponsavel) {
		this.txtNomePessoaFisicaResponsavel = txtNomePessoaFisicaResponsavel;
	}

	public JTextField getTxtTituloEleitor() {
		return txtTituloEleitor;
	}

	public void setTxtTituloEleitor(JTextField txtTituloEleitor) {
		this.txtTituloEleitor = txtTituloEleitor;
	}

	public JTextField getTxtZonaEleitoral() {
		return txtZonaEleitoral;
	}

	public void setTxtZonaEleitoral(JTextField txtZonaEleitoral) {
		this.txtZonaEleitoral = txtZonaEleitoral;
	}

	public JTextField getTxtSecao() {
		return txtSecao;
	}

	public void setTxtSecao(JTextField txtSecao) {
		this.txtSecao = txtSecao;
	}

	public JTextField getTxtMunicipioUFEleitor() {
		return txtMunicipioUFEleitor;
	}

	public void setTxtMunicipioUFEleitor(JTextField txtMunicipioUFEleitor) {
		this.txtMunicipioUFEleitor = txtMunicipioUFEleitor;
	}

	public JTextField getTxtCpfPessoaFisicaResponsavel() {
		return txtCpfPessoaFisicaResponsavel;
	}

	public void setTxtCpfPessoaFisicaResponsavel(
			JTextField txtCpfPessoaFisicaResponsavel) {
		this.txtCpfPessoaFisicaResponsavel = txtCpfPessoaFisicaResponsavel;
	}

	public JTextField getTxtUFOAB() {
		return txtUFOAB;
	}

	public void setTxtUFOAB(JTextField txtUFOAB) {
		this.txtUFOAB = txtUFOAB;
	}

	/**
	 * 
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Any exception thrown while the window is built, such as one from loading the header
		// image, is printed and the program continues.
		try {
			IDadosCertificadoView dialog = new IDadosCertificadoView();
			// The window is not made modal here, so setVisible returns at once. DISPOSE_ON_CLOSE
			// frees the window when its close box is used.
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Throws NullPointerException at the first getter call if dados is null. A getter that returns
	 * null leaves the matching field empty, because JTextField treats setText(null) as empty text.
	 */
	public IDadosCertificadoView(DadosCertificadoForm dados) {
		// The values and the modal display go to this new inner instance. The object under
		// construction keeps no components and has no fields assigned.
		IDadosCertificadoView dialog = new IDadosCertificadoView();
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Modality has to be set before setVisible. At the end of this constructor,
		// setVisible(true) blocks until the window is closed, for example by OK, so the
		// constructor returns only after the user has closed the window.
		dialog.setModal(true);
		// With a null argument, the window is centered on the screen, which overrides the 100,100
		// position given by setBounds in the no-argument constructor.
		dialog.setLocationRelativeTo(null);

		dialog.getTxtCpfCnpj().setText(dados.getCpfCnpj());
		dialog.getTxtRazaoSocial().setText(dados.getNome());
		dialog.getTxtDataNascimento().setText(dados.getDataNascimento());
		dialog.getTxtPisPasep().setText(dados.getPisPasep());
		dialog.getTxtRG().setText(dados.getRg());
		dialog.getTxtOrgaoExpeditor().setText(dados.getOrgaoExpeditor());
		dialog.getTxtUF().setText(dados.getUf());
		dialog.getTxtEmail().setText(dados.getEmail());
		dialog.getTxtTipoCertificado().setText(dados.getTipoCertificado());
		dialog.getTxtDataVencimento().setText(dados.getDataVencimento());
		dialog.getTxtCei().setText(dados.getCei());
		dialog.getTxtNomePessoaFisicaResponsavel().setText(
				dados.getNomePessoaFisicaResponsavel());
		dialog.getTxtCpfPessoaFisicaResponsavel().setText(
				dados.getCpfPessoaFisicaResponsavel());
		dialog.getTxtNumeroOab().setText(dados.getNumeroOAB());
		dialog.getTxtUFOAB().setText(dados.getUfOAB());

		// Every field is filled before the window is shown, so the user never sees the fields
		// empty.
		dialog.setVisible(true);
	}

	public IDadosCertificadoView() {

		setTitle("Dados do certificado");
		// The height of 551 has to cover the last row of fields, which ends at y 463 inside
		// contentPanel, plus the title bar and the button pane.
		setBounds(100, 100, 485, 551);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBackground(Color.WHITE);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		// Running y coordinate for each row: the label goes at this value and its field at value +
		// 25, with a height of 20. The values run 11 for the image, 100 for the title, then 138,
		// 194, 250, 306, 362 and 418 for the field rows. A short holds these values easily, and +=
		// casts back to short without an explicit cast.
		short posicaoAltura = 11;
		
		JLabel label = new JLabel("");
		// The leading slash resolves the path from the root of the classpath rather than from the
		// package of this class.
		label.setIcon(new ImageIcon(IDadosCertificadoView.class.getResource("/br/com/welravio/trayicon/view/topo.png")));
		label.setBounds(10, posicaoAltura, 277, 78);
		contentPanel.add(label);
		

		// 11 + 78 (image height) = 89, so the title at 100 leaves an 11-pixel gap below the image.
		posicaoAltura += 89;

		JLabel lblDadosDoCertificado = new JLabel(
				"Dados do Certificado");
		lblDadosDoCertificado.setFont(new Font("Tahoma", Font.BOLD, 13));
		lblDadosDoCertificado.setHorizontalAlignment(SwingConstants.CENTER);
		lblDadosDoCertificado.setBounds(10, posicaoAltura, 449, 14);
		contentPanel.add(lblDadosDoCertificado);

		// The jump from the title row at 100 to the first field row at 138 leaves room below the
		// 14-pixel-high title.
		posicaoAltura += 38;

		JLabel lblCpfcnpj = new JLabel("CPF/CNPJ");
		lblCpfcnpj.setBounds(20, posicaoAltura, 122, 14);
		contentPanel.add(lblCpfcnpj);

		txtCpfCnpj = new JTextField();
		// Fields are non-editable because the window only displays values. Their text can still be
		// selected and copied.
		txtCpfCnpj.setEditable(false);
		txtCpfCnpj.setBounds(20, posicaoAltura + 25, 122, 20);
		contentPanel.add(txtCpfCnpj);
		// The column count only sets the preferred size. Under the null layout, the 122 x 20
		// bounds decide the size that is shown.
		txtCpfCnpj.setColumns(10);

		JLabel lblRazoSocialnome = new JLabel("Razão Social/Nome");
		lblRazoSocialnome.setBounds(152, posicaoAltura, 307, 14);
		contentPanel.add(lblRazoSocialnome);

		txtRazaoSocial = new JTextField();
		txtRazaoSocial.setEditable(false);
		txtRazaoSocial.setColumns(10);
		// The wide fields start at x 152 and end at 152 + 307 = 459, which is the common right
		// edge of all rows.
		txtRazaoSocial.setBounds(152, posicaoAltura + 25, 307, 20);
		contentPanel.add(txtRazaoSocial);
		
		// Each row then advances 56 pixels: 25 to the field, 20 for its height, and 11 of spacing.
		posicaoAltura += 56;

		JLabel lblCpfPFR = new JLabel("Cpf P.F. Relacionada");
		lblCpfPFR.setBounds(20, posicaoAltura, 122, 14);
		contentPanel.add(lblCpfPFR);

		txtCpfPessoaFisicaResponsavel = new JTextField();
		txtCpfPessoaFisicaResponsavel.setEditable(false);
		txtCpfPessoaFisicaResponsavel.setBounds(20, posicaoAltura + 25, 122, 20);
		contentPanel.add(txtCpfPessoaFisicaResponsavel);
		txtCpfPessoaFisicaResponsavel.setColumns(10);

		JLabel lblNomePessoaRelacionada = new JLabel("Nome Pessoa Física Relacionada");
		lblNomePessoaRelacionada.setBounds(152, posicaoAltura, 307, 14);
		contentPanel.add(lblNomePessoaRelacionada);

		txtNomePessoaFisicaResponsavel = new JTextField();
		txtNomePessoaFisicaResponsavel.setEditable(false);
		txtNomePessoaFisicaResponsavel.setColumns(10);
		txtNomePessoaFisicaResponsavel.setBounds(152, posicaoAltura + 25, 307, 20);
		contentPanel.add(txtNomePessoaFisicaResponsavel);

		posicaoAltura += 56;
		JLabel lblDataDeNascimento = new JLabel("Data de Nascimento");
		lblDataDeNascimento.setBounds(20, posicaoAltura, 122, 14);
		contentPanel.add(lblDataDeNascimento);

		txtDataNascimento = new JTextField();
		txtDataNascimento.setEditable(false);
		txtDataNascimento.setColumns(10);
		txtDataNascimento.setBounds(20, posicaoAltura + 25, 122, 20);
		contentPanel.add(txtDataNascimento);

		JLabel lblPispasep = new JLabel("NIS, PIS, PASEP ou CI");
		// This row is split into three columns, at x 20, 154 and 359. The last column, 100 wide,
		// ends at 459 like the other rows.
		lblPispasep.setBounds(154, posicaoAltura, 195, 14);
		contentPanel.add(lblPispasep);

		txtPisPasep = new JTextField();
		txtPisPasep.setEditable(false);
		txtPisPasep.setColumns(10);
		txtPisPasep.setBounds(154, posicaoAltura + 25, 195, 20);
		contentPanel.add(txtPisPasep);

		JLabel lblCei = new JLabel("CEI");
		lblCei.setBounds(359, posicaoAltura, 100, 14);
		contentPanel.add(lblCei);

		txtCei = new JTextField();
		txtCei.setEditable(false);
		txtCei.setColumns(10);
		txtCei.setBounds(359, posicaoAltura + 25, 100, 20);
		contentPanel.add(txtCei);

				
		posicaoAltura += 56;
		JLabel lblRg = new JLabel("RG");
		lblRg.setBounds(20, posicaoAltura, 110, 14);
		contentPanel.add(lblRg);

		txtRG = new JTextField();
		txtRG.setEditable(false);
		txtRG.setColumns(10);
		txtRG.setBounds(20, posicaoAltura + 25, 122, 20);
		contentPanel.add(txtRG);

		JLabel lblOrgoExpeditor = new JLabel("Orgão Expeditor");
		// Five columns share this row: 20, 150, 250, 300 and 409. The UF OAB column, 51 wide, ends
		// at 460.
		lblOrgoExpeditor.setBounds(150, posicaoAltura, 92, 14);
		contentPanel.add(lblOrgoExpeditor);

		txtOrgaoExpeditor = new JTextField();
		txtOrgaoExpeditor.setEditable(false);
		txtOrgaoExpeditor.setColumns(10);
		txtOrgaoExpeditor.setBounds(150, posicaoAltura + 25, 92, 20);
		contentPanel.add(txtOrgaoExpeditor);

		JLabel lblUf = new JLabel("UF");
		lblUf.setBounds(250, posicaoAltura, 42, 14);
		contentPanel.add(lblUf);

		txtUF = new JTextField();
		txtUF.setEditable(false);
		txtUF.setColumns(10);
		txtUF.setBounds(250, posicaoAltura + 25, 42, 20);
		contentPanel.add(txtUF);

		JLabel lblNumeroDaOab = new JLabel("Número OAB");
		lblNumeroDaOab.setBounds(300, posicaoAltura, 101, 14);
		contentPanel.add(lblNumeroDaOab);

		txtNumeroOab = new JTextField();
		txtNumeroOab.setEditable(false);
		txtNumeroOab.setColumns(10);
		txtNumeroOab.setBounds(300, posicaoAltura + 25, 101, 20);
		contentPanel.add(txtNumeroOab);

		JLabel lblUFDaOab = new JLabel("UF OAB");
		lblUFDaOab.setBounds(409, posicaoAltura, 51, 14);
		contentPanel.add(lblUFDaOab);

		txtUFOAB = new JTextField();
		txtUFOAB.setEditable(false);
		txtUFOAB.setColumns(10);
		txtUFOAB.setBounds(409, posicaoAltura + 25, 51, 20);
		contentPanel.add(txtUFOAB);

		posicaoAltura += 56;

		JLabel lblCertificado = new JLabel("E-mail");
		lblCertificado.setBounds(20, posicaoAltura, 122, 14);
		contentPanel.add(lblCertificado);

		txtEmail = new JTextField();
		txtEmail.setEditable(false);
		txtEmail.setColumns(10);
		// A single field fills the row: 20 + 439 = 459.
		txtEmail.setBounds(20, posicaoAltura + 25, 439, 20);
		contentPanel.add(txtEmail);
		
		posicaoAltura += 56;
		JLabel lblTipoDeCertificado = new JLabel("Tipo de Certificado");
		lblTipoDeCertificado.setBounds(20, posicaoAltura, 122, 14);
		contentPanel.add(lblTipoDeCertificado);

		txtTipoCertificado = new JTextField();
		txtTipoCertificado.setEditable(false);
		txtTipoCertificado.setColumns(10);
		txtTipoCertificado.setBounds(20,  posicaoAltura + 25, 122, 20);
		contentPanel.add(txtTipoCertificado);

		JLabel lblDataDeVencimento = new JLabel("Data de Vencimento");
		lblDataDeVencimento.setBounds(152, posicaoAltura, 122, 14);
		contentPanel.add(lblDataDeVencimento);

		txtDataVencimento = new JTextField();
		txtDataVencimento.setEditable(false);
		txtDataVencimento.setColumns(10);
		txtDataVencimento.setBounds(152, posicaoAltura + 25, 122, 20);
		contentPanel.add(txtDataVencimento);

		JPanel buttonPane = new JPanel();
		// The button pane uses a right-aligned flow layout, so the OK button stays at the right
		// edge if the window is resized.
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Disposes this window. For the modal instance this ends the blocking setVisible
				// call in the DadosCertificadoForm constructor.
				dispose();
			}
		});
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		// As the root pane's default button, OK is activated when Enter is pressed anywhere in the
		// window, which closes it.
		getRootPane().setDefaultButton(okButton);
	}

}
