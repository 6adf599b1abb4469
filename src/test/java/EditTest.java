/*
 * Drives the panel's editing through its own key bindings and synthetic mouse events, then checks
 * the view's state, the notes it builds and the MIDI events in the tracks. Each test starts from
 * the base's fresh panel, with 160 ticks a second, snap on at 20 ticks and a full view of 0 to 120
 * s over pitches 108 to 21, so secondsX and rowY give pixel positions. Note tests add events with
 * addNote, then select by click or marquee before the edit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.JTextField;

import org.junit.Test;

/** Cursor, snap, view, selection, note edits, volume, copy and paste, amplify. */
public class EditTest extends GuiTestBase {

  /**
   * Panel point of the snap toggle: each click flips it, so a test's first click turns snap off
   * and its second turns it on again.
   */
  static final int SNAP_X = 980, SNAP_Y = 545;

  /**
   * Clicks the middle of a pitch row at a time; select(2.5, 60) hits x 6 + round(2.5 / 120 × 920)
   * = 25 and y 32 + 6 × 48 + 3 = 323.
   */
  void select(double seconds, int pitch) {
    click(secondsX(seconds), rowY(pitch));
  }

  @Test
  public void functionKeysAndTimeScaleMoveTheCursorSnappedWhenSnapIsOn() {
    SequenceView v = panel.seqview;
    // F1 steps 1 s and F4 steps 0.125 s, as the later checks show, so the four keys in turn reach
    // 1.875 s.
    key("F1");
    assertEquals(1.0, v.getCursorPosition(), 1e-9);
    key("F2");
    key("F3");
    key("F4");
    assertEquals(1.875, v.getCursorPosition(), 1e-9);
    // Shift steps back by the same amounts: 1.875 − 1 − 0.125 = 0.75.
    key("shift F1");
    key("shift F4");
    assertEquals(0.75, v.getCursorPosition(), 1e-9);
    // One second back from 0.75 s stops at 0 rather than going below it.
    key("shift F1");
    assertEquals(0, v.getCursorPosition(), 1e-9);

    click(100, 10); // the time scale: 94 / 920 x 120 s = 12.26 s
    // With snap on, the click's 12.26 s is rounded to the 0.125 s grid.
    assertEquals(12.25, v.getCursorPosition(), 1e-9);
    click(SNAP_X, SNAP_Y);
    assertFalse(v.snapon());
    click(100, 10);
    assertEquals(94 / 920.0 * 120, v.getCursorPosition(), 1e-9);
    key("F4");
    assertEquals(94 / 920.0 * 120 + 0.125, v.getCursorPosition(), 1e-9);
    click(SNAP_X, SNAP_Y);
    key("F4"); // 12.51 s falls on the grid at 12.5 s
    assertEquals(12.5, v.getCursorPosition(), 1e-9);
  }

  @Test
  public void viewButtonsZoomAndScrollWithinBounds() {
    SequenceView v = panel.seqview;
    click(965, 480); // +
    assertEquals("30-90 86-43", v.secondsleft + "-" + v.secondsright + " " + v.topnoteshown + "-" + v.bottomnoteshown);
    assertEquals(30, v.getCursorPosition(), 1e-9); // kept inside the view
    // These steps leave a net one step down and one left: at this zoom a step is 10 s and 8 rows,
    // giving 20 to 80 s and 78 to 35.
    click(975, 430); // up
    click(975, 452); // down
    click(975, 452);
    click(1005, 440); // right
    click(945, 440); // left
    click(945, 440);
    assertEquals("20-80 78-35", v.secondsleft + "-" + v.secondsright + " " + v.topnoteshown + "-" + v.bottomnoteshown);
    click(987, 480); // -
    assertEquals("0-120 108-21", v.secondsleft + "-" + v.secondsright + " " + v.topnoteshown + "-" + v.bottomnoteshown);

    // bounds: the closest zoom shows 2 s and 22 rows; scrolling stops at 0 s and at pitch 108
    for (int i = 0; i < 5; i++) v.zoomin();
    assertEquals(2, v.secondsright - v.secondsleft);
    assertEquals(22, v.topnoteshown - v.bottomnoteshown + 1);
    for (int i = 0; i < 80; i++) { v.scrollleft(); v.scrollup(); }
    assertEquals("0-2 108-87", v.secondsleft + "-" + v.secondsright + " " + v.topnoteshown + "-" + v.bottomnoteshown);
    for (int i = 0; i < 5; i++) v.zoomout();
    assertEquals("0-120 108-21", v.secondsleft + "-" + v.secondsright + " " + v.topnoteshown + "-" + v.bottomnoteshown);
    for (int i = 0; i < 5; i++) v.scrolldown();
    assertEquals(21, v.bottomnoteshown);
  }

  @Test
  public void clickAndMarqueeSelectNotesOfTheCurrentTrackSoundingUpToFour() throws Exception {
    // Note 60 lies from 2 to 3 s, the notes 62 to 68 start at 3, 3.5, 4 and 4.5 s, and track 1
    // holds a 64 beside note 60.
    addNote(0, 60, 320, 480, 100);
    for (int i = 0; i < 4; i++) addNote(0, 62 + i * 2, 480 + i * 80, 560 + i * 80, 100);
    addNote(1, 64, 320, 480, 100);
    Note a = note(0, 60);
    Note other = note(1, 64);
    select(2.5, 60);
    assertTrue(a.marked());
    assertEquals(1, panel.seqview.nummarkednotes);
    assertEquals(60, sent(ShortMessage.NOTE_ON).get(0).getData1());

    sent.clear();
    // The box spans 1.5 to 6 s over pitches 70 to 58, covering all five notes of track 0 but not
    // track 1's 64.
    drag(secondsX(1.5), rowY(70), secondsX(6), rowY(58));
    assertEquals(5, panel.seqview.nummarkednotes);
    assertFalse(other.marked());
    // Five notes are marked, yet only four note-ons are sent.
    assertEquals(4, sent(ShortMessage.NOTE_ON).size());
    select(50, 90); // a click on nothing clears the selection
    assertEquals(0, panel.seqview.nummarkednotes);
    assertFalse(a.marked());
  }

  @Test
  public void dragMovesSelectedNoteSnappedOnlyWhenSnapIsOn() throws Exception {
    addNote(0, 60, 320, 480, 100);
    Note a = note(0, 60);
    select(2.5, 60);
    // 100 px right is about 100 / 920 × 120 = 13 s, some 2087 ticks, and 12 px up is two 6 px
    // rows; with snap on the start lands on a 20-tick step past 2200.
    drag(secondsX(2.5), rowY(60), secondsX(2.5) + 100, rowY(60) - 12);
    assertEquals(62, a.notenumber());
    assertEquals(0, a.ticksLeft() % 20);
    assertTrue(a.ticksLeft() > 2200);
    assertEquals(160, a.ticksRight() - a.ticksLeft());

    click(SNAP_X, SNAP_Y);
    long before = a.ticksLeft();
    // The start in seconds plus 0.5 s is the middle of the 1 s note, away from its right end,
    // where a drag resizes instead.
    double at = a.ticksLeft() / 160.0 + 0.5;
    drag(secondsX(at), rowY(62), secondsX(at) + 10, rowY(62));
    assertTrue(a.ticksLeft() > before);
    assertTrue(a.ticksLeft() % 20 != 0);
  }

  @Test
  public void dragNearTheRightEndResizesAndDeleteRemoves() throws Exception {
    addNote(0, 60, 320, 480, 100);
    addNote(0, 72, 320, 480, 100);
    Note a = note(0, 60);
    Note b = note(0, 72);
    select(2.5, 60);
    drag(29, rowY(60), 49, rowY(60)); // x 29 is the note's end at 3 s
    // The 20 px drag adds about 2.6 s, over 400 ticks, to the end at 480, while the start stays.
    assertEquals(320, a.ticksLeft());
    assertTrue(a.ticksRight() > 700);

    key("DELETE");
    assertEquals(1, notes(0).size());
    assertTrue(notes(0).contains(b));
    Track track = panel.performance.getSequence().getTracks()[0];
    for (int i = 0; i < track.size(); i++) {
      MidiEvent e = track.get(i);
      assertFalse(e == a.getOnEvent() || e == a.getOffEvent());
    }
    assertEquals(0, panel.seqview.nummarkednotes);
  }

  @Test
  public void volumeBarSetsVelocityOfOneSelectedNoteOnly() throws Exception {
    addNote(0, 60, 320, 480, 100);
    addNote(0, 62, 320, 480, 100);
    Note a = note(0, 60);
    Note b = note(0, 62);
    select(2.5, 60);
    // On the volume bar at y 576, the click's x sets the one marked note's velocity.
    click(80 + 200, 576);
    assertEquals(64, a.velocity());
    drag(secondsX(1.5), rowY(64), secondsX(4), rowY(58));
    assertEquals(2, panel.seqview.nummarkednotes);
    click(80 + 100, 576);
    assertEquals(64, a.velocity());
    assertEquals(100, b.velocity());
  }

  @Test
  public void pasteCopiesSelectionWithTheEarliestAtTheCursor() throws Exception {
    addNote(0, 60, 480, 560, 100);
    addNote(0, 64, 560, 640, 90);
    Note a = note(0, 60);
    drag(secondsX(2.5), rowY(66), secondsX(4.5), rowY(58));
    key("control C");
    // The click on the time scale at 10 s puts the cursor at 1600 ticks.
    click(secondsX(10), 10);
    key("control V");
    List<Note> all = notes(0);
    assertEquals(4, all.size());
    // The copies follow the originals in the list: the earliest at the cursor, the other 80 ticks
    // after it.
    assertEquals(1600, all.get(2).ticksLeft());
    assertEquals(1680, all.get(3).ticksLeft());
    assertEquals(64, all.get(3).notenumber());
    assertEquals(480, a.ticksLeft());
    assertEquals(4, count(panel.performance.getSequence().getTracks()[0], ShortMessage.NOTE_ON, 0));
    assertEquals(0, panel.seqview.nummarkednotes);

    // pasted into another track, the copies are on its channel and stay when the roll is rebuilt
    click(960, row(2));
    key("control V");
    panel.seqview.computeNotes();
    assertEquals(2, notes(2).size());
  }

  @Test
  public void amplifyAddsToSelectedVelocitiesAndIgnoresText() throws Exception {
    addNote(0, 60, 320, 480, 100);
    addNote(0, 62, 320, 480, 100);
    Note a = note(0, 60);
    Note b = note(0, 62);
    select(2.5, 60);
    panel.amplifySelection();
    find(window("Amplify selection"), JTextField.class).get(0).setText("50");
    press(window("Amplify selection"), "OK");
    assertEquals(127, a.velocity());
    assertEquals(100, b.velocity());
    panel.amplifySelection();
    find(window("Amplify selection"), JTextField.class).get(0).setText("loud");
    press(window("Amplify selection"), "OK");
    assertEquals(127, a.velocity());
    // held at 0, it stays a note when the roll is rebuilt
    panel.amplifySelection();
    find(window("Amplify selection"), JTextField.class).get(0).setText("-200");
    press(window("Amplify selection"), "OK");
    panel.seqview.computeNotes();
    assertEquals(0, note(0, 60).velocity());
  }

  @Test
  public void computeNotesPairsEachChannelsOnAndOffEventsInItsTrack() throws Exception {
    Track t = panel.performance.getSequence().getTracks()[0];
    // Channel 1's note sits in track 0, and channel 0's 67 has no note-off, so only the two
    // 40-tick notes of pitch 60 are built.
    int[][] events = { // command, channel, pitch, tick
        { ShortMessage.NOTE_ON, 0, 60, 0 }, { ShortMessage.NOTE_OFF, 0, 60, 40 },
        { ShortMessage.NOTE_ON, 0, 60, 80 }, { ShortMessage.NOTE_OFF, 0, 60, 120 },
        { ShortMessage.NOTE_ON, 1, 64, 0 }, { ShortMessage.NOTE_OFF, 1, 64, 40 },
        { ShortMessage.NOTE_ON, 0, 67, 0 } };
    for (int[] e : events) t.add(new MidiEvent(new ShortMessage(e[0], e[1], e[2], 90), e[3]));
    panel.seqview.computeNotes();
    assertEquals(2, notes(0).size());
    for (Note n : notes(0)) {
      assertEquals(60, n.notenumber());
      assertEquals(40, n.ticksRight() - n.ticksLeft());
    }
  }
}
