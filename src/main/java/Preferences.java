import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

class Preferences {
	
	GUIPanel panel;
	Performance performance;
	SequenceView sequenceview;
	
	
	String gridstrings[] = {"1/4'th note","1/8'th note","1/16'th note","1/32'th note","1/64'th note"};
	
	String skincolorstrings[] =  {"Pink","Green","Blue","Orange"};
	Color skincolors[] = {Color.PINK, Color.GREEN, new Color(140, 192, 255), Color.ORANGE};
	
	String skincolorstring;
	
	/**
	 * 
	 * Preferences constructor
	 * 
	 * @param panel
	 * @param performance
	 * @param sequenceview
	 */
	Preferences(GUIPanel panel, Performance performance, SequenceView sequenceview) {
		this.panel = panel;
		this.performance = performance;
		this.sequenceview = sequenceview;
		
		load();
	}
	
	/**
	 * 
	 * Used to add label/textfield/combobox pairs to the panel that
	 * contains the preferences. The grid width for the next component
	 * is set afterwards.
	 * 
	 * @param panel
	 * @param component
	 * @param layout
	 * @param c
	 * @param last
	 */
	private void addPreferenceComponent(JPanel panel, JComponent component, GridBagLayout layout, GridBagConstraints c, boolean last){
		layout.setConstraints(component, c);
		panel.add(component);		
		// After a label the next component ends the row with REMAINDER; after the last item of a
		// pair, RELATIVE is set for the following label.
		if(last)
			c.gridwidth = GridBagConstraints.RELATIVE;
		else
			c.gridwidth = GridBagConstraints.REMAINDER;
	}
	
	/**
	 * 
	 * Displays an error message for a problem with the tempo setting
	 * 
	 */
	private void tempoerror() {
		JOptionPane.showMessageDialog(null, "Invalid tempo. Choose a number between 12 and 1200 BPM", "Invalid tempo", JOptionPane.ERROR_MESSAGE);
	}
	
	
	/**
	 * 
	 * Loads the preferences from the prefs.ini file
	 * 
	 */
	private void load() {
		try (BufferedReader in = new BufferedReader(new FileReader("prefs.ini"))) {
			// The file holds four lines in fixed order: tempo, grid resolution, show-grid flag,
			// skin color name. save() must write the same order. Any read or parse failure is
			// swallowed, leaving the values set before the failure in place; the file is closed
			// either way.
			int tempo = Integer.parseInt(in.readLine());
			performance.setTempo(tempo);
			Note.GRIDRES = Integer.parseInt(in.readLine());
			// Ticks per grid step are derived from the sequence resolution; for example a
			// resolution of 480 with GRIDRES 8 gives 60 ticks per snap. GRIDRES must already be
			// read before this division.
			Note.TICKSPERSNAP = performance.getSequence().getResolution() / Note.GRIDRES;
			sequenceview.showgrid = Boolean.parseBoolean(in.readLine());
			skincolorstring = in.readLine();
			// An unknown skin name matches nothing and leaves the current colors unchanged; a
			// missing line gives null, which throws and is swallowed by the catch.
			for(int i = 0; i < skincolorstrings.length; i++)
				if(skincolorstring.equals(skincolorstrings[i])) {
					panel.skincolor = skincolors[i];
					sequenceview.skincolor = panel.skincolor;
				}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Saves the preferences to the prefs.ini file.  The prefs.ini file will
	 * be created automatically if not found
	 * 
	 */
	private void save() {
		try {
			PrintWriter out = new PrintWriter(new FileWriter("prefs.ini"));
			out.println(""+performance.getTempo());
			out.println(""+Note.GRIDRES);
			out.println(""+sequenceview.showgrid);
			out.println(""+skincolorstring);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Displays the preferences in a new window
	 * 
	 */
	public void show() {
		GUIPanel mainpanel = panel;
		final JFrame preferencedialog = new JFrame("Preferences");
		preferencedialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		JPanel panel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		panel.setLayout(layout);
		
		/* TEMPO */
		final JTextField tempofield = new JTextField(3);
		tempofield.setText(performance.getTempo()+"");
		
		/* GRID RESOLUTION */
		final JComboBox cbgrid = new JComboBox(gridstrings);
		// Combo box index i corresponds to GRIDRES 2^i, so "1/16'th note" at index 2 maps to
		// GRIDRES 4. The list order must match this power-of-two mapping.
		for(int i = 0; i < gridstrings.length; i++)
			if(Note.GRIDRES == (int)Math.pow(2,i))
				cbgrid.setSelectedItem(gridstrings[i]);
		
		/* SHOW GRID */
		String s[]= {"True","False"};
		final JComboBox cbshowgrid = new JComboBox(s);
		if(sequenceview.showgrid)
			cbshowgrid.setSelectedItem(s[0]);
		else
			cbshowgrid.setSelectedItem(s[1]);
		
		/* SKIN COLOR */
		final JComboBox cbskin = new JComboBox(skincolorstrings);
		// Compares by reference, so only a color taken from skincolors is preselected.
		for(int i = 0; i < skincolorstrings.length; i++)
			if(mainpanel.skincolor == skincolors[i])
				cbskin.setSelectedItem(skincolorstrings[i]);
		
		/* OK AND CANCEL BUTTONS */
		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		
		addPreferenceComponent(panel, new JLabel("Master tempo (BPM):"), layout, c, false); addPreferenceComponent(panel, tempofield, layout, c, true);
		addPreferenceComponent(panel, new JLabel("Grid resolution:"), layout, c, false); addPreferenceComponent(panel, cbgrid, layout, c, true);
		addPreferenceComponent(panel, new JLabel("Show grid lines:"), layout, c, false); addPreferenceComponent(panel, cbshowgrid, layout, c, true);
		addPreferenceComponent(panel, new JLabel("Skin color:"), layout, c, false); addPreferenceComponent(panel, cbskin, layout, c, true);
		addPreferenceComponent(panel, ok, layout, c, false); addPreferenceComponent(panel, cancel, layout, c, true);
		
		/* OK BUTTON LISTENER */
		class OKButtonListener implements ActionListener {
			public void actionPerformed(ActionEvent evt) {
				try{
					int tempo = Integer.parseInt(tempofield.getText());
					// Both bounds are exclusive, so 12 and 1200 themselves are rejected although
					// the message names them. An invalid tempo shows an error but the remaining
					// settings are still applied and saved.
					if(tempo > 12 && tempo < 1200)
						performance.setTempo(tempo);
					else tempoerror();
				}catch(NumberFormatException e){ tempoerror(); }
				String grid = (String)cbgrid.getSelectedItem();
				// Starts at 1 so a selection matching no entry still avoids a division by zero
				// below.
				Note.GRIDRES = 1;
				for(int i = 0; i < gridstrings.length; i++)
					if(grid.equals(gridstrings[i]))
						Note.GRIDRES = (int) Math.pow(2,i);
				Note.TICKSPERSNAP = performance.getSequence().getResolution() / Note.GRIDRES;
				if(((String)cbshowgrid.getSelectedItem()).equals("True"))
					sequenceview.showgrid = true;
				else
					sequenceview.showgrid = false;
				String skin = (String) cbskin.getSelectedItem();
				for(int i = 0; i < skincolorstrings.length; i++)
					if(skin.equals(skincolorstrings[i]))
						mainpanel.skincolor = skincolors[i];
				// The name is kept so save() can write it and load() can map it back to a color.
				skincolorstring = skin;
				
				sequenceview.skincolor = mainpanel.skincolor;
				mainpanel.repaint();
				
				// Saving after applying means the file reflects the accepted tempo, not the
				// rejected text.
				save();
				preferencedialog.dispose();
			}
		}
		ok.addActionListener(new OKButtonListener());
		
		/* CANCEL BUTTON LISTENER */
		class CancelButtonListener implements ActionListener {
			public void actionPerformed(ActionEvent evt) {
				// Closes the window without applying anything; the fields are rebuilt from current
				// values on the next show().
				preferencedialog.dispose();
			}
		}
		cancel.addActionListener(new CancelButtonListener());
		
		preferencedialog.getContentPane().add(panel);
		preferencedialog.pack();
		preferencedialog.setLocationRelativeTo(null);
		preferencedialog.setResizable(false);
		preferencedialog.setVisible(true);
	}
	
	
}
