/*
 * Starts the whole program through GOFsynth.main on its own thread, with prefs.ini written first,
 * and watches the frames it shows: a splash, then the main window with its menus, panel and loaded
 * preferences, then the About box from the Help menu. The test polls the frame list in real time,
 * and afterwards it removes prefs.ini and resets Note.GRIDRES, since both outlive the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** GOFsynth.main with its splash, main window, menus and the About box. */
public class StartTest {
  static { MouseEvent.getMouseModifiersText(0); } // as in GuiTestBase


  /**
   * Returns the showing frame with exactly that title, or null if none shows now, without waiting.
   */
  static JFrame shown(String title) {
    for (Frame f : Frame.getFrames())
      if (f.isShowing() && title.equals(f.getTitle())) return (JFrame) f;
    return null;
  }

  @Test
  public void startShowsSplashThenMainWindowWithPreferencesAndAbout() throws Exception {
    PrintWriter prefs = new PrintWriter("prefs.ini");
    // Tempo 90, grid 8, grid shown and the Green skin, one value a line.
    prefs.println("90\n8\ntrue\nGreen");
    prefs.close();
    Thread main = new Thread(() -> GOFsynth.main(new String[0]));
    long start = System.currentTimeMillis();
    main.start();

    // The splash: an undecorated 300 x 170 window, shown until the main window comes.
    Window splash = null;
    // Polls for up to 3 s, finding the splash by its lack of decoration and its 300 × 170 size.
    while (splash == null && System.currentTimeMillis() - start < 3000) {
      for (Frame f : Frame.getFrames())
        if (f.isShowing() && f.isUndecorated() && f.getWidth() == 300 && f.getHeight() == 170) splash = f;
      Thread.sleep(20);
    }
    assertTrue("splash shown", splash != null);
    assertEquals(null, shown("GOF synth Pro v. 0.61"));
    // main returns only once the main window is set up, and at least 4.7 s since the start means
    // the splash ran its full time.
    main.join(15000);
    assertTrue("splash lasts its four phases", System.currentTimeMillis() - start >= 4700);
    assertFalse(splash.isShowing());

    JFrame f = shown("GOF synth Pro v. 0.61");
    List<String> menus = new ArrayList<String>();
    for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++) menus.add(f.getJMenuBar().getMenu(i).getText());
    assertEquals("[File, Edit, Help]", menus.toString());
    assertTrue(f.getContentPane().isAncestorOf(GOFsynth.panel));
    // At 1024 × 750 the menu bar takes no room from the panel.
    assertEquals(new Dimension(1024, 750), GOFsynth.panel.getSize()); // the menu bar cuts off nothing
    assertEquals(90, GOFsynth.panel.performance.getTempo());
    assertEquals(8, Note.GRIDRES);
    assertTrue(GOFsynth.panel.seqview.showgrid);
    assertEquals(Color.GREEN, GOFsynth.panel.skincolor);
    new File("prefs.ini").delete();
    Note.GRIDRES = 4;

    JMenu help = f.getJMenuBar().getMenu(2);
    final JMenuItem about = help.getItem(0);
    SwingUtilities.invokeAndWait(() -> about.doClick());
    JFrame box = GuiTestBase.window("About GOF synth Pro");
    List<JLabel> labels = GuiTestBase.find(box.getContentPane(), JLabel.class);
    ImageIcon logo = (ImageIcon) labels.get(0).getIcon();
    assertEquals(300, logo.getIconWidth());
    assertTrue(labels.get(1).getText().contains("0.61"));
    SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
  }
}
