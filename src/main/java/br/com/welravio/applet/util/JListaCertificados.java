/*
 * A dialog that shows certificate aliases in a one-column table and records which certificate the
 * user picked. The caller sets listaCertificados, calls preencherTabela to build the rows from it,
 * and shows the dialog. Selecting a row stores the matching list element in certificadoSelecionado
 * and enables Selecionar. Pressing Selecionar sets fechado to true and disposes the window, after
 * which the caller reads isFechado and getCertificadoSelecionado. Table rows map to list positions
 * by index, so the list must not change between filling the table and the user's selection.
 */
package br.com.welravio.applet.util;

import br.com.welravio.applet.negocio.ICertificado;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class JListaCertificados extends JDialog {

	private JPanel contentPane;
	private JTable table;
	
	/**
	 * Source of the table rows: row i shows the alias of element i and selects element i.
	 */
	private List<ICertificado> listaCertificados;

	private JButton btnSelecionar;

	/**
	 * Self reference set in the constructor so that the anonymous listeners and preencherTabela
	 * can reach the dialog.
	 */
	private JListaCertificados frame;
	
	/**
	 * Becomes true only when Selecionar is pressed; closing the window any other way leaves it
	 * false, which lets callers tell a confirmed choice from a cancelled one.
	 */
	private boolean fechado = false;
	
	/**
	 * Keeps the last row chosen even after the selection is cleared, so read it together with
	 * isFechado.
	 */
	private ICertificado certificadoSelecionado = null;
	private JLabel lblNewLabel_1;
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the dialog on the Swing event thread; with no list set, the table stays
		// empty.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					JListaCertificados frame = new JListaCertificados();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	

	/**
	 * @return the frame
	 */
	public JListaCertificados getFrame() {
		return frame;
	}

	/**
	 * @param fechado the fechado a ser setado
	 */
	public void setFechado(boolean fechado) {
		this.fechado = fechado;
	}

	/**
	 * @return the fechado
	 */
	public boolean isFechado() {
		return fechado;
	}

	/**
	 * @return the certificadoSelecionado
	 */
	public ICertificado getCertificadoSelecionado() {
		return certificadoSelecionado;
	}

	/**
	 * @param listaCertificados the listaCertificados to set
	 */
	public void setListaCertificados(List<ICertificado> listaCertificados) {
		this.listaCertificados = listaCertificados;
	}
	
	/**
	 * @return the listaCertificados
	 */
	public List<ICertificado> getListaCertificados() {
		return listaCertificados;
	}
	
	public void preencherTabela() {
		// The model is created with listaCertificados.size() empty rows, which are then filled by
		// index, so the list must be set before this call. For example, three certificates give
		// rows 0 to 2 holding their aliases.
		DefaultTableModel dados = new DefaultTableModel(new String[]{"Certificado"}, listaCertificados.size()) {
			// The model has only column 0, so only the first entry of this array is read, and
			// every cell is read-only.
			boolean[] columnEditables = new boolean[] {
					false, false, false, false
			};
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		}; // Fim do DefaultTableModel;
		
		int totalRegistros = listaCertificados.size();
		
		for (int i = 0; i < totalRegistros; i++) {
			ICertificado aux = listaCertificados.get(i);
			
			dados.setValueAt(aux.getAlias(), i, 0);
			
		} // Fim do for
		
		// Replacing the model removes any rows shown before.
		table.setModel(dados);
		frame.getContentPane().repaint();
	} // Fim do método preencherTabela

	/**
	 * Create the frame.
	 */
	public JListaCertificados() {
		frame = this;
		
		setTitle("Selecione o seu certificado...");
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setBounds(100, 100, 450, 388);
		contentPane = new JPanel();
		contentPane.setBackground(Color.WHITE);
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		
		JLabel lblNewLabel = new JLabel("Selecione o seu certificado na lista abaixo:");
		
		btnSelecionar = new JButton("Selecionar");
		btnSelecionar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evento) {
				// Marks a confirmed choice before disposing; the button is enabled only while a
				// row is selected, so certificadoSelecionado has been set by this point.
				frame.setFechado(true);
				dispose();
			}
		});
		// Stays disabled until the selection listener sees a selected row.
		btnSelecionar.setEnabled(false);
		
		JScrollPane scrollPane = new JScrollPane();
		
		lblNewLabel_1 = new JLabel("");
		// The banner image is loaded as a classpath resource placed beside this class.
		lblNewLabel_1.setIcon(new ImageIcon(JListaCertificados.class.getResource("/br/com/welravio/applet/util/topo.png")));
		GroupLayout gl_contentPane = new GroupLayout(contentPane);
		gl_contentPane.setHorizontalGroup(
			gl_contentPane.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_contentPane.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE)
						.addComponent(lblNewLabel)
						.addComponent(lblNewLabel_1)
						.addComponent(btnSelecionar, GroupLayout.Alignment.TRAILING))
					.addContainerGap())
		);
		gl_contentPane.setVerticalGroup(
			gl_contentPane.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addComponent(lblNewLabel_1)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(lblNewLabel)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 173, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(btnSelecionar)
					.addGap(35))
		);
		
		table = new JTable();
		table.setBorder(new MatteBorder(1, 1, 1, 1, Color.LIGHT_GRAY));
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
		
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// getSelectedRow returns -1 when nothing is selected; in that case the previous
				// certificadoSelecionado is kept but the button is disabled. For example,
				// selecting row 2 stores listaCertificados.get(2).
				if (table.getSelectedRow() != -1) {
					certificadoSelecionado = listaCertificados.get(table.getSelectedRow());
				} // Fim do if
				btnSelecionar.setEnabled(table.getSelectedRow() != -1);
			} // Fim do método valueChanged.
		});
		
		scrollPane.setViewportView(table);
		
		contentPane.setLayout(gl_contentPane);
	} // Fim do construtor JListaCertificados
	
} // Fim da classe JListaCertificados.
