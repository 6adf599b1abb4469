/*
 * Fills and confirms the Preferences window, then checks the panel, the static Note settings and
 * prefs.ini, whose four lines hold tempo, grid, show grid and skin in that order. fill sets the
 * first text field to the tempo and the three combo boxes in turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.Test;

/** The Preferences dialog, prefs.ini and the tempo bounds. */
public class PreferencesTest extends GuiTestBase {

  JFrame fill(String tempo, String grid, String showGrid, String skin) throws Exception {
    panel.showPreferences();
    JFrame dialog = window("Preferences");
    find(dialog, JTextField.class).get(0).setText(tempo);
    List<JComboBox> boxes = find(dialog, JComboBox.class);
    boxes.get(0).setSelectedItem(grid);
    boxes.get(1).setSelectedItem(showGrid);
    boxes.get(2).setSelectedItem(skin);
    return dialog;
  }

  @Test
  public void okAppliesAndSavesPreferencesThatTheNextStartReads() throws Exception {
    // Tempo 90 gives 120 ticks a second, 80 a beat times 1.5; the eighth-note grid stores 2 and a
    // 40-tick snap.
    press(fill("90", "1/8'th note", "True", "Green"), "OK");
    assertEquals(90, panel.performance.getTempo());
    assertEquals(120, panel.performance.TICKSPERSECOND);
    assertEquals(2, Note.GRIDRES);
    assertEquals(40, Note.TICKSPERSNAP);
    assertTrue(panel.seqview.showgrid);
    assertEquals(Color.GREEN, panel.skincolor);
    assertEquals(Color.GREEN, panel.seqview.skincolor);
    assertEquals("[90, 2, true, Green]", Files.readAllLines(Paths.get("prefs.ini")).toString());
    assertTrue(messages.isEmpty());

    // GRIDRES is reset first so that the new panel's 2 can only come from prefs.ini.
    Note.GRIDRES = 4;
    GUIPanel next = new GUIPanel();
    assertEquals(90, next.performance.getTempo());
    assertEquals(2, Note.GRIDRES);
    assertTrue(next.seqview.showgrid);
    assertEquals(Color.GREEN, next.skincolor);
  }

  @Test
  public void tempoOutOfRangeOrNotANumberShowsAnErrorAndKeepsTheTempo() throws Exception {
    // An invalid tempo gives one message and keeps 120, while the grid and skin still apply and
    // the file is written with tempo 120.
    press(fill("5000", "1/4'th note", "False", "Orange"), "OK");
    assertEquals(1, messages.size());
    assertTrue(messages.get(0).startsWith("Invalid tempo"));
    assertEquals(120, panel.performance.getTempo());
    assertEquals(1, Note.GRIDRES); // the other settings still apply
    assertEquals(Color.ORANGE, panel.skincolor);

    press(fill("fast", "1/4'th note", "False", "Orange"), "OK");
    assertEquals(2, messages.size());
    assertEquals(120, panel.performance.getTempo());

    // Cancel applies and writes nothing, so the file keeps the earlier values.
    press(fill("60", "1/64'th note", "True", "Blue"), "Cancel");
    assertEquals(120, panel.performance.getTempo());
    assertFalse(panel.seqview.showgrid);
    assertEquals("[120, 1, false, Orange]", Files.readAllLines(Paths.get("prefs.ini")).toString());
  }
}
