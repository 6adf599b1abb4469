/*
 * Starts the application. It shows a splash, then builds a fixed-size main window that holds one
 * shared GUIPanel and a menu bar. Each menu item forwards to a method on that panel, to
 * System.exit, or to a separate About window. The panel is a single static instance, so every menu
 * action and the About logo lookup work on the same object.
 */
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class GOFsynth {

	/**
	 * Shown in both the main window title and the About credits.
	 */
	final static String version="0.61";
	
	/**
	 * Created when the class initializes, before main runs; the local action classes in main reach
	 * it directly because it is static.
	 */
	final static GUIPanel panel=new GUIPanel();
		
	/**
	 * Each call builds a new About window with the logo above an HTML credits label.
	 * DISPOSE_ON_CLOSE closes only this window, unlike the main frame's EXIT_ON_CLOSE, so closing
	 * it leaves the program running.
	 */
	private static void showAbout() {
		JFrame f=new JFrame("About GOF synth Pro");
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		JPanel p=new JPanel(new BorderLayout());
        // The logo is looked up as a class-path resource next to GUIPanel's class.
        // Toolkit.getImage loads lazily, and ImageIcon waits for the image so that pack can size
        // the label to it.
        Image img = Toolkit.getDefaultToolkit().getImage(panel.getClass().getResource("logo.jpg"));
		ImageIcon ii=new ImageIcon(img);
		JLabel logo=new JLabel(ii);
		JLabel credits=new JLabel("<html><b>Version:</b> " + version + "<br><b>Programmed by:</b><P STYLE=\"margin-left: 20px\">Alex Sample<br>Robin Example<br>Kim Placeholder<br>Jamie Test</p><BR><I>(C) 2006 GOF</I></html>");
		credits.setFont(new Font("Times",Font.PLAIN,14));
		p.add(logo,BorderLayout.NORTH);
		p.add(credits,BorderLayout.SOUTH);		
		f.getContentPane().add(p);
		f.pack();
		f.setLocationRelativeTo(null);
		f.setResizable(false);
		f.setVisible(true);
	}
	
	public static void main(String[] args) {
		
		// The splash is handled before any window of the main program is built.
		new Splash().doSplash();

		// This only affects frames created after the call, so it applies to the main frame and to
		// every About window.
		JFrame.setDefaultLookAndFeelDecorated(true);
		final JFrame f=new JFrame("GOF synth Pro v. " + version);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JMenuBar menuBar = new JMenuBar();

		JMenu fileMenu = new JMenu("File");
		
		// Each menu item wraps a local AbstractAction subclass whose handler calls one panel
		// method. The text passed to super is the item label, and the null means no icon. The CTRL
		// shortcuts in the labels are label text only: no accelerator is set on these items.
		class NewAction extends AbstractAction {
			public NewAction (String text) {
				super(text,null);
			}
			public void actionPerformed(ActionEvent e) {
				panel.createnew();
			}
		}		
		JMenuItem fileNew = new JMenuItem(new NewAction("New (CTRL-N)"));
		class OpenAction extends AbstractAction {
			public OpenAction (String text) {
				super(text,null);
			}
			public void actionPerformed(ActionEvent e) {
				panel.open();
			}
		}
		JMenuItem fileOpen = new JMenuItem(new OpenAction("Open (CTRL-O)"));
		class SaveAction extends AbstractAction {
			public SaveAction (String text) {
				super(text,null);
			}
			public void actionPerformed(ActionEvent e) {
				panel.save();
			}
		}		
		JMenuItem fileSave = new JMenuItem(new SaveAction("Save (CTRL-S)"));
		class SaveAsAction extends AbstractAction {
			public SaveAsAction (String text) {
				super(text,null);
			}
			public void actionPerformed(ActionEvent e) {
				panel.saveas();
			}
		}		
		JMenuItem fileSaveAs = new JMenuItem(new SaveAsAction("Save As..."));
		class QuitAction extends AbstractAction {
			public QuitAction (String text) {
				super(text,null);
			}
			public void actionPerformed(ActionEvent e) {
				// Ends the JVM at once with status 0, the same outcome as closing the main frame.
				System.exit(0);
			}
		}		
		JMenuItem fileQuit = new JMenuItem(new QuitAction("Quit"));

		JMenu editMenu = new JMenu("Edit");

		class CopyAction extends AbstractAction {
			public CopyAction (String text) {
				super(text,null);
			}
			public void actionPerformed(ActionEvent e) {
				panel.copySelection();
			}
		}		
		JMenuItem editCopy = new JMenuItem(new CopyAction("Copy selection (CTRL-C)"));
		class PasteAction extends AbstractAction {
			public PasteAction (String text) {
				super(text,null);
			}
			public void actionPerformed(ActionEvent e) {
				panel.paste();
			}
		}		
		JMenuItem editPaste = new JMenuItem(new PasteAction("Paste at marker (CTRL-V)"));
		class AmplifyAction extends AbstractAction {
			public AmplifyAction (String text) {
				super(text,null);
			}
			public void actionPerformed(ActionEvent e) {
				panel.amplifySelection();
			}
		}		
		JMenuItem editAmplify = new JMenuItem(new AmplifyAction("Amplify selection"));
		class PreferencesAction extends AbstractAction {
			public PreferencesAction (String text) {
				super(text,null);
			}
			public void actionPerformed(ActionEvent e) {
				panel.showPreferences();
			}
		}		
		JMenuItem editPreferences = new JMenuItem(new PreferencesAction("Preferences"));
		
		JMenu helpMenu = new JMenu("Help");
		class AboutAction extends AbstractAction {
			public AboutAction (String text) {
				super(text,null);
			}
			public void actionPerformed(ActionEvent e) {
				showAbout();
			}
		}		
		JMenuItem helpAbout = new JMenuItem(new AboutAction("About"));
		
		// Items appear in each menu in the order of these add calls, and menus appear left to
		// right in the order they are added to the bar.
		fileMenu.add(fileNew);
		fileMenu.add(fileOpen);
		fileMenu.add(fileSave);
		fileMenu.add(fileSaveAs);
		fileMenu.add(fileQuit);
		editMenu.add(editCopy);
		editMenu.add(editPaste);
		editMenu.add(editAmplify);
		editMenu.add(editPreferences);
		helpMenu.add(helpAbout);
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(helpMenu);
		
		// Packing after adding the panel and the menu bar sizes the window to hold both, so the
		// panel keeps its preferred size.
		f.getContentPane().add(panel);
		f.setJMenuBar(menuBar);
		f.pack();
		f.setLocationRelativeTo(null);
		// Turned off after pack so the window keeps the packed size.
		f.setResizable(false);		
		// Made visible last so the frame first appears already sized and centered.
		f.setVisible(true);
	}
}
