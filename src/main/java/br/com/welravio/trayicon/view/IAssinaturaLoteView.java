/*
 * Shows the documents registered under a protocol in a Swing frame and signs them in a batch on a
 * thread pool. The two-argument constructor first builds every component through the no-argument
 * constructor, then queries ConsultaServicoRest on the calling thread and fills the table. The
 * signing button is enabled only when that query returns documents. Pressing it initialises
 * SinalizadorStatusProcessamento with this frame, the document count, the wait label, the progress
 * bar and the protocol, stamps the shared certificate with a date, and submits one
 * ProcessadorArquivo per document. The window's own close control does nothing; Fechar sets
 * fechado and disposes the frame.
 */
package br.com.welravio.trayicon.view;

import br.com.welravio.applet.negocio.IOperacao;
import br.com.welravio.plugin.assinador.util.ProcessadorArquivo;
import br.com.welravio.trayicon.form.ArquivoForm;
import br.com.welravio.trayicon.main.TrayIconAssinador;
import br.com.welravio.trayicon.util.ConsultaServicoRest;
import br.com.welravio.trayicon.util.SinalizadorStatusProcessamento;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Tela de processos do assinador em lote.
 */
public class IAssinaturaLoteView extends JFrame {

	private JTextField txtNumeroProtocolo;
	private JTable table;
	private JProgressBar progressBar;
	private JLabel lblAguardeUmMomento;
	/**
	 * Holds this frame for the signing handler, which passes it to SinalizadorStatusProcessamento;
	 * it is assigned only at the end of the two-argument constructor, so a frame built with the
	 * no-argument constructor alone leaves it null.
	 */
	private IAssinaturaLoteView mySelf;
	private String protocolo;
	/**
	 * Starts false in the two-argument constructor and changes only through the setter; nothing in
	 * this class reads it except the getter.
	 */
	private boolean confirmaAssinatura;
	private JLabel lblTotalDocs;
	private IOperacao operacao;
	/**
	 * Set to true just before the frame disposes itself through Fechar, so code polling isFechado
	 * can tell the user closed the window.
	 */
	private boolean fechado = false;
	private JTextField txtCertificado;
	/**
	 * Replaced by the service result; the signing handler submits one task per entry and uses its
	 * size as the total.
	 */
	private List<ArquivoForm> listaDocumentos;
	private JButton btnAssinarDocumentos;

	/**
	 * Construtor.
	 *
	 * @param protocolo the protocolo
	 * @param operacao the operacao
	 */
	public IAssinaturaLoteView(final String protocolo,
			final IOperacao operacao) {
		// Must run first: every component dereferenced below is created there.
		this();
		if (TrayIconAssinador.isDebugar()) {
			System.out.println("br.com.welravio.trayicon.view.IAssinaturaLoteView.IAssinaturaLoteView(String, IOperacao)");

		}
		this.protocolo = protocolo;
		this.operacao = operacao;
		this.listaDocumentos = new ArrayList<ArquivoForm>();
		this.progressBar.setVisible(false);
		this.lblAguardeUmMomento.setVisible(false);
		this.confirmaAssinatura = false;
		this.txtNumeroProtocolo.setText(this.protocolo);
		
		// Sits outside the try, so a null operacao or certificate throws to the caller instead of
		// being shown in a dialog.
		this.txtCertificado.setText(this.operacao.getCertificado().getNome());
		this.lblTotalDocs.setText("Aguarde consultando documentos referentes ao protocolo...");
		this.btnAssinarDocumentos.setEnabled(false);
		// The query runs synchronously inside the constructor, so the caller waits until the
		// service answers or fails.
		ConsultaServicoRest consulta = new ConsultaServicoRest();
		try {
			this.listaDocumentos = consulta.consultarArquivos(protocolo);

			// A null result would throw here and end in the catch below, leaving the button
			// disabled and the waiting text in place.
			if (this.listaDocumentos.size() > 0) {

				this.carregarItensLista(this.listaDocumentos);
				this.btnAssinarDocumentos.setEnabled(true);
				this.lblTotalDocs.setText(this.listaDocumentos.size()
						+ " documento(s) encontrado(s)");

			} else {
				// An empty list keeps the button disabled, so the handler never starts a batch
				// with zero documents.
				this.lblTotalDocs
						.setText("N\u00e3o foi encontrado nenhum documento para assinar.");
			}

		} catch (Exception ex) {
			// Reports the exception class, its message and the class, method and line of the first
			// stack frame; the signing button stays disabled.
			JOptionPane.showMessageDialog(null, ex.getClass().getName() + " : " + ex.getMessage() + "\n pilha " + ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName() + " : linha " + ex.getStackTrace()[0].getLineNumber());

		}
		this.mySelf = this;

	}

	/**
	 * Carrega itens da lista.
	 *
	 * @param listaDocumentos the lista documentos
	 */
	private void carregarItensLista(final List<ArquivoForm> listaDocumentos) {

		// The model is created with one row per document, so the loop fills pre-allocated rows by
		// index instead of appending them.
		DefaultTableModel dados = new DefaultTableModel(new String[] {
				"Numero Documento", "CPF/CNPJ", "Nome/Raz\u00e3o",
				"Tipo de Documento" }, listaDocumentos.size()) {
			// Every column is read-only; the table only displays the batch.
			boolean[] columnEditables = new boolean[] {false, false, false, false};
			
			@Override
			public boolean isCellEditable(final int row, final int column) {
				return this.columnEditables[column];
			}
		};
		int totalRegistros = listaDocumentos.size();

		for (int i = 0; i < totalRegistros; i++) {
			ArquivoForm aux = listaDocumentos.get(i);
			dados.setValueAt(aux.getNomeArquivo(), i, 0);
			dados.setValueAt(aux.getCpfCnpj(), i, 1);
			dados.setValueAt(aux.getRazao(), i, 2);
			dados.setValueAt(aux.getTipoArquivo(), i, 3);
		}

		// Replacing the model makes JTable rebuild its columns from the model, which discards the
		// widths set in the no-argument constructor.
		this.table.setModel(dados);
		this.getContentPane().repaint();
		// Reapplies those same widths after the rebuild.
		this.table.getColumnModel().getColumn(0).setPreferredWidth(124);
		this.table.getColumnModel().getColumn(1).setPreferredWidth(117);
		this.table.getColumnModel().getColumn(2).setPreferredWidth(204);
		this.table.getColumnModel().getColumn(3).setPreferredWidth(135);

	}

	/**
	 * Seta o fechado.
	 *
	 * @param fechado the new fechado
	 */
	public void setFechado(final boolean fechado) {
		this.fechado = fechado;
	}

	/**
	 * Checks if is fechado.
	 *
	 * @return true, if is fechado
	 */
	public boolean isFechado() {
		return this.fechado;
	}

	/**
	 * Obtém the progress bar.
	 *
	 * @return the progress bar
	 */
	public JProgressBar getProgressBar() {
		return this.progressBar;
	}

	/**
	 * Checks if is confirma assinatura.
	 *
	 * @return true, if is confirma assinatura
	 */
	public boolean isConfirmaAssinatura() {
		return this.confirmaAssinatura;
	}

	/**
	 * Seta o confirma assinatura.
	 *
	 * @param value the new confirma assinatura
	 */
	public void setConfirmaAssinatura(final boolean value) {
		this.confirmaAssinatura = value;
	}

	/**
	 * Launch the application.
	 *
	 * @param args the arguments
	 */
	public static void main(final String[] args) {
		// Builds the frame on the event dispatch thread with the no-argument constructor, so
		// protocolo, operacao and the document list stay null and the signing button stays
		// disabled.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					IAssinaturaLoteView frame = new IAssinaturaLoteView();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Construtor.
	 */
	public IAssinaturaLoteView() {
		if (TrayIconAssinador.isDebugar()) {
			System.out.println("br.com.welravio.trayicon.view.IAssinaturaLoteView.IAssinaturaLoteView()");

		}
		getContentPane().setBackground(Color.WHITE);
		JLabel label = new JLabel("");
		// The path is resolved from the classpath root, so the image must be packaged under this
		// package's folder.
		label.setIcon(new ImageIcon(IAssinaturaLoteView.class
				.getResource("/br/com/welravio/trayicon/view/topo.png")));
		label.setBounds(10, 11, 277, 78);

		JLabel lblAssinaturaDeDocumentos = new JLabel(
				"Assinatura de Documentos em Lote");
		lblAssinaturaDeDocumentos.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinaturaDeDocumentos
				.setFont(new Font("Tahoma", Font.BOLD, 13));

		JLabel lblNumeroDoProtocolo = new JLabel("Numero do protocolo:");

		this.txtNumeroProtocolo = new JTextField();
		this.txtNumeroProtocolo.setEditable(false);
		this.txtNumeroProtocolo.setEnabled(false);
		this.txtNumeroProtocolo.setColumns(10);
		JScrollPane scrollPane = new JScrollPane();
		JButton btnFechar = new JButton("Fechar");
		btnFechar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The flag is set before dispose so anything checking isFechado sees the closed
				// state.
				IAssinaturaLoteView.this.fechado = true;
				IAssinaturaLoteView.this.dispose();
			}
		});
		this.btnAssinarDocumentos = new JButton("Assinar Documentos");
		this.btnAssinarDocumentos.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				try {
					// Disabled first, so a second click cannot submit the same documents twice.
					IAssinaturaLoteView.this.btnAssinarDocumentos.setEnabled(false);
					new ConsultaServicoRest();
					
					// Runs before any task is submitted, so the tracker already holds the total
					// count when the first ProcessadorArquivo can start.
					SinalizadorStatusProcessamento.iniciarValores(IAssinaturaLoteView.this.mySelf, IAssinaturaLoteView.this.listaDocumentos.size(), IAssinaturaLoteView.this.lblAguardeUmMomento, IAssinaturaLoteView.this.progressBar, IAssinaturaLoteView.this.protocolo);

					int numOfCores = Runtime.getRuntime().availableProcessors();
					System.out.println("numOfCores: " + numOfCores);
					
					// Um nucleo a menos que o total, com no minimo uma thread
					ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, numOfCores - 1));
					
					// Every ProcessadorArquivo receives the same operacao, so the whole batch
					// shares one certificate object carrying this single date.
					IAssinaturaLoteView.this.operacao.getCertificado().setDataAssinatura(new Date());
					
					for (ArquivoForm arquivo : IAssinaturaLoteView.this.listaDocumentos) {
						ProcessadorArquivo processador = new ProcessadorArquivo(IAssinaturaLoteView.this.operacao, arquivo);
						// execute only queues the task; the handler does not wait, so the event
						// dispatch thread stays free while documents are signed.
						executor.execute(processador);	
					}					
					// Lets already queued tasks run to completion while accepting no new ones; it
					// does not block.
					executor.shutdown();					
				} catch (Exception ex) {
					ex.printStackTrace();
					// Exceptions raised while setting up the batch are printed and shown in a
					// dialog; the button stays disabled afterwards.
					JOptionPane.showMessageDialog(null, ex.getClass().getName() + " : " + ex.getMessage() + "\n pilha " + ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName() + " : linha " + ex.getStackTrace()[0].getLineNumber());
				}
			}
		});
		// Stays disabled until the two-argument constructor finds at least one document.
		this.btnAssinarDocumentos.setEnabled(false);
		// Default text for a frame with no documents; the two-argument constructor overwrites it.
		this.lblTotalDocs = new JLabel("N\u00e3o existe nenhum documento para assinar.");
		lblTotalDocs.setForeground(Color.RED);
		this.lblTotalDocs.setFont(new Font("Tahoma", Font.PLAIN, 11));
		// Hidden by the two-argument constructor together with the progress bar.
		this.lblAguardeUmMomento = new JLabel(
				"Assinando documentos digitalmente, aguarde.");
		this.progressBar = new JProgressBar();

		JLabel lblCertificadoSelecionado = new JLabel("Certificado Selecionado:");

		this.txtCertificado = new JTextField();
		this.txtCertificado.setEnabled(false);
		this.txtCertificado.setEditable(false);
		this.txtCertificado.setColumns(10);
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		// Columns stack vertically at the left inset, with Fechar and the signing button pushed
		// apart on one row and the protocol and certificate fields side by side.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblAssinaturaDeDocumentos, GroupLayout.DEFAULT_SIZE, 504, Short.MAX_VALUE)
						.addComponent(scrollPane, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 514, Short.MAX_VALUE)
						.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
							.addComponent(btnFechar)
							.addPreferredGap(ComponentPlacement.RELATED, 320, Short.MAX_VALUE)
							.addComponent(btnAssinarDocumentos))
						.addComponent(progressBar, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 514, Short.MAX_VALUE)
						.addComponent(label, GroupLayout.PREFERRED_SIZE, 277, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblTotalDocs)
						.addComponent(lblAguardeUmMomento)
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(lblNumeroDoProtocolo)
								.addComponent(txtNumeroProtocolo, GroupLayout.PREFERRED_SIZE, 142, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(lblCertificadoSelecionado, GroupLayout.PREFERRED_SIZE, 166, GroupLayout.PREFERRED_SIZE)
								.addComponent(txtCertificado, GroupLayout.DEFAULT_SIZE, 350, Short.MAX_VALUE))))
					.addContainerGap())
		);
		// Top to bottom: image, title, protocol and certificate, a 130-pixel table, status labels,
		// a stretchable gap, progress bar, then the buttons aligned on their baseline.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(4)
					.addComponent(label, GroupLayout.PREFERRED_SIZE, 78, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblAssinaturaDeDocumentos)
					.addGap(18)
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING, false)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblNumeroDoProtocolo)
							.addGap(5)
							.addComponent(txtNumeroProtocolo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblCertificadoSelecionado)
							.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(txtCertificado, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblTotalDocs)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblAguardeUmMomento)
					.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnFechar)
						.addComponent(btnAssinarDocumentos))
					.addContainerGap())
		);

		this.table = new JTable();
		// Starts empty with the same four headers that carregarItensLista later uses.
		this.table.setModel(new DefaultTableModel(new Object[][] {},
				new String[] { "Numero Documento", "CPF/CNPJ", "Nome/Raz\u00e3o",
						"Tipo de Documento" }));
		this.table.getColumnModel().getColumn(0).setPreferredWidth(124);
		this.table.getColumnModel().getColumn(1).setPreferredWidth(117);
		this.table.getColumnModel().getColumn(2).setPreferredWidth(204);
		this.table.getColumnModel().getColumn(3).setPreferredWidth(135);
		scrollPane.setViewportView(this.table);
		// Applied after the table is placed in the scroll pane, which the layout already
		// references.
		getContentPane().setLayout(groupLayout);

		this.setResizable(false);
		this.setTitle("Assinatura de documentos em lote...");
		// Fixed 528 by 433 window that cannot be resized, matching the sizes used in the layout.
		this.setBounds(100, 100, 528, 433);
		// The title-bar close does nothing, so Fechar is the path in this class that sets fechado
		// and disposes.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	}
}
