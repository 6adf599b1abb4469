import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

/**
 * Test helper: a GUIPanel in a shown window, as GOFsynth joins it, driven through its own mouse
 * listeners and key bindings. Modal dialogs are answered by a background thread: a file chooser
 * takes {@link #answer} (null cancels it), a message box is confirmed and its text kept in
 * {@link #messages}. What the synthesizer is sent is kept in {@link #sent}.
 */
public abstract class GuiTestBase {
  /**
   * This is read by the dialog thread and set by the tests.
   */
  static volatile File answer;
  /**
   * Both lists are filled on other threads: messages on the toolkit thread, and sent wherever the
   * receiver is called.
   */
  static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
  static final List<ShortMessage> sent = Collections.synchronizedList(new ArrayList<ShortMessage>());
  /**
   * One answerer thread serves every test and is never stopped.
   */
  static Thread dialogs;

  // MouseEvent's class set-up takes the toolkit's lock: done before any window shows, it cannot
  // wait for the toolkit thread while that thread waits for it.
  static { MouseEvent.getMouseModifiersText(0); }

  GUIPanel panel;
  JFrame frame;

  @Before
  public void openPanel() throws Exception {
    // Each test starts from defaults, since GUIPanel reads prefs.ini when it is built.
    new File("prefs.ini").delete();
    // Note's grid fields are static and other tests change them, so each test resets them to
    // GRIDRES 4 and 20 ticks per snap step.
    Note.GRIDRES = 4;
    Note.TICKSPERSNAP = 20;
    answer = null;
    messages.clear();
    startDialogAnswerer();
    panel = new GUIPanel();
    final Receiver synth = panel.performance.receiver;
    // Every message is recorded as a copy before it goes on to the synthesizer. A message that is
    // not a ShortMessage would fail the cast.
    panel.performance.receiver = new Receiver() {
      public void send(MidiMessage m, long t) { sent.add((ShortMessage) m.clone()); synth.send(m, t); }
      public void close() { }
    };
    SwingUtilities.invokeAndWait(() -> {
      frame = new JFrame("test");
      frame.getContentPane().add(panel);
      frame.pack();
      frame.setVisible(true);
    });
    // Clearing drops what the panel sent while starting, so tests see only their own messages.
    sent.clear();
  }

  @After
  public void closeWindows() throws Exception {
    // A running sequencer would keep sending into the next test.
    if (panel.performance.sequencer.isRunning()) panel.performance.sequencer.stop();
    SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    new File("prefs.ini").delete();
  }

  static synchronized void startDialogAnswerer() {
    if (dialogs != null) return;
    dialogs = new Thread(() -> {
      while (true) {
        try {
          // This polls every 50 ms. A modal dialog runs its own event loop, so invokeAndWait still
          // runs while the dialog shows.
          Thread.sleep(50);
          SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
              // Only shown dialogs are handled; the main JFrame and disposed windows are skipped.
              if (!(w instanceof JDialog) || !w.isShowing()) continue;
              for (JFileChooser fc : find(w, JFileChooser.class)) {
                if (answer == null) fc.cancelSelection();
                else { fc.setSelectedFile(answer); fc.approveSelection(); }
              }
              for (JOptionPane op : find(w, JOptionPane.class)) {
                messages.add(String.valueOf(op.getMessage()));
                op.setValue(JOptionPane.OK_OPTION);
              }
            }
          });
        }
        catch (Exception e) { }
      }
    });
    // The thread is a daemon, so its never-ending loop does not keep the JVM alive.
    dialogs.setDaemon(true);
    dialogs.start();
  }

  /**
   * This is a depth-first search of all descendants, not counting the container itself.
   */
  static <T> List<T> find(Container c, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) found.add(type.cast(child));
      if (child instanceof Container) found.addAll(find((Container) child, type));
    }
    return found;
  }

  /** The shown window of that title, such as a dialog the panel opened. */
  static JFrame window(String title) throws Exception {
    // This waits up to 100 x 20 ms = 2 s for the window to show. A shown frame of that title that
    // is not a JFrame fails the cast.
    for (int i = 0; i < 100; i++) {
      for (Frame f : Frame.getFrames())
        if (f.isShowing() && title.equals(f.getTitle())) return (JFrame) f;
      Thread.sleep(20);
    }
    throw new AssertionError("no window " + title);
  }

  /** Clicks on the toolkit thread, as a user's click runs, so a message box it opens is modal there. */
  static void press(Container c, String button) throws Exception {
    // invokeAndWait returns only when doClick does, which is after any message box it opened has
    // been confirmed.
    for (JButton b : find(c, JButton.class))
      if (b.getText().equals(button)) { SwingUtilities.invokeAndWait(b::doClick); return; }
    throw new AssertionError("no button " + button);
  }

  void mouse(int id, int x, int y) {
    // Only drag events carry button 1 as held. The event is handled at once on the calling thread.
    int mods = id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
    panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), mods, x, y, 1, false,
        MouseEvent.BUTTON1));
  }

  void click(int x, int y) {
    mouse(MouseEvent.MOUSE_PRESSED, x, y);
    mouse(MouseEvent.MOUSE_RELEASED, x, y);
    mouse(MouseEvent.MOUSE_CLICKED, x, y);
  }

  /** Presses at the first point, drags in steps of about 3 px to the second and releases there. */
  void drag(int x1, int y1, int x2, int y2) {
    mouse(MouseEvent.MOUSE_PRESSED, x1, y1);
    // There is one step per 3 px of the longer axis, with at least one step. A 100 px drag gives
    // 33 steps and 34 drag events, from the press point to the end point.
    int steps = Math.max(1, Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 3);
    for (int i = 0; i <= steps; i++)
      mouse(MouseEvent.MOUSE_DRAGGED, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
    mouse(MouseEvent.MOUSE_RELEASED, x2, y2);
  }

  /** Runs the panel's own binding for a key stroke such as "F1" or "control S". */
  void key(String stroke) {
    // This uses the panel's focused input map, so a stroke bound nowhere fails here.
    Object name = panel.getInputMap().get(KeyStroke.getKeyStroke(stroke));
    panel.getActionMap().get(name).actionPerformed(new ActionEvent(panel, 0, stroke));
  }

  /** Puts a note into the song's track as a file would, and lets the view rebuild its notes. */
  void addNote(int track, int pitch, long on, long off, int velocity) throws Exception {
    // The note's channel is the track number, matching the rule that each track holds its own
    // channel.
    panel.performance.addEvent(track, new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, track, pitch, velocity), on));
    panel.performance.addEvent(track, new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, track, pitch, 0), off));
    panel.seqview.computeNotes();
  }

  /** The view's first note of that pitch in the track. */
  Note note(int track, int pitch) {
    for (Note n : notes(track)) if (n.notenumber() == pitch) return n;
    throw new AssertionError("no note " + pitch);
  }

  List<Note> notes(int track) {
    return panel.seqview.notes.entry(track);
  }

  /** Roll coordinates at vzoom 1 and the 0 to 120 s view: the middle of a pitch row. */
  static int rowY(int pitch) {
    // Rows are 6 px high from y 32, with pitch 108 on top: rowY(60) = 32 + 288 + 3 = 323.
    return 32 + 6 * (108 - pitch) + 3;
  }

  /** The middle of a track palette row. */
  static int row(int track) {
    // Rows are 22 px high from y 30: row(2) = 84.
    return 30 + 22 * track + 10;
  }

  static int secondsX(double seconds) {
    // The roll is 920 px wide for 120 s, starting at x 6: secondsX(2.5) = 6 + 19 = 25.
    return 6 + (int) Math.round(seconds / 120 * 920);
  }

  static int count(Track t, int command, int channel) {
    int n = 0;
    for (int i = 0; i < t.size(); i++) {
      // Meta events and other non-short events are skipped.
      if (t.get(i).getMessage() instanceof ShortMessage) {
        ShortMessage m = (ShortMessage) t.get(i).getMessage();
        if (m.getCommand() == command && m.getChannel() == channel) n++;
      }
    }
    return n;
  }

  List<ShortMessage> sent(int command) {
    List<ShortMessage> out = new ArrayList<ShortMessage>();
    // Iterating a synchronized list needs its lock held.
    synchronized (sent) { for (ShortMessage m : sent) if (m.getCommand() == command) out.add(m); }
    return out;
  }
}
