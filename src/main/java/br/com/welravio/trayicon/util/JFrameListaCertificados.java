/*
 * Shows a fixed-size window that lists digital certificates by alias in a one-column, read-only
 * table and records which one the user picks. A caller sets the list with setListaCertificados and
 * then calls preencherTabela. Selecting a row stores the matching ICertificado and enables
 * Selecionar. Selecionar closes the window and keeps that choice, while Fechar and the title-bar
 * close clear it. All three set fechado and dispose the frame, and the result is then read through
 * isFechado and getCertificadoSelecionado.
 */
package br.com.welravio.trayicon.util;

import br.com.welravio.applet.negocio.ICertificado;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * 
 * Frame que possibilita ao usuário a escolha de um certificado digital através da janela de listagem.
 * 	
 */
public class JFrameListaCertificados extends JFrame {

	private JPanel contentPane;
	private JTable table;
	private List<ICertificado> listaCertificados;
	private JButton btnSelecionar;
	/**
	 * Self-reference assigned as the constructor's last step. The listeners use it, and they only
	 * run after construction has finished.
	 */
	private JFrameListaCertificados frame;
	/**
	 * Becomes true however the window is closed, which marks the value in certificadoSelecionado
	 * as final.
	 */
	private boolean fechado = false;
	/**
	 * Stays null until a row is selected, and is reset to null when the user closes without
	 * confirming.
	 */
	private ICertificado certificadoSelecionado = null;
	private JLabel lblNewLabel_1;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					JFrameListaCertificados frame = new JFrameListaCertificados();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * @param certificadoSelecionado the certificadoSelecionado to set
	 */
	public void setCertificadoSelecionado(ICertificado certificadoSelecionado) {
		this.certificadoSelecionado = certificadoSelecionado;
	}

	/**
	 * Retorna a instância do frame
	 * @return
	 */
	public JFrameListaCertificados getFrame() {
		return frame;
	}

	/**
	 * Seta o valor do atributo fechado, que indica se a janela foi fechada.
	 * @param fechado
	 */
	public void setFechado(boolean fechado) {
		this.fechado = fechado;
	}
	
	/**
	 * Retorna o valor de fechado
	 * @return
	 */
	public boolean isFechado() {
		return fechado;
	}

	/**
	 * Retorna o objeto certificado selecionado.
	 * @return
	 */
	public ICertificado getCertificadoSelecionado() {
		return certificadoSelecionado;
	}

	/**
	 * Ajusta o valor da lista de certificados para ser utilizado na renderização dos Certificados na tabela.
	 * @param listaCertificados
	 */
	public void setListaCertificados(List<ICertificado> listaCertificados) {
		this.listaCertificados = listaCertificados;
	}
	
	/**
	 * Retorna a lista de certificados digitais da tabela
	 * @return
	 */
	public List<ICertificado> getListaCertificados() {
		return listaCertificados;
	}

	/**
	 * Preenche a tabela com a lista de certificados.
	 */
	public void preencherTabela() {
		// Requires setListaCertificados first. The model is created with one empty row per
		// certificate, and the loop fills it by index so that row i shows the alias of element i.
		// An empty list leaves the table with no rows.
		DefaultTableModel dados =
			new DefaultTableModel(new String[] { "Certificado" }, listaCertificados.size()) {
			
			boolean[] columnEditables = new boolean[] {
				false, false, false, false
			};
			// Every cell is read-only; only index 0 is ever queried because the model has a single
			// column.
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		};
		int totalRegistros = listaCertificados.size();
		for(int i=0; i<totalRegistros; i++) {
			ICertificado aux = listaCertificados.get(i);
			dados.setValueAt(aux.getAlias(), i, 0);
		}
		table.setModel(dados);		
		frame.getContentPane().repaint();
	}
	
	/**
	 * Create the frame.
	 */
	public JFrameListaCertificados() {
		setTitle("Selecione o seu certificado...");
		setResizable(false);
		// The title-bar close is handled by the window listener below, so the selection is cleared
		// and fechado is set before the frame is disposed.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setBounds(100, 100, 450, 388);
		contentPane = new JPanel();
		contentPane.setBackground(Color.WHITE);
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		
		JLabel lblNewLabel = new JLabel("Selecione o seu certificado na lista abaixo:");
		
		this.addWindowListener(new WindowAdapter() {
			/**
			 * Marca a janela como fechada.
			 */
			public void windowClosing(WindowEvent e) {
				// Clearing the choice first means a window closed this way never reports the row
				// that was merely highlighted.
				frame.setCertificadoSelecionado(null);
				frame.setFechado(true);
				dispose();
			}
		});
		
		btnSelecionar = new JButton("Selecionar");
		btnSelecionar.addActionListener(new ActionListener() {
			/**
			 * Marca a janela como fechada, mantendo o certificado selecionado.
			 */
			public void actionPerformed(ActionEvent evento) {
				// Keeps the certificate the selection listener last stored, since this button is
				// enabled only while a row is selected.
				frame.setFechado(true);
				dispose();
			}
		});
		// Disabled until the selection listener sees a selected row.
		btnSelecionar.setEnabled(false);
		
		JScrollPane scrollPane = new JScrollPane();
		
		lblNewLabel_1 = new JLabel("");
		lblNewLabel_1.setIcon(new ImageIcon(JFrameListaCertificados.class.getResource("/br/com/welravio/applet/util/topo.png")));
		
		JButton btnFechar = new JButton("Fechar");
		btnFechar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evento) {
				frame.setCertificadoSelecionado(null);
				frame.setFechado(true);
				dispose();
			}
		});
		GroupLayout gl_contentPane = new GroupLayout(contentPane);
		gl_contentPane.setHorizontalGroup(
			gl_contentPane.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_contentPane.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 414, Short.MAX_VALUE)
						.addComponent(lblNewLabel)
						.addComponent(lblNewLabel_1)
						.addGroup(Alignment.TRAILING, gl_contentPane.createSequentialGroup()
							.addComponent(btnFechar, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED, 252, Short.MAX_VALUE)
							.addComponent(btnSelecionar)))
					.addContainerGap())
		);
		gl_contentPane.setVerticalGroup(
			gl_contentPane.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addComponent(lblNewLabel_1)
					.addPreferredGap(ComponentPlacement.RELATED, 15, Short.MAX_VALUE)
					.addComponent(lblNewLabel)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 173, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(gl_contentPane.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnSelecionar)
						.addComponent(btnFechar))
					.addGap(35))
		);
		
		table = new JTable();
		table.setBorder(new MatteBorder(1, 1, 1, 1, Color.LIGHT_GRAY));
		// Empty placeholder model so the table can be shown before preencherTabela supplies the
		// rows.
		table.setModel(new DefaultTableModel(
			new Object[][] {
			},
			new String[] {
				"Certificado"
			}
		) {
			boolean[] columnEditables = new boolean[] {
				false
			};
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		});
		// Row indexes map straight to list positions because the table has no sorter. When the
		// selection is cleared, the last certificate is kept but Selecionar is disabled, so that
		// certificate cannot be confirmed.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evento) {
				if(table.getSelectedRow() != -1)
					certificadoSelecionado = listaCertificados.get(table.getSelectedRow());
				btnSelecionar.setEnabled(table.getSelectedRow() != -1);
			}
		});
		scrollPane.setViewportView(table);
		contentPane.setLayout(gl_contentPane);
		
		this.frame = this;
	}
}
