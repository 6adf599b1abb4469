/*
 * Builds the editor surface: a Swing panel that paints a piano keyboard image, a sixteen-row track
 * palette and a button palette, and leaves the rest of the painting and note editing to a
 * SequenceView sharing one Performance. Mouse presses are hit-tested against fixed pixel
 * rectangles; a keyboard press sends a note-on at the view's cursor, and the next release sends
 * the note-off for the note kept in notenumber. Drags in the view are clamped and forwarded as
 * start, update and end calls. Key bindings route shortcuts to cursor, clipboard, playback and
 * file actions, and the file field remembers where Save writes.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * The panel is its own mouse and mouse-motion listener; the constructor registers it for both, so
 * every press, release, click, drag and move on the panel lands in the handlers below.
 */
public class GUIPanel extends JPanel implements MouseListener, MouseMotionListener {
  
  // Images
  //-------
  Image keyboardimg, plusimg, minusimg, upimg, downimg, leftimg, rightimg;
  /**
   * Toolkit images load lazily, so each drawImage call passes this panel as the observer, which
   * lets the panel repaint once an image has finished loading.
   */
  Image showimg, hideimg;

  // Colours
  //--------
  public Color skincolor = Color.PINK;

  // Other classes
  //--------------
  Performance performance;
  /**
   * The view and the preferences are built around the same Performance instance, so track, patch
   * and recording state changed through one is seen by the others.
   */
  SequenceView seqview;
  Preferences preferences;

  // Keyboard
  boolean keypressed = false;
  /**
   * Top-left corner of the red marker oval, not its centre; keyboardMouseClick sets it and
   * paintComponent draws it only while keypressed is true.
   */
  int circleX, circleY;
  /**
   * These bounds drive the keyboard hit test in mousePressed and must match the image: 988 is
   * exactly 52 white keys of 19 pixels each, the width keyboardMouseClick divides by.
   */
  final int KB_IMG_X = 20, KB_IMG_Y = 600, KB_IMG_WIDTH = 988, KB_IMG_HEIGHT = 123;

  // Track palette
  final int TR_X = 940, SHOW_X = 1001, TR_Y = 30, TR_RECTW = 80, TR_RECTH = 20, 
  TR_SPACING = 2;

  // Button palette
  final int PLUS_X = 955, MINUS_X = 977, PLUS_Y = 470, MINUS_Y = 470;
  /**
   * Each arrow, plus and minus image is treated as a 20 by 20 pixel button; mousePressed tests
   * these corners with that size.
   */
  final int UP_X = 965, UP_Y = 420;
  final int DOWN_X = 965, DOWN_Y = 442;
  final int LEFT_X = 935, LEFT_Y = 430;
  final int RIGHT_X = 995, RIGHT_Y = 430;
  /**
   * Record and snap rows reuse TR_X and TR_RECTW, so they sit in the same column as the track
   * buttons.
   */
  final int REC_Y = 560, SNAP_Y = 535;
  /**
   * Radius of the marker, so the oval is 14 pixels across; subtracting it from a key's centre
   * gives the oval's top-left corner.
   */
  final int HALF_CIRCLE_SIZE = 7;

  // Files for open/save
  File file = null;

  // Data for keyboard
  final int whitekeys[] = { 21, 23, 24, 26, 28, 29, 31, 33, 35, 36, 38, 40, 41, 
  43, 45, 47, 48, 50, 52, 53, 55, 57, 59, 60, 62, 64, 65, 67, 69, 71, 72, 74, 
  76, 77, 79, 81, 83, 84, 86, 88, 89, 91, 93, 95, 96, 98, 100, 101, 103, 105, 
  107, 108 };
  /**
   * Note of the key currently held down; set on press and read again on release so the note-off
   * matches the note-on. The whitekeys table above holds 52 note numbers, from 21 to 108, one per
   * 19-pixel white key.
   */
  int notenumber = 0;
  /**
   * True from the first drag event until the button is released, so only the first event of a drag
   * calls dragstart.
   */
  boolean dragging = false;

  /**
   * The order matters: the Performance must exist before the view and preferences that receive it,
   * and the key bindings capture seqview and performance when their actions run.
   */
  GUIPanel() {
    keyboardimg = Toolkit.getDefaultToolkit().getImage(getClass().getResource(
    "keyboard.jpg" ));
    plusimg = Toolkit.getDefaultToolkit().getImage(getClass().getResource(
    "plus.jpg" ));
    minusimg = Toolkit.getDefaultToolkit().getImage(getClass().getResource(
    "minus.jpg" ));
    upimg = Toolkit.getDefaultToolkit().getImage(getClass().getResource(
    "up.jpg" ));
    downimg = Toolkit.getDefaultToolkit().getImage(getClass().getResource(
    "down.jpg" ));
    leftimg = Toolkit.getDefaultToolkit().getImage(getClass().getResource(
    "left.jpg" ));
    rightimg = Toolkit.getDefaultToolkit().getImage(getClass().getResource(
    "right.jpg" ));
    showimg = Toolkit.getDefaultToolkit().getImage(getClass().getResource(
    "show.jpg" ));
    hideimg = Toolkit.getDefaultToolkit().getImage(getClass().getResource(
    "hide.jpg" ));

    // 1024 by 750 leaves room for the keyboard image, which runs from y 600 down to 723.
    setPreferredSize(new Dimension(1024, 750));
    addMouseListener(this);
    addMouseMotionListener(this);

    performance = new Performance();
    seqview = new SequenceView(performance);
    preferences = new Preferences(this, performance, seqview);

    /////////////////////////
    // Keyboard shortcuts: //
    /////////////////////////
    // Set the keyboard shortcuts and their actions.
    // This is only done once, in the constructor.

    AbstractAction advanceTwo = new AbstractAction() {

      public void actionPerformed(ActionEvent e) {
        // Positive steps move the cursor forward and negative ones back; the repaint is needed
        // because the cursor is drawn by seqview during painting.
        seqview.movecursor(2);
        repaint();
      }
    };

    AbstractAction advanceOne = new AbstractAction() {

      public void actionPerformed(ActionEvent e) {
        seqview.movecursor(1);
        repaint();
      }
    };

    AbstractAction advanceHalf = new AbstractAction() {

      public void actionPerformed(ActionEvent e) {
        seqview.movecursor(0.5);
        repaint();
      }
    };

    AbstractAction advanceQuarter = new AbstractAction() {

      public void actionPerformed(ActionEvent e) {
        seqview.movecursor(0.25);
        repaint();
      }
    };

    AbstractAction gobackTwo = new AbstractAction() {

      public void actionPerformed(ActionEvent e) {
        seqview.movecursor(-2);
        repaint();
      }
    };

    AbstractAction gobackOne = new AbstractAction() {

      public void actionPerformed(ActionEvent e) {
        seqview.movecursor(-1);
        repaint();
      }
    };

    AbstractAction gobackHalf = new AbstractAction() {

      public void actionPerformed(ActionEvent e) {
        seqview.movecursor(-0.5);
        repaint();
      }
    };

    AbstractAction gobackQuarter = new AbstractAction() {

      public void actionPerformed(ActionEvent e) {
        seqview.movecursor(-0.25);
        repaint();
      }
    };
    
    AbstractAction deleteNotes = new AbstractAction() {

      public void actionPerformed(ActionEvent e) {
        seqview.deleteNotes();
        repaint();
      }
    };
    
    AbstractAction copy = new AbstractAction() {

      public void actionPerformed(ActionEvent e) {
        seqview.copySelection();
        repaint();
      }
    };
    
    AbstractAction paste = new AbstractAction() {

      public void actionPerformed(ActionEvent e) {
        seqview.paste();
        repaint();
      }
    };

    AbstractAction newFile = new AbstractAction() {

      public void actionPerformed(ActionEvent e) {
        createnew();
      }
    };

    AbstractAction open = new AbstractAction() {

      public void actionPerformed(ActionEvent e) {
        open();
      }
    };

    AbstractAction save = new AbstractAction() {

      public void actionPerformed(ActionEvent e) {
        save();
      }
    };
    
    AbstractAction play = new AbstractAction() {

      public void actionPerformed(ActionEvent e) {
        // The cursor position is where playback starts; the panel is passed along so the cursor
        // thread can repaint it during playback.
        performance.toggleplay(seqview.getCursorPosition(), seqview, GUIPanel.this);
        repaint();
      }
    };

    // The no-argument getInputMap is the when-focused map, so these shortcuts fire only while this
    // panel has keyboard focus.
    getInputMap().put(KeyStroke.getKeyStroke("F1"), "advanceTwo");
    getInputMap().put(KeyStroke.getKeyStroke("F2"), "advanceOne");
    getInputMap().put(KeyStroke.getKeyStroke("F3"), "advanceHalf");
    getInputMap().put(KeyStroke.getKeyStroke("F4"), "advanceQuarter");
    getInputMap().put(KeyStroke.getKeyStroke("shift F1"), "gobackTwo");
    getInputMap().put(KeyStroke.getKeyStroke("shift F2"), "gobackOne");
    getInputMap().put(KeyStroke.getKeyStroke("shift F3"), "gobackHalf");
    getInputMap().put(KeyStroke.getKeyStroke("shift F4"), "gobackQuarter");
    getInputMap().put(KeyStroke.getKeyStroke("control N"), "newFile");
    getInputMap().put(KeyStroke.getKeyStroke("control O"), "open");
    getInputMap().put(KeyStroke.getKeyStroke("control S"), "save");
    getInputMap().put(KeyStroke.getKeyStroke("control C"), "copy");
    getInputMap().put(KeyStroke.getKeyStroke("control V"), "paste");
    getInputMap().put(KeyStroke.getKeyStroke("SPACE"), "play");
    getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "deleteNotes");

    // Each action-map key must match the string used in the input map exactly, or the keystroke is
    // bound to nothing.
    getActionMap().put("advanceTwo", advanceTwo);
    getActionMap().put("advanceOne", advanceOne);
    getActionMap().put("advanceHalf", advanceHalf);
    getActionMap().put("advanceQuarter", advanceQuarter);
    getActionMap().put("gobackTwo", gobackTwo);
    getActionMap().put("gobackOne", gobackOne);
    getActionMap().put("gobackHalf", gobackHalf);
    getActionMap().put("gobackQuarter", gobackQuarter);
    getActionMap().put("newFile", newFile);
    getActionMap().put("open", open);
    getActionMap().put("save", save);
    getActionMap().put("copy", copy);
    getActionMap().put("paste", paste);
    getActionMap().put("play", play);
    getActionMap().put("deleteNotes", deleteNotes);
  }

  //////////////////////////
  // Navigation functions //
  //////////////////////////
  // Functions which can also be called by keyboard shortcuts

  public void createnew() {
    // Notes are recomputed after the reset so the view shows the emptied performance, and the
    // remembered file is dropped so the next Save asks for a name.
    performance.reset();
    seqview.computeNotes();
    file = null;
    repaint();
  }

  public void open() {
    // An absolute path at the file-system root: the separator followed by midi.
    String midiDir = File.separator + "midi";
    JFileChooser chooser = new JFileChooser(new File(midiDir));
    // A cancelled dialog changes nothing.
    if ( chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION ) return;
    // A file that fails to load is not remembered, so the next Save cannot write over it.
    if ( performance.load(chooser.getSelectedFile()) ) file = chooser.getSelectedFile();
    // The notes are recomputed and repainted after any approved choice, whether or not the load
    // succeeded.
    seqview.computeNotes();
    repaint();
  }

  public void save() {
    // A file is only remembered after a successful open or a Save As, so a new or failed document
    // is routed to the Save As dialog.
    if ( file != null ) {
      performance.save(file);
    }
    else {
      saveas();
    }
  }

  public void saveas() {
    String midiDir = File.separator + "midi";
    JFileChooser chooser = new JFileChooser(new File(midiDir));
    // As with open, a cancel keeps the remembered file and saves nothing.
    if ( chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION ) return;
    // The chosen file is remembered before writing, so later Saves go to it without asking again.
    file = chooser.getSelectedFile();
    performance.save(file);
  }

  public void copySelection() {
    seqview.copySelection();
  }

  public void paste() {
    seqview.paste();
    repaint();
  }

  /**
   * The dialog is a plain, non-modal JFrame, so this method returns at once and the amplification
   * happens later in the OK listener.
   */
  public void amplifySelection() {
    // Open dialog:
    final JFrame amplifyDialog = new JFrame("Amplify selection");
    amplifyDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    Container contentPane = amplifyDialog.getContentPane();
    JButton okButton = new JButton("OK");
    JButton cancelButton = new JButton("Cancel");
    final JTextField valuefield = new JTextField(3);
    valuefield.setText("0");
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout());
    panel.add(new JLabel("Amplification (-127 .. 127):"));
    panel.add(valuefield);
    panel.add(okButton);
    panel.add(cancelButton);
    class OKButtonListener implements ActionListener {

      public void actionPerformed(ActionEvent e) {
        // Get the amplification value:
        try {
          // Text such as an empty field or letters makes parseInt throw, so nothing is amplified;
          // the label's range is not checked here and the parsed value goes to seqview as typed.
          int value = Integer.parseInt(valuefield.getText());
          seqview.amplifySelection(value);
          repaint();
        }
        catch ( NumberFormatException exc ) { /* Do nothing */ }
        // Reached after success and after a parse failure alike, so OK always closes the dialog.
        amplifyDialog.dispose();
      }
    }
    okButton.addActionListener(new OKButtonListener());
    class CancelButtonListener implements ActionListener {

      public void actionPerformed(ActionEvent e) {
        amplifyDialog.dispose();
      }
    }
    cancelButton.addActionListener(new CancelButtonListener());
    contentPane.add(panel);
    amplifyDialog.pack();
    amplifyDialog.setLocationRelativeTo(null);
    amplifyDialog.setResizable(false);
    amplifyDialog.setVisible(true);
  }

  public void showPreferences() {
    preferences.show();
  }
  
  ////////////////
  // Repainting //
  ////////////////

  // Draw the navigation palette
  // Displays the plus/minus, arrow, record and snap buttons
  private void drawNavPalette(Graphics g) {

    // Plus & Minus & Up & Down & Left & Right:
    g.drawImage(plusimg, PLUS_X, PLUS_Y, this);
    g.drawImage(minusimg, MINUS_X, MINUS_Y, this);
    g.drawImage(upimg, UP_X, UP_Y, this);
    g.drawImage(downimg, DOWN_X, DOWN_Y, this);
    g.drawImage(leftimg, LEFT_X, LEFT_Y, this);
    g.drawImage(rightimg, RIGHT_X, RIGHT_Y, this);

    // Draw record:
    g.setColor(Color.BLACK);
    // drawRect covers one pixel more than its width and height, so the fill is inset by one on
    // each side and exactly fills the inside while the black outline stays visible.
    g.drawRect(TR_X, REC_Y, TR_RECTW, TR_RECTH);
    if ( performance.isRecording() ) {
      g.setColor(skincolor);
      g.fillRect(TR_X + 1, REC_Y + 1, TR_RECTW - 1, TR_RECTH - 1);
    }
    g.setColor(Color.BLACK);
    // The label position is fixed in pixels inside the record rectangle, from y 560 to 580; moving
    // REC_Y does not move this text.
    g.drawString("Record", 960, 574);

    // Draw snap:
    g.drawRect(TR_X, SNAP_Y, TR_RECTW, TR_RECTH);
    if ( seqview.snapon() ) {
      g.setColor(skincolor);
      g.fillRect(TR_X + 1, SNAP_Y + 1, TR_RECTW - 1, TR_RECTH - 1);
    }
    g.setColor(Color.BLACK);
    // Likewise fixed inside the snap rectangle, from y 535 to 555.
    g.drawString("Snap", 965, 549);

  }

  // Draw the track palette which selects the active track.
  private void drawTrackPalette(Graphics g) {

    // The track number is zero-based: it is compared with the loop index, while the drawn label is
    // the index plus one.
    int trackNumber = performance.getTrackNumber();

    // Label:
    g.setFont(new Font("Times", Font.BOLD, 14));
    g.setColor(Color.BLACK);
    g.drawString("Track:", TR_X, TR_Y - 10);
    g.setFont(new Font("Times", Font.PLAIN, 12));

    // Buttons:
    for ( int i = 0; i < 16; i++ ) {
      g.setColor(Color.WHITE);
      if ( i == trackNumber ) {
        g.setColor(skincolor);
      }
      // Each row starts 22 pixels below the one before; for example index 3 starts at 30 + 22 * 3
      // = 96, and the last row, index 15, ends at 380.
      g.fillRect(TR_X, TR_Y + (TR_RECTH + TR_SPACING) * i, TR_RECTW, TR_RECTH);
      g.setColor(Color.BLACK);
      g.drawString("" + (i + 1), TR_X + 20, TR_Y + 13 + (TR_RECTH + TR_SPACING) * i);
      
      // showtrack is indexed by the same zero-based track numbers, so it must have at least 16
      // entries.
      if (seqview.showtrack[i]) {
        g.drawImage(showimg, SHOW_X, TR_Y+(TR_RECTH + TR_SPACING) * i+1, this);
      } else {
        g.drawImage(hideimg, SHOW_X, TR_Y+(TR_RECTH + TR_SPACING) * i+1, this);
      }
      
    }

    // The Configure button spans y 392 to 412, which is the range mousePressed tests to open the
    // track dialog.
    g.drawRect(TR_X, 392, TR_RECTW, TR_RECTH);
    g.drawString("Configure", TR_X + 15, 406);

    // SequenceView:
    seqview.paint(g);

  }

  @Override
  public void paintComponent(Graphics g) {
    // The superclass call clears the background first; the marker is then drawn over the keyboard
    // image, and the palettes and the view are painted last.
    super.paintComponent(g);

    // Backdrop:
    g.drawImage(keyboardimg, KB_IMG_X, KB_IMG_Y, this);
    if ( keypressed ) {
      g.setColor(Color.RED);
      g.fillOval(circleX, circleY, HALF_CIRCLE_SIZE*2, HALF_CIRCLE_SIZE*2);
    }

    drawTrackPalette(g);
    drawNavPalette(g);
  
  }

  // MouseListener, MouseMotionListener:
  public void mouseDragged(MouseEvent e) {
    // Coordinates are clamped to the view rectangle, so dragging past an edge keeps reporting the
    // nearest edge point instead of leaving the view.
    int x = e.getX(), y = e.getY();
    // Keep the drag inside the view area
    x = Math.max(seqview.SV_X, x);
    x = Math.min(seqview.SV_X + seqview.SV_W, x);
    y = Math.max(seqview.SV_Y, y);
    y = Math.min(seqview.SV_Y + seqview.SV_H, y);
    // Update or start new drag?
    if ( dragging ) {
      seqview.dragupdate(x, y);
      repaint();
    }
    else { // Start a new drag
      dragging = true;
      seqview.dragstart(x, y);
      repaint();
    }
  }

  public void mouseMoved(MouseEvent e) {
    int x = e.getX(), y = e.getY();
    // The view decides which mouse cursor suits the position, and the panel shows it.
    setCursor(seqview.mousemove(x, y));
  }

  /**
   * Swing reports a click after the press and release at the same spot, so this runs in addition
   * to mousePressed and mouseReleased.
   */
  public void mouseClicked(MouseEvent e) {
    int x = e.getX(), y = e.getY();
    // Click in view area?
    if ( x >= seqview.SV_X && x <= seqview.SV_X + seqview.SV_W && y >= seqview.SV_Y
        && y <= seqview.SV_Y + seqview.SV_H ) {
      // A start and end at the same point make a zero-size drag, so a click in the view is handled
      // the same way a drag is.
      seqview.dragstart(x, y);
      seqview.dragend();
    }
    else if ( x >= seqview.SV_X && x <= seqview.SV_X + seqview.SV_W
        && y <= seqview.SV_Y + seqview.SV_H ) {
      // Reached only when x is within the view's width, y is not below its bottom and the first
      // test failed, which means y is above the view; such a click moves the cursor.
      seqview.cursormoveclick(x);
    }
  }
  // Not used yet:
  public void mouseEntered(MouseEvent e) {}

  public void mouseExited(MouseEvent e) {}

  /**
   * dragend is called on every release, including releases that never had a drag.
   */
  public void mouseReleased(MouseEvent e) {
    dragging = false;
    seqview.dragend();
    // The key pressed gets its noteoff wherever the button is released.
    if ( keypressed ) {
      // The note-off time is the cursor position at release, so moving the cursor while a key is
      // held changes the note's length.
      double time = seqview.getCursorPosition();
      performance.noteoff(notenumber, time);
      if (performance.isRecording()) {
        // The view's notes are rebuilt only while recording.
        seqview.computeNotes();
      }
    }
    // Cleared on every release, which also hides the red marker at the next repaint.
    keypressed = false;
    repaint();
  }

  /**
   * Each area is tested on its own rather than with else-if; the rectangles do not overlap, and
   * the strict comparisons leave their edge pixels outside, so a press acts on at most one of
   * them.
   */
  public void mousePressed(MouseEvent e) {
    int ex = e.getX(), ey = e.getY();

    // Within keyboard image bounds?
    if ( ex>KB_IMG_X && ex<KB_IMG_X+KB_IMG_WIDTH && ey>KB_IMG_Y && ey<KB_IMG_Y+KB_IMG_HEIGHT ) {
      keypressed = true;
      keyboardMouseClick(ex, ey);
      repaint();
    }

    // Activate track?
    if ( ex > TR_X && ex < TR_X + TR_RECTW && ey > TR_Y && ey < TR_Y + (TR_RECTH + TR_SPACING) * 16 ) {
      trackPaletteMouseClick(ex, ey);
      repaint();
    }

    // Configure tracks?
    if ( ex > TR_X && ex < TR_X + TR_RECTW && ey > 392 && ey < 412 ) {
      // Opens a fresh dialog on every press on the Configure button.
      configureTrackDialog();
    }

    // Zoom in?
    if ( ex > PLUS_X && ex < PLUS_X + 20 && ey > PLUS_Y && ey < PLUS_Y + 20 ) {
      seqview.zoomin();
      repaint();
    }

    // Zoom out?
    if ( ex > MINUS_X && ex < MINUS_X + 20 && ey > MINUS_Y && ey < MINUS_Y + 20 ) {
      seqview.zoomout();
      repaint();
    }
    
    // Scroll up?
		if (ex>UP_X && ex<UP_X+20 && ey>UP_Y && ey<UP_Y+20) {
			seqview.scrollup();
			repaint();
		}
		
		// Scroll down?
		if (ex>DOWN_X && ex<DOWN_X+20 && ey>DOWN_Y && ey<DOWN_Y+20){
			seqview.scrolldown();
			repaint();
		}
		
		// Scroll left?
		if (ex>LEFT_X && ex<LEFT_X+20 && ey>LEFT_Y && ey<LEFT_Y+20){
			seqview.scrollleft();
			repaint();
		}
		
		// Scroll right?
		if (ex>RIGHT_X && ex<RIGHT_X+20 && ey>RIGHT_Y && ey<RIGHT_Y+20){
			seqview.scrollright();
			repaint();
		}


    // Record?
    if ( ex > TR_X && ex < TR_X + TR_RECTW && ey > REC_Y && ey < REC_Y + TR_RECTH ) {
      performance.toggleRecording();
    }

    // Snap?
    if ( ex > TR_X && ex < TR_X + TR_RECTW && ey > SNAP_Y && ey < SNAP_Y + TR_RECTH ) {
      seqview.toggleSnap();
    }
  }

  ////////////////////////
  // Configure tracks: //
  ////////////////////////
  public void configureTrackDialog() {
    // Open dialog:
    final JFrame configureTrackDialog = new JFrame("Configure tracks");
    // Closing the window disposes it without applying anything; only the OK button changes
    // patches.
    configureTrackDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    Container contentPane = configureTrackDialog.getContentPane();
    JButton okButton = new JButton("OK");
    final JTextField[] textfields = { new JTextField(3), new JTextField(3),
        new JTextField(3), new JTextField(3), new JTextField(3), new JTextField(3),
        new JTextField(3), new JTextField(3), new JTextField(3), new JTextField(3),
        new JTextField(3), new JTextField(3), new JTextField(3), new JTextField(3),
        new JTextField(3), new JTextField(3), };
    // The fields start with each track's current patch, so pressing OK without edits resends the
    // same values.
    for ( int i = 0; i < 16; i++ ) {
      int patch = performance.getPatch(i);
      textfields[i].setText("" + patch);
    }
    JPanel panel = new JPanel();
    // 18 rows: one header row, one row per track for 16 tracks, and the OK button row.
    panel.setLayout(new GridLayout(18, 2));
    panel.add(new JLabel("Track:"));
    panel.add(new JLabel("Patch number [0..127]:"));
    panel.add(new JLabel("Track 1:"));
    panel.add(textfields[0]);
    panel.add(new JLabel("Track 2:"));
    panel.add(textfields[1]);
    panel.add(new JLabel("Track 3:"));
    panel.add(textfields[2]);
    panel.add(new JLabel("Track 4:"));
    panel.add(textfields[3]);
    panel.add(new JLabel("Track 5:"));
    panel.add(textfields[4]);
    panel.add(new JLabel("Track 6:"));
    panel.add(textfields[5]);
    panel.add(new JLabel("Track 7:"));
    panel.add(textfields[6]);
    panel.add(new JLabel("Track 8:"));
    panel.add(textfields[7]);
    panel.add(new JLabel("Track 9:"));
    panel.add(textfields[8]);
    panel.add(new JLabel("Track 10:"));
    panel.add(textfields[9]);
    panel.add(new JLabel("Track 11:"));
    panel.add(textfields[10]);
    panel.add(new JLabel("Track 12:"));
    panel.add(textfields[11]);
    panel.add(new JLabel("Track 13:"));
    panel.add(textfields[12]);
    panel.add(new JLabel("Track 14:"));
    panel.add(textfields[13]);
    panel.add(new JLabel("Track 15:"));
    panel.add(textfields[14]);
    panel.add(new JLabel("Track 16:"));
    panel.add(textfields[15]);
    panel.add(okButton);
    panel.setPreferredSize(new Dimension(320, 400));
    class OKButtonListener implements ActionListener {

      public void actionPerformed(ActionEvent e) {
        // Get user preferences:
        int[] patches = new int[16];
        for ( int track = 0; track < 16; ++track ) {
          try {
            // Each track is parsed on its own, so one bad entry skips only that track while the
            // rest are still applied.
            patches[track] = Integer.parseInt(textfields[track].getText());
            // Numbers outside 0 to 127, such as 200 or -1, are ignored, matching the range shown
            // in the header.
            if ( patches[track] >= 0 && patches[track] <= 127 ) {
              performance.patchChange(track, patches[track]);
            }
          }
          catch ( NumberFormatException exc ) { /* Do nothing */ }
        }
        configureTrackDialog.dispose();
      }
    }
    okButton.addActionListener(new OKButtonListener());
    contentPane.add(panel);
    configureTrackDialog.pack();
    configureTrackDialog.setLocationRelativeTo(null);
    configureTrackDialog.setResizable(false);
    configureTrackDialog.setVisible(true);
  }

  /////////////////////////////////
  // Subroutines for mouseclick: //
  /////////////////////////////////
  public void trackPaletteMouseClick(int ex, int ey) {

    // Rows are 22 pixels apart; for example ey 96 gives y 66 and t 3, the fourth track.
    // mousePressed only calls this for ey between 31 and 381, which keeps t between 0 and 15.
    int y = ey - TR_Y;
    int t = y / (TR_RECTH + TR_SPACING);
    // Show/hide instead of activating?
    if (ex > SHOW_X) {
      // The active track cannot be hidden: a press on its show/hide icon does nothing.
      if ( performance.getTrackNumber() != t ) {
        seqview.showtrack[t] = !seqview.showtrack[t];
      }
    } else  { // Make track active:
        performance.changeTrack(t);
    	// Activating a track also makes it visible, so the active track is always shown after
    	// this.
    	seqview.showtrack[t] = true;
    }
  }

  // Handle mouse click on keyboard image:
  public void keyboardMouseClick(int ex, int ey) {
    
    // From here on the coordinates are relative to the image's top-left corner.
    ex -= KB_IMG_X;
    ey -= KB_IMG_Y;
    
    // Zero means no note; the note-on at the end is sent only when a key set a number.
    notenumber = 0;
    
    // Top keys:
    if (ey < 80) { 
    // The marker sits at this height for black keys; the white-key branch moves it lower.
    circleY = KB_IMG_Y + 33;
    // Zero marks that no black key was hit; every black-key centre is at least KB_IMG_X + 20, so a
    // hit never leaves it zero.
    circleX = 0;
    if ( ex > 11 && ex < 28 ) {
      // Black key 1:
      circleX = KB_IMG_X + 20;
      notenumber = 22;
    }
    if ( ex > 46 && ex < 63 ) {
      // Black key 2:
      circleX = KB_IMG_X + 55;
      notenumber = 25;
    }
    if ( ex > 68 && ex < 85 ) {
      // Black key 3:
      circleX = KB_IMG_X + 77;
      notenumber = 27;
    }
    if ( ex > 103 && ex < 120 ) {
      // Black key 4:
      circleX = KB_IMG_X + 112;
      notenumber = 30;
    }
    if ( ex > 124 && ex < 140 ) {
      // Black key 5:
      circleX = KB_IMG_X + 133;
      notenumber = 32;
    }
    if ( ex > 144 && ex < 161 ) {
      // Black key 6:
      circleX = KB_IMG_X + 153;
      notenumber = 34;
    }
    if ( ex > 179 && ex < 196 ) {
      // Black key 7:
      circleX = KB_IMG_X + 188;
      notenumber = 37;
    }
    if ( ex > 201 && ex < 218 ) {
      // Black key 8:
      circleX = KB_IMG_X + 210;
      notenumber = 39;
    }
    if ( ex > 236 && ex < 253 ) {
      // Black key 9:
      circleX = KB_IMG_X + 245;
      notenumber = 42;
    }
    if ( ex > 257 && ex < 273 ) {
      // Black key 10:
      circleX = KB_IMG_X + 266;
      notenumber = 44;
    }
    if ( ex > 277 && ex < 294 ) {
      // Black key 11:
      circleX = KB_IMG_X + 286;
      notenumber = 46;
    }
    if ( ex > 312 && ex < 329 ) {
      // Black key 12:
      circleX = KB_IMG_X + 321;
      notenumber = 49;
    }
    if ( ex > 334 && ex < 351 ) {
      // Black key 13:
      circleX = KB_IMG_X + 343;
      notenumber = 51;
    }
    if ( ex > 369 && ex < 386 ) {
      // Black key 14:
      circleX = KB_IMG_X + 378;
      notenumber = 54;
    }
    if ( ex > 391 && ex < 407 ) {
      // Black key 15:
      circleX = KB_IMG_X + 400;
      notenumber = 56;
    }
    if ( ex > 411 && ex < 428 ) {
      // Black key 16:
      circleX = KB_IMG_X + 420;
      notenumber = 58;
    }
    if ( ex > 446 && ex < 463 ) {
      // Black key 17:
      circleX = KB_IMG_X + 455;
      notenumber = 61;
    }
    if ( ex > 468 && ex < 485 ) {
      // Black key 18:
      circleX = KB_IMG_X + 477;
      notenumber = 63;
    }
    if ( ex > 503 && ex < 520 ) {
      // Black key 19:
      circleX = KB_IMG_X + 512;
      notenumber = 66;
    }
    if ( ex > 524 && ex < 540 ) {
      // Black key 20:
      circleX = KB_IMG_X + 533;
      notenumber = 68;
    }
    if ( ex > 544 && ex < 561 ) {
      // Black key 21:
      circleX = KB_IMG_X + 553;
      notenumber = 70;
    }
    if ( ex > 579 && ex < 596 ) {
      // Black key 22:
      circleX = KB_IMG_X + 588;
      notenumber = 73;
    }
    if ( ex > 601 && ex < 618 ) {
      // Black key 23:
      circleX = KB_IMG_X + 610;
      notenumber = 75;
    }
    if ( ex > 636 && ex < 653 ) {
      // Black key 24:
      circleX = KB_IMG_X + 643;
      notenumber = 78;
    }
    if ( ex > 657 && ex < 673 ) {
      // Black key 25:
      circleX = KB_IMG_X + 666;
      notenumber = 80;
    }
    if ( ex > 677 && ex < 694 ) {
      // Black key 26:
      circleX = KB_IMG_X + 684;
      notenumber = 82;
    }
    if ( ex > 712 && ex < 729 ) {
      // Black key 27:
      circleX = KB_IMG_X + 721;
      notenumber = 85;
    }
    if ( ex > 734 && ex < 751 ) {
      // Black key 28:
      circleX = KB_IMG_X + 743;
      notenumber = 87;
    }
    if ( ex > 769 && ex < 786 ) {
      // Black key 29:
      circleX = KB_IMG_X + 778;
      notenumber = 90;
    }
    if ( ex > 790 && ex < 806 ) {
      // Black key 30:
      circleX = KB_IMG_X + 799;
      notenumber = 92;
    }
    if ( ex > 810 && ex < 827 ) {
      // Black key 31:
      circleX = KB_IMG_X + 819;
      notenumber = 94;
    }
    if ( ex > 845 && ex < 862 ) {
      // Black key 32:
      circleX = KB_IMG_X + 854;
      notenumber = 97;
    }
    if ( ex > 867 && ex < 884 ) {
      // Black key 33:
      circleX = KB_IMG_X + 876;
      notenumber = 99;
    }
    if ( ex > 902 && ex < 919 ) {
      // Black key 34:
      circleX = KB_IMG_X + 911;
      notenumber = 102;
    }
    if ( ex > 923 && ex < 939 ) {
      // Black key 35:
      circleX = KB_IMG_X + 932;
      notenumber = 104;
    }
    if ( ex > 943 && ex < 960 ) {
      // Black key 36:
      circleX = KB_IMG_X + 952;
      notenumber = 106;
    }
    // Example: relative x 100 in the top band misses every black range, so index 100 / 19 = 5 and
    // the note is whitekeys[5], 29. The upper band therefore falls through to white keys between
    // the black ones.
    if (circleX == 0) { // White key
    	int index = ex / 19;
    	notenumber = whitekeys[index];
    	// Key index times 19 pixels, plus 9 to reach the key's middle, minus the radius; for index
    	// 5 that is 29 + 95 - 7 = 117.
    	circleX = (KB_IMG_X + 9) + index*19 - HALF_CIRCLE_SIZE;
    	circleY = KB_IMG_Y + 98;
    } else {
    	// Turns the black key's centre into the oval's top-left corner; for black key 2 that is 20
    	// + 55 - 7 = 68.
    	circleX = circleX-HALF_CIRCLE_SIZE;
    }
    }
    else { // Bottom keys
    	// Below relative y 80 only white keys exist; mousePressed keeps relative x between 1 and
    	// 987, so the index stays within 0 to 51, inside the 52-entry table.
    	int index = ex / 19;
    	notenumber = whitekeys[index];
    	circleX = (KB_IMG_X + 9) + index*19 - HALF_CIRCLE_SIZE;
    	circleY = KB_IMG_Y + 98;
    }
  if ( notenumber != 0 ) {
      // The note starts at the cursor position; mouseReleased sends the matching note-off using
      // the same notenumber.
      double time = seqview.getCursorPosition();
      performance.noteon(notenumber, time);
  }
}
}
