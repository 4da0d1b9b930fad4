/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/** The host's window: the zone chooser (the current tab), its records, the Zone and Plugins
 * menus, the chat line, the transfers and the status line. */
public class UserInterface {
	/** The transfers (DefaultCopier), listed when made. */
	static final Vector transfers = new Vector();
	final JFrame frame = new JFrame("pexit");
	final JComboBox zones = new JComboBox();
	final JComboBox chatPeers = new JComboBox();
	final JTextField chatText = new JTextField(30);
	final JTextArea chatLog = new JTextArea(5, 40);
	final JLabel status = new JLabel(" ");
	private final Vector rows = new Vector();
	private final Vector newRows = new Vector();
	private int[] fields = {};
	private String[] names = {};
	/** Each attached zone's Layout, as last taken from its zone[10], which may hold something else. */
	private final java.util.Hashtable layouts = new java.util.Hashtable();
	private int sortColumn = -1;
	private volatile boolean refreshing;
	private boolean ascending;
	private final AbstractTableModel recordModel = new AbstractTableModel() {
		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return fields.length;
		}

		public String getColumnName(int column) {
			return names[column];
		}

		public Object getValueAt(int row, int column) {
			return ((Object[]) rows.elementAt(row))[fields[column]];
		}

		public boolean isCellEditable(int row, int column) {
			return table() != null;
		}

		/** An edit: startUpdate and saveUpdate, or only saveUpdate for an added row. */
		public void setValueAt(Object value, int row, int column) {
			Object[] record = (Object[]) rows.elementAt(row);
			if (!newRows.removeElement(record)) table().startUpdate(record);
			record = (Object[]) record.clone();
			record[fields[column]] = value;
			table().saveUpdate(record);
			refresh();
		}
	};
	private final AbstractTableModel transferModel = new AbstractTableModel() {
		public int getRowCount() {
			return transfers.size();
		}

		public int getColumnCount() {
			return 3;
		}

		public String getColumnName(int column) {
			return new String[] { "Transfer", "Status", "Progress" }[column];
		}

		public Object getValueAt(int row, int column) {
			DefaultCopier copier = (DefaultCopier) transfers.elementAt(row);
			return column == 0 ? copier.toString() : column == 1 ? copier.getStatus() : copier.at + "/" + copier.max;
		}
	};

	UserInterface() {
		frame.setSize(900, 650);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				for (int i = 0; i < Main.plugins.size(); i++) ((Plugin) Main.plugins.elementAt(i)).shutdown();
			}
		});

		JTable records = new JTable(recordModel);
		records.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int column = records.columnAtPoint(e.getPoint());
				if (table() == null || column < 0) return;
				ascending = column == sortColumn ? !ascending : true;
				table().sort(sortColumn = column, ascending, null);
				refresh();
			}
		});
		JPanel recordButtons = new JPanel();
		recordButtons.add(button("Add", e -> {
			if (table() == null) return;
			newRows.addElement(Main.db.newRecord(Main.db.getZone(getZoneName())));
			refresh();
		}));
		recordButtons.add(button("Delete", e -> {
			if (table() != null && records.getSelectedRow() >= 0) table().deleteRecord((Object[]) rows.elementAt(records.getSelectedRow()));
			refresh();
		}));
		recordButtons.add(button("Clear", e -> {
			if (table() != null) table().clear();
			refresh();
		}));
		JPanel top = new JPanel(new BorderLayout());
		top.add(zones, BorderLayout.NORTH);
		top.add(new JScrollPane(records), BorderLayout.CENTER);
		top.add(recordButtons, BorderLayout.SOUTH);

		JPanel chat = new JPanel(new BorderLayout());
		JPanel line = new JPanel();
		line.add(new JLabel("Chat to"));
		line.add(chatPeers);
		line.add(chatText);
		line.add(button("Send", e -> sendChat()));
		chat.add(line, BorderLayout.NORTH);
		chatLog.setEditable(false);
		chat.add(new JScrollPane(chatLog), BorderLayout.CENTER);

		JTable transferTable = new JTable(transferModel);
		JPanel transfersPanel = new JPanel(new BorderLayout());
		transfersPanel.add(new JScrollPane(transferTable), BorderLayout.CENTER);
		transfersPanel.add(button("Stop", e -> {
			if (transferTable.getSelectedRow() >= 0) ((DefaultCopier) transfers.elementAt(transferTable.getSelectedRow())).setRunning(false);
			refresh();
		}), BorderLayout.EAST);
		JPanel bottom = new JPanel(new GridLayout(2, 1));
		bottom.add(chat);
		bottom.add(transfersPanel);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, bottom);
		split.setDividerLocation(300);
		frame.getContentPane().add(split, BorderLayout.CENTER);
		frame.getContentPane().add(status, BorderLayout.SOUTH);
	}

	private static JButton button(String label, java.awt.event.ActionListener listener) {
		JButton button = new JButton(label);
		button.addActionListener(listener);
		return button;
	}

	/** The zones and peers, and the menus from the loaded plug-ins. */
	void start() {
		Vector zoneRecords = Main.db.getAll(6);
		for (int i = 0; i < zoneRecords.size(); i++) zones.addItem(((Object[]) zoneRecords.elementAt(i))[3]);
		zones.addActionListener(e -> refresh());
		for (int i = 0; i < Main.db.peers.size(); i++) chatPeers.addItem(((Object[]) Main.db.peers.elementAt(i))[3]);
		JMenu zoneMenu = new JMenu("Zone");
		JMenu pluginMenu = new JMenu("Plugins");
		for (int i = 0; i < Main.plugins.size(); i++) {
			Object plugin = Main.plugins.elementAt(i);
			if (plugin instanceof Actionable) {
				Action[] actions = ((Actionable) plugin).getActions();
				for (int j = 0; j < actions.length; j++) {
					Action action = actions[j];
					JMenuItem item = new JMenuItem(action.getLabel());
					item.addActionListener(e -> action.actionPerformed(new ActionEvent(frame, e.getID(), e.getActionCommand())));
					zoneMenu.add(item);
				}
			}
			if (plugin instanceof Configurable) {
				String title;
				try {
					title = (String) plugin.getClass().getField("TITLE").get(null);
				}
				catch (Exception e) {
					title = plugin.getClass().getName();
				}
				String label = "Configure " + title;
				JMenuItem item = new JMenuItem(label);
				item.addActionListener(e -> configure((Configurable) plugin, label));
				pluginMenu.add(item);
			}
		}
		JMenuItem options = new JMenuItem("Options...");
		options.addActionListener(e -> showOptions());
		zoneMenu.add(options);
		JMenuItem parameters = new JMenuItem("Parameters...");
		parameters.addActionListener(e -> showParameters());
		pluginMenu.add(parameters);
		JMenuBar bar = new JMenuBar();
		bar.add(zoneMenu);
		bar.add(pluginMenu);
		frame.setJMenuBar(bar);
		refresh();
	}

	private void configure(Configurable plugin, String label) {
		JPanel box = new JPanel();
		plugin.startConfiguration(box);
		while (JOptionPane.showConfirmDialog(frame, box, label, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			if (plugin.endConfiguration()) return;
		}
	}

	/** Each ZoneExtender's options of the current zone; OK saves the changed ones. */
	private void showOptions() {
		Object[] zone = Main.db.getZone(getZoneName());
		JPanel box = new JPanel(new GridBagLayout());
		Vector extenders = new Vector();
		for (int i = 0; i < Main.plugins.size(); i++) {
			if (!(Main.plugins.elementAt(i) instanceof ZoneExtender)) continue;
			extenders.addElement(Main.plugins.elementAt(i));
			((ZoneExtender) Main.plugins.elementAt(i)).showOption(zone, box, extenders.size() % 2 == 1);
		}
		if (JOptionPane.showConfirmDialog(frame, box, "Options of " + zone[3], JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
		for (int i = 0; i < extenders.size(); i++) {
			ZoneExtender extender = (ZoneExtender) extenders.elementAt(i);
			if (!extender.isChanged(zone)) continue;
			extender.saveOption(zone);
			extender.activated(zone, zone, 1);
		}
		refresh();
	}

	/** The protocol's parameters, label and value; a changed value goes to setParameter. */
	private void showParameters() {
		Vector parameters = Main.db.query(0, new QueryField[] { new QueryField(3, 0x18, Main.protocol.getTitle()) }, -1, 0);
		Vector names = new Vector();
		names.addElement("Parameter");
		names.addElement("Value");
		Vector fields = new Vector();
		fields.addElement(new Integer(6));
		fields.addElement(new Integer(5));
		EditList list = new EditList(parameters, names, fields);
		if (JOptionPane.showConfirmDialog(frame, new JScrollPane(list), "Parameters", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
		if (list.isEditing()) list.getCellEditor().stopCellEditing();
		for (int i = 0; i < list.edits.size(); i++) {
			Object[] edit = (Object[]) list.edits.elementAt(i);
			Object[] record = (Object[]) edit[0];
			if (((Integer) edit[1]).intValue() != 5) continue;
			try {
				Main.protocol.setParameter(record[4], EditList.typed(record[5], edit[2]));
			}
			catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(frame, "Not a number: " + edit[2]);
			}
		}
	}

	/** Sends the chat line to the peer through the chat filters, then shows it as received. */
	void sendChat() {
		String zone = getZoneName();
		String peer = "pex:" + chatPeers.getSelectedItem();
		String text = chatText.getText();
		int encoding = Main.encodingManager == null ? 0 : Main.encodingManager.getEncoding(zone, peer, false);
		Object sent = Main.chatFilter == null ? text : Main.chatFilter.filter(zone, peer, false, Main.getMyUser(), text, null, encoding, true);
		chatLog.append(Main.getMyUser() + " to " + peer + ": " + (sent instanceof String ? sent : "[" + (sent == null ? "not sent" : sent.getClass().getSimpleName()) + "]") + "\n");
		if (sent == null) return;
		Object received = Main.chatFilter == null ? sent : Main.chatFilter.filter(zone, peer, false, peer,
			sent instanceof String ? (String) sent : "encrypted", sent instanceof String ? null : new Object[] { sent }, encoding, false);
		chatLog.append(peer + " received: " + received + "\n");
		chatText.setText("");
	}

	void setStatus(String text) {
		SwingUtilities.invokeLater(() -> status.setText(text));
	}

	/** Shows the current zone's records and the transfers anew, once for the changes queued. */
	public synchronized void refresh() {
		if (refreshing) return;
		refreshing = true;
		SwingUtilities.invokeLater(() -> {
			refreshing = false;
			String zone = getZoneName();
			rows.removeAllElements();
			if (zone != null) rows.addAll(Main.db.getRecords(zone));
			rows.addAll(newRows);
			Object[] zoneRecord = zone == null ? null : Main.db.getZone(zone);
			int[] oldFields = fields;
			String[] oldNames = names;
			if (zoneRecord != null && zoneRecord[10] instanceof Layout) layouts.put(zone, zoneRecord[10]);
			if (table() != null && layouts.get(zone) != null) {
				Field[] values = ((Layout) layouts.get(zone)).values;
				fields = new int[values.length];
				names = new String[values.length];
				for (int i = 0; i < values.length; i++) {
					fields[i] = 3 + i;
					names[i] = values[i].getName();
				}
			}
			else {
				fields = new int[] { 3, 7, 8, 9 };
				names = new String[] { "Name", "User", "Path", "Size" };
			}
			if (java.util.Arrays.equals(oldFields, fields) && java.util.Arrays.equals(oldNames, names)) recordModel.fireTableDataChanged();
			else recordModel.fireTableStructureChanged();
			transferModel.fireTableDataChanged();
		});
	}

	private Table table() {
		return getZoneName() == null ? null : Main.db.getTable(getZoneName());
	}

	private String getZoneName() {
		return (String) zones.getSelectedItem();
	}

	public int getTableNo() {
		return zones.getSelectedIndex();
	}

	public Tab getTab(int table) {
		return new Tab((String) zones.getItemAt(table));
	}

	public Frame getBestFrame(Object source) {
		return frame;
	}

	public Window getBestWindow(Object source) {
		return frame;
	}

	public void bestLocation(Window window, Object owner) {
		window.setLocationRelativeTo(frame);
	}

	public void besideFrame(Window window) {
		window.setLocation(frame.getX() + frame.getWidth() / 2, frame.getY() + 40);
	}

	public static void center(Window window, Component parent) {
		window.setLocationRelativeTo(parent);
	}

	/** A tab of the window: a zone. */
	public static class Tab {
		private final String zone;

		Tab(String zone) {
			this.zone = zone;
		}

		public String getZoneName() {
			return zone;
		}
	}
}
