/*
 * Plays the panel's on-screen keyboard, record button, track palette, Configure tracks window and
 * transport through synthetic mouse events and key bindings. It checks what reaches the
 * synthesizer through the base's sent list, the notes recorded and the sequencer's state. Tests
 * that sleep in real time use bounds with room on either side.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.JTextField;

import org.junit.Test;

/** Keys, recording, the track palette, patches and playback. */
public class PlayTest extends GuiTestBase {

  /**
   * The keyboard starts at x 20 with 19 px white keys, and pitch 40 is the twelfth white key from
   * 21, so 11 × 19 + 5 is 5 px inside it; y 700 is below the black keys.
   */
  static final int KEY40_X = 20 + 11 * 19 + 5, WHITE_Y = 700;

  @Test
  public void keyPressSoundsOnCurrentChannelUntilReleasedAnywhere() {
    // x 960 on a palette row makes that track current, so the key sounds on channel 2, and the
    // release far from the keyboard still ends the note.
    click(960, row(2));
    mouse(MouseEvent.MOUSE_PRESSED, KEY40_X, WHITE_Y);
    assertTrue(panel.keypressed);
    ShortMessage on = sent(ShortMessage.NOTE_ON).get(0);
    assertEquals(2, on.getChannel());
    assertEquals(40, on.getData1());
    mouse(MouseEvent.MOUSE_RELEASED, 500, 300);
    assertFalse(panel.keypressed);
    ShortMessage off = sent(ShortMessage.NOTE_OFF).get(0);
    assertEquals(2, off.getChannel());
    assertEquals(40, off.getData1());
  }

  @Test
  public void keyboardHitTestFindsBlackAndWhiteKeys() {
    int[][] cases = { // x, y in the panel, note, x of the red marker
        { 20 + 15, 610, 22, 33 },   // black key 1 in the top part
        { 20 + 15, 690, 21, 22 },   // the same x below the black keys is the first white key
        { 20 + 5, 610, 21, 22 },    // the top part between black keys is a white key
        { 20 + 986, 690, 108, 991 } // the last white key
    };
    for (int[] c : cases) {
      // Cleared each round so the first note-on is this press; each press is released before the
      // next case.
      sent.clear();
      mouse(MouseEvent.MOUSE_PRESSED, c[0], c[1]);
      assertEquals(c[2], panel.notenumber);
      assertEquals(c[2], sent(ShortMessage.NOTE_ON).get(0).getData1());
      assertEquals(c[3], panel.circleX);
      mouse(MouseEvent.MOUSE_RELEASED, c[0], c[1]);
    }
    // a press on the image's border pixel is not a key
    sent.clear();
    mouse(MouseEvent.MOUSE_PRESSED, 20, 690);
    assertTrue(sent(ShortMessage.NOTE_ON).isEmpty());
  }

  @Test
  public void recordStoresHeldKeysAtTheCursor() throws Exception {
    click(980, 570);
    assertTrue(panel.performance.isRecording());
    // F1 puts the cursor at 1 s, which is 160 ticks, where the recorded note starts.
    key("F1");
    mouse(MouseEvent.MOUSE_PRESSED, KEY40_X, WHITE_Y);
    Thread.sleep(300);
    mouse(MouseEvent.MOUSE_RELEASED, 500, 300);
    assertEquals(1, notes(0).size());
    Note n = notes(0).get(0);
    assertEquals(40, n.notenumber());
    assertEquals(160, n.ticksLeft());
    // 300 ms at 160 ticks a second is 48 ticks, and the bounds allow for timing.
    long held = n.ticksRight() - n.ticksLeft();
    assertTrue("held " + held, held >= 45 && held < 100);

    // The second click stops recording, so a press and release add no note.
    click(980, 570);
    mouse(MouseEvent.MOUSE_PRESSED, KEY40_X, WHITE_Y);
    mouse(MouseEvent.MOUSE_RELEASED, KEY40_X, WHITE_Y);
    assertEquals(1, notes(0).size());
  }

  @Test
  public void trackPaletteSelectsAndHidesTracks() {
    click(960, row(2));
    assertEquals(2, panel.performance.getTrackNumber());
    // x 1010 on a palette row toggles whether that track is shown, but on the current track, row
    // 2, the click leaves it shown.
    click(1010, row(4));
    assertFalse(panel.seqview.showtrack[4]);
    click(1010, row(4));
    assertTrue(panel.seqview.showtrack[4]);
    click(1010, row(2));
    assertTrue(panel.seqview.showtrack[2]);
    // a hidden track made current is shown again
    click(1010, row(7));
    click(960, row(7));
    assertTrue(panel.seqview.showtrack[7]);
  }

  @Test
  public void configureTracksSendsAndStoresPatches() throws Exception {
    click(980, 402);
    List<JTextField> fields = find(window("Configure tracks"), JTextField.class);
    assertEquals(16, fields.size());
    // Field n holds channel n's patch; 200 and x are rejected and leave patch 0.
    fields.get(1).setText("42");
    fields.get(2).setText("200");
    fields.get(3).setText("x");
    press(window("Configure tracks"), "OK");
    assertEquals(42, panel.performance.getPatch(1));
    assertEquals(0, panel.performance.getPatch(2));
    assertEquals(0, panel.performance.getPatch(3));
    // The second program change sent carries channel 1 and patch 42, and track 1 keeps it as its
    // first event.
    ShortMessage pc = sent(ShortMessage.PROGRAM_CHANGE).get(1);
    assertEquals(1, pc.getChannel());
    assertEquals(42, pc.getData1());
    Track track = panel.performance.getSequence().getTracks()[1];
    assertEquals(42, ((ShortMessage) track.get(0).getMessage()).getData1());
  }

  @Test
  public void spacePlaysFromTheCursorWhichFollowsAndSpaceStops() throws Exception {
    addNote(0, 60, 480, 640, 100);
    // Two F1 presses put the cursor at 2 s, 320 ticks, so play starts there, and after 0.6 s the
    // cursor has followed to between 2.2 and 3.5 s.
    key("F1");
    key("F1");
    key("SPACE");
    assertTrue(panel.performance.sequencer.isRunning());
    assertTrue(panel.performance.sequencer.getTickPosition() >= 320);
    Thread.sleep(600);
    double cursor = panel.seqview.getCursorPosition();
    assertTrue("cursor " + cursor, cursor > 2.2 && cursor < 3.5);
    key("SPACE");
    assertFalse(panel.performance.sequencer.isRunning());
  }

  @Test
  public void playSortsNotesMovedSinceTheLastPlay() throws Exception {
    addNote(0, 60, 400, 440, 100);
    addNote(0, 62, 800, 840, 100);
    Note late = note(0, 62);
    // Moving note 62 from 800 to 100 ticks leaves its events out of tick order; setunorganized
    // marks track 0 so that the next play sorts it.
    late.moveposition(-700);
    panel.performance.setunorganized(0);
    key("SPACE");
    key("SPACE");
    Track track = panel.performance.getSequence().getTracks()[0];
    for (int i = 1; i < track.size(); i++)
      assertTrue(track.get(i - 1).getTick() <= track.get(i).getTick());
  }
}
