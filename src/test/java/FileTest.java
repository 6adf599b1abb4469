/*
 * Builds MIDI files with javax.sound.midi, opens and saves them through the panel's key bindings
 * or methods, and reads saved files back to check tracks, channels, patches and timing. The base's
 * dialog thread answers each file chooser with answer, so setting answer before a command picks
 * the file and null cancels; the message boxes it confirms land in messages. The type 0 file
 * exercises the spreading of events by channel over 16 tracks, and New and Save check that the
 * file name and resolution reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;

/** New, Open and Save, and the moving of events by channel on Open. */
public class FileTest extends GuiTestBase {

  /** A type 0 file: channel 0 note 60 over the first beat, channel 1 on patch 5 with note 67. */
  static File typeZeroFile(int resolution, boolean programChange) throws Exception {
    // With PPQ timing the resolution is ticks a beat: note 60 lasts one beat from 0, and channel
    // 1's 67 runs from half a beat to two beats.
    Sequence s = new Sequence(Sequence.PPQ, resolution);
    Track t = s.createTrack();
    if (programChange) t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 1, 5, 0), 0));
    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), resolution));
    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 1, 67, 90), resolution / 2));
    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 1, 67, 0), resolution * 2));
    File f = File.createTempFile("type0", ".mid");
    f.deleteOnExit();
    // Format 0 keeps every event in the one track.
    MidiSystem.write(s, 0, f);
    return f;
  }

  @Test
  public void openMovesEachChannelToItsTrackAndTakesPatchesAndResolution() throws Exception {
    answer = typeZeroFile(480, true);
    key("control O");
    assertEquals(1, messages.size());
    assertTrue(messages.get(0).contains("fewer than 16 MIDI tracks"));
    Track[] tracks = panel.performance.getSequence().getTracks();
    assertEquals(16, tracks.length);
    assertEquals(0, count(tracks[0], ShortMessage.NOTE_ON, 1));
    assertEquals(0, count(tracks[0], ShortMessage.PROGRAM_CHANGE, 1));
    assertEquals(1, count(tracks[1], ShortMessage.NOTE_ON, 1));
    assertEquals(1, count(tracks[1], ShortMessage.NOTE_OFF, 1));
    assertEquals(1, notes(0).size());
    assertEquals(67, notes(1).get(0).notenumber());
    assertEquals(5, panel.performance.getPatch(1));
    // 960 ticks a second is 480 a beat at two beats a second, tempo 120; the 120-tick snap is 480
    // / 4 with the base's GRIDRES of 4.
    assertEquals(960, panel.performance.TICKSPERSECOND);
    assertEquals(120, Note.TICKSPERSNAP);

    // a channel without a program change in the file plays patch 0 again
    answer = typeZeroFile(480, false);
    // Reopening a file without a program change resets channel 1 to patch 0 and still puts one
    // program change for it into track 1.
    panel.open();
    assertEquals(0, panel.performance.getPatch(1));
    assertEquals(1, count(panel.performance.getSequence().getTracks()[1], ShortMessage.PROGRAM_CHANGE, 1));
  }

  @Test
  public void openOfSixteenTracksKeepsThemAndCancelChangesNothing() throws Exception {
    // Sixteen tracks at 80 ticks a beat, so opening gives no warning; note 50 runs from 10 to 90.
    Sequence s = new Sequence(Sequence.PPQ, 80, 16);
    s.getTracks()[3].add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 3, 50, 90), 10));
    s.getTracks()[3].add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 3, 50, 0), 90));
    // an off with no on before it, a pitch above the keyboard's 108, and a note ended by a
    // note-on of velocity 0
    s.getTracks()[3].add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 3, 55, 0), 5));
    s.getTracks()[3].add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 3, 120, 90), 10));
    s.getTracks()[3].add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 3, 120, 0), 90));
    s.getTracks()[3].add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 3, 52, 90), 20));
    s.getTracks()[3].add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 3, 52, 0), 60));
    File f = File.createTempFile("sixteen", ".mid");
    f.deleteOnExit();
    MidiSystem.write(s, 1, f);
    answer = f;
    panel.open();
    assertTrue(messages.isEmpty());
    // Notes 50, 120 and 52 are built; the lone note-off at 5 makes none, and the note-on of
    // velocity 0 at 60 ends note 52.
    assertEquals(3, notes(3).size());
    assertEquals(60, note(3, 52).ticksRight());

    Sequence before = panel.performance.getSequence();
    // null makes the chooser cancel, so the song, the file and the messages stay as they were.
    answer = null;
    key("control O");
    assertSame(before, panel.performance.getSequence());
    assertSame(f, panel.file);
    assertTrue(messages.isEmpty());

    // a file that does not load is not the one the next Save writes to
    answer = File.createTempFile("notmidi", ".txt");
    answer.deleteOnExit();
    key("control O");
    assertTrue(messages.get(0).startsWith("Failed to load"));
    assertSame(f, panel.file);
  }

  @Test
  public void saveWithoutNameGoesThroughSaveAsAndWritesSixteenTrackTypeOne() throws Exception {
    addNote(2, 64, 40, 120, 100);
    File f = File.createTempFile("saved", ".mid");
    // With no file name yet, Save goes through Save As, which takes answer and writes the file
    // anew.
    f.delete();
    f.deleteOnExit();
    answer = f;
    key("control S");
    assertEquals(1, MidiSystem.getMidiFileFormat(f).getType());
    Sequence back = MidiSystem.getSequence(f);
    assertEquals(16, back.getTracks().length);
    assertEquals(1, count(back.getTracks()[2], ShortMessage.NOTE_ON, 2));

    // Save again writes the same file without asking; Save As cancelled keeps file and name
    addNote(2, 65, 200, 240, 100);
    // With a name known, Save writes without a chooser, so the null answer never matters and the
    // second note reaches the file.
    answer = null;
    key("control S");
    assertEquals(2, count(MidiSystem.getSequence(f).getTracks()[2], ShortMessage.NOTE_ON, 2));
    addNote(2, 66, 300, 340, 100);
    // Save As cancelled leaves panel.file and the file's two notes as they were.
    panel.saveas();
    assertSame(f, panel.file);
    assertTrue(messages.isEmpty());
    assertEquals(2, count(MidiSystem.getSequence(f).getTracks()[2], ShortMessage.NOTE_ON, 2));
  }

  @Test
  public void newEmptiesTheSongKeepsPatchesAndForgetsTheFileName() throws Exception {
    answer = typeZeroFile(480, true);
    panel.open();
    // New after the 480-tick file returns to 160 ticks a second and a 20-tick snap, empties the
    // notes and clears the file name.
    key("control N");
    Sequence song = panel.performance.getSequence();
    assertEquals(0, notes(0).size() + notes(1).size());
    assertEquals(16, song.getTracks().length);
    assertEquals(null, panel.file);
    assertEquals(160, panel.performance.TICKSPERSECOND);
    assertEquals(20, Note.TICKSPERSNAP);

    panel.performance.patchChange(3, 40);
    assertEquals(1, count(song.getTracks()[3], ShortMessage.PROGRAM_CHANGE, 3));
    for (int i = 0; i < song.getTracks()[3].size(); i++) {
      MidiEvent e = song.getTracks()[3].get(i);
      // The status byte is the command ORed with the channel, and byte 1 of the message is the
      // patch.
      if (e.getMessage().getStatus() == (ShortMessage.PROGRAM_CHANGE | 3))
        assertEquals(40, e.getMessage().getMessage()[1]);
    }

    // the next Save asks for a name
    answer = File.createTempFile("new", ".mid");
    answer.deleteOnExit();
    key("control S");
    assertSame(answer, panel.file);
    assertEquals(16, MidiSystem.getSequence(answer).getTracks().length);
  }
}
