/*
 * Checks Note on its own, without the GUI: each note is built from a note-on and a note-off on
 * channel 2, edited by its methods and read back by ticks, pitch and velocity.
 */
import static org.junit.Assert.assertEquals;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;

import org.junit.Test;

/** The rules of Note that the edits rest on: clamps, minimum length, snap and copies. */
public class NoteTest {

  static Note note(int pitch, int velocity, long on, long off) throws Exception {
    return new Note(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 2, pitch, velocity), on),
        new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 2, pitch, 0), off));
  }

  @Test
  public void velocityAndPitchStayInRange() throws Exception {
    Note n = note(100, 120, 0, 10);
    n.amplifyBy(20);
    assertEquals(127, n.velocity());
    n.amplifyBy(-200);
    assertEquals(0, n.velocity());
    // Pitch clamps at 108 above and 21 below on both events, and the channel stays 2.
    n.movenote(20);
    assertEquals(108, n.notenumber());
    assertEquals(108, n.getOffEvent().getMessage().getMessage()[1]);
    n.movenote(-100);
    assertEquals(21, n.notenumber());
    assertEquals(2, ((ShortMessage) n.getOnEvent().getMessage()).getChannel());
  }

  @Test
  public void movesKeepLengthAtTimeZeroAndResizeKeepsOneTick() throws Exception {
    Note n = note(60, 90, 40, 60);
    // 60 − 30 would fall before the start at 40, so the end stops one tick after it, at 41.
    n.moveendpoint(-30);
    assertEquals(41, n.ticksRight());
    n.moveendpoint(100);
    assertEquals(141, n.ticksRight());
    // The start stops at 0 and the end moves back the same 40 ticks, from 141 to 101.
    n.moveposition(-100);
    assertEquals(0, n.ticksLeft());
    assertEquals(101, n.ticksRight());
  }

  @Test
  public void snapRoundsTheStartDownToTheGridKeepingLength() throws Exception {
    Note.TICKSPERSNAP = 20;
    Note n = note(60, 90, 47, 90);
    // 47 rounds down to 40 on the 20-tick grid, and the 43-tick length moves the end to 83.
    n.snap();
    assertEquals(40, n.ticksLeft());
    assertEquals(83, n.ticksRight());
  }

  @Test
  public void cloneIsAnIndependentCopy() throws Exception {
    Note n = note(60, 90, 40, 60);
    Note copy = n.clone();
    copy.moveposition(100);
    copy.movenote(2);
    copy.setvelocity(10);
    assertEquals(40, n.ticksLeft());
    assertEquals(60, n.notenumber());
    assertEquals(90, n.velocity());
    assertEquals(62, copy.notenumber());
    assertEquals(10, copy.velocity());
  }
}
