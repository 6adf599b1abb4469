import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 *   The SequenceView class handles the piano-roll visualization of a
 *   sequence and all of the sequence editing commands.
 *   
 *   The SequenceView presents itself in absolute time, in other words
 *   time is always presented in seconds. Midi ticks have no meaning to
 *   the user. Ticks are converted to seconds with the TICKSPERSECOND
 *   field of the performance. In this class "ticks" refers to a
 *   relative tick count and "seconds" refers to absolute, real time.
 *
 **/

class SequenceView {

   NoteVectorArray16 notes;
   Performance performance;
   Vector<Note> clipboard;
   
	 // colors
   public Color skincolor;
   public boolean showtrack[] = {
		 true, true, true, true, true, true, true, true,
		 true, true, true, true, true, true, true, true};
   
   // the following rectangle defines the region the sequenceview will draw on.
   public final int SV_X = 6;
   public final int SV_Y = 32;
   public final int SV_W = 920;
   public final int SV_H = 560;

   // it is important for these to be in a region inside the application
   // with no other list needing to compete for mouse actions
   public final int VOLLABEL_X = 11;
   public final int VOLLABEL_Y = 581;
   public final int VOLBAR_X = 80;
   public final int VOLBAR_Y = 566;
   public final int VOLBAR_W = 400;
   public final int VOLBAR_H = 20;
     
   // distance in seconds from the right end of a marked note within
   // which a drag resizes the note instead of moving it
   public final double SCALEEXTENT = .08;

   // maximum number of notes that will play when marking. Marking many
   // notes can lead to a great deal of polyphony so we limit it.
   final int MAXSELECTPOLYPHONY = 4;
   
   // tracks how many notes are selected
   int nummarkednotes = 0;
   Note markednote = null; // when only one is marked
   int topnoteshown = 108;
   int bottomnoteshown = 21;
   int secondsleft = 0;
   int secondsright = 120;
   int vzoom = 1;
   int hzoom = 1;
   final int pixelspervzoom = 6;
   double markleft = -1, markright = -1;
   int marktop = -1, markbottom = -1;
   Point dragstart, dragend;
   boolean dragging = false;
   boolean volumeediting = false;
   // the red cursor position. Double precision because it
   // can go between ticks.
   public double cursor = 0;
   final int MOVE = 0;
   final int SELECT = 1;
   final int RESIZE = 2;
   int editmode = SELECT;
   boolean snap = true; // do we snap to the grid

   // whether the beat grid lines are drawn
   public boolean showgrid = false;

   SequenceView( Performance perform )
   {
      performance = perform;
      skincolor = Color.PINK;
      
      notes = new NoteVectorArray16();
      clipboard = new Vector<Note>();

   } // end constructor
   

   /**
     *   Snapping is a graphical term that refers to making the place and size of
     *   objects reflect their musically correct timing.
     *
     *   @return	Whether there should be snap.
     **/
   public boolean snapon()
   {
      return snap;
   }

   
   /**
     *   Toggle the current snapping state.
     *
     **/
   public void toggleSnap()
   {
      snap = !snap;
   }

   
   /**
     *   @return   Cursor position in seconds.
     */
   public double getCursorPosition()
   {
      return cursor;
   }


   /**
     *   @param delta	the number of quarter notes to advance the cursor.
     *
     **/
   public void movecursor( double delta )
   {
      // absolute time it takes delta quarter notes to play
      cursor += delta * (60.0/performance.getTempo());
      
      // it must remain positive
      cursor = Math.max( 0, cursor );
      
      // snap it to the grid
      if( snap )
      {
         // One grid step is a beat divided by GRIDRES, and at tempo 120 a beat is 0.5 s. The int
         // cast truncates, and cursor is never negative here, so snapping always rounds down: with
         // a 0.125 s step, 1.37 s becomes 1.25 s.
         double period = (60.0/performance.getTempo())/Note.GRIDRES;
         int index = (int) (cursor/period);
         cursor = index * period;
      }
   }

   
   /**
     *   Make a duplicate pointer copy of each marked note. The note is
     *   not deselected. The information is put into a buffer for
     *   "copy-and-paste".
     *
     **/
   public void copySelection()
   {
      // The clipboard keeps references to the marked Note objects, not copies, so changes made to
      // those notes before a paste show up in the paste. Only the current track is copied.
      clipboard.clear();
      int track = performance.getTrackNumber();
      Note currentnote;

      for( int i = 0 ; i < notes.entry( track ).size() ; i++ )
      {
         currentnote = notes.entry( track ).get( i );
         if( currentnote.marked() == true )
         {
            clipboard.add( currentnote );
         }
      }
   }

   
   /**
     *   For each note in the clip buffer copy it into the current track.
     *   The paste is always done relative to the cursor position so you
     *   can use that as a positioning cue.
     *
     **/
   public void paste()
   {
      // With nothing copied, the minimum below would stay at Long.MAX_VALUE.
      if( clipboard.size() == 0 )
         return;
      
      int track = performance.getTrackNumber();
      Note currentnote;
      
      // unmark all notes
      unmarkNotes();
      nummarkednotes = 0;

      // The earliest start tick among the clipboard notes; this note is the one that lands on the
      // cursor.
      long minimum = Long.MAX_VALUE;
      for( int i = 0 ; i < clipboard.size() ; i++ )
      {
         minimum = Math.min( clipboard.get( i ).ticksLeft(), minimum );
      }
      
      // see how far in time to move
      long movedistance = (int) ( cursor * performance.TICKSPERSECOND ) - minimum;
      
      // movedistance puts the earliest clipboard note at the cursor. A cursor at 2.5 s with 1000
      // ticks per second is tick 2500, so a set starting at tick 1000 moves 1500 ticks. A cursor
      // before that start gives a negative shift.
      for( int i = 0 ; i < clipboard.size() ; i++ )
      {
         // Each paste clones the notes, so pasted notes are separate from the clipboard and the
         // same clipboard can be pasted again.
         currentnote = clipboard.get( i ).clone();
         currentnote.moveposition( movedistance );
         // The copy takes the channel of the track it is pasted into, as track i holds channel i.
         try
         {
            ShortMessage on = (ShortMessage) currentnote.getOnEvent().getMessage();
            on.setMessage( on.getCommand(), track, on.getData1(), on.getData2() );
            ShortMessage off = (ShortMessage) currentnote.getOffEvent().getMessage();
            off.setMessage( off.getCommand(), track, off.getData1(), off.getData2() );
         }
         catch( Exception e ) { e.printStackTrace(); }
         // Both the sequence events and the note list are updated here, so the two stay in step
         // without a call to computeNotes.
         performance.addEvent( track, currentnote.getOnEvent() );
         performance.addEvent( track, currentnote.getOffEvent() );
         notes.entry( track ).add( currentnote );
      }
   }
   
   
   /**
     *   Increase or decrease the volume of the marked notes.
     *
     **/
   public void amplifySelection( int amount )
   {
      // if no notes selected then nothing happens
      
      int track = performance.getTrackNumber();
      Note currentnote;

      // Only marked notes of the current track change; with none marked the loop changes nothing.
      for( int i = 0 ; i < notes.entry( track ).size() ; i++ )
      {
         currentnote = notes.entry( track ).get( i );
         if( currentnote.marked() == true )
            currentnote.amplifyBy( amount );
      }
   } // End of amplifySelection


   /**
     *   Remove all marked notes. Unmarked notes are not effected. This
     *   operation is done by getting a list of all marked notes first
     *   and then actually deleting them after that so the loop over
     *   the notes is not disturbed.
     *
     **/
   public void deleteNotes()
   {
      int track = performance.getTrackNumber();
      Note currentnote;
      MidiEvent onevent, offevent;
      Vector selected = new Vector();

      for( int i = 0 ; i < notes.entry( track ).size() ; i++ )
      {
         currentnote = notes.entry( track ).get( i );
         if( currentnote.marked() == true )
         {
            onevent = currentnote.getOnEvent();
            offevent = currentnote.getOffEvent();
            performance.deleteEvent(
                  performance.getTrackNumber(), onevent );
            performance.deleteEvent(
                  performance.getTrackNumber(), offevent );
            selected.add( currentnote );
         }
      }
      
      for( int i = 0 ; i < selected.size() ; i++ )
         notes.entry( track ).remove( selected.get( i ) );
      nummarkednotes = 0;
   } // end of deleteNotes
   
   /**
     *   This sets the midi cursor. It is used when mouse clicks in the window
     *   to set the cursor.
     *
     **/
   public void cursormoveclick( int xindex )
   {
      // This mapping must match the one in mousemove, dragstart and dragend. With the view at
      // 0–120 s, a click at x 466 gives 460/920 × 120 = 60 s.
      xindex = xindex - SV_X;
      cursor = (double) secondsleft +
            ((double) xindex/(double) SV_W) *
            ( (double) (secondsright - secondsleft) );
      
      // Same grid rule as movecursor, rounding down to the step.
      if( snap )
      {
         double period = (60.0/performance.getTempo())/Note.GRIDRES;
         int index = (int) (cursor/period);
         cursor = index * period;
      }
   } // end of cursormoveclick
   

   /**
     *   The function finds the note a point is in and decides whether
     *   resizing is implied. If a marked note is under the point near its
     *   right end, a drag would resize it.
     *
     *   @param xindex from top left of window
     *   @param yindex from top left of window
     *   @return a resize Cursor if resizing is possible, otherwise the default Cursor.
     **/
   public Cursor mousemove( int xindex, int yindex )
   {
      double seconds;
      int pitch;
      Note currentnote;
      
      // a computation we might need to do.
      long ticksperseconds = performance.TICKSPERSECOND;
      
      // shift to coordinates relative to the view area
      xindex -= SV_X; 
      yindex -= SV_Y;
      
      // what time does the mouse point to
      seconds = (double) secondsleft +
            ((double) xindex/(double) SV_W) *
            ( (double) (secondsright - secondsleft) );
      
      // what note does the mouse point to
      pitch = topnoteshown - yindex / (vzoom*pixelspervzoom);

      // The pitch above uses integer division by the row height (6 × vzoom px). At vzoom 1 with
      // topnoteshown 108, a point 13 px below SV_Y is row 2, pitch 106.
      for( int i = 0 ; i < notes.entry( performance.getTrackNumber() ).size() ; i++ )
      {
         currentnote = notes.entry( performance.getTrackNumber() ).get( i );
         
         // compute left or right bounds in seconds
         double left = (double) currentnote.ticksLeft()/(double) ticksperseconds;
         double right = (double) currentnote.ticksRight()/(double) ticksperseconds;
         int notenumber = currentnote.notenumber();

         // show the user that if you stay still, resizing is possible
         if(
             seconds >= left && Math.abs( right-seconds ) <= SCALEEXTENT
               && pitch == notenumber
               && currentnote.marked() == true )
         {
            // The zone reaches SCALEEXTENT (0.08 s) on either side of the right end, so it extends
            // slightly past the note. Only marked notes qualify, and the first match in list order
            // decides.
            return Cursor.getPredefinedCursor( Cursor.W_RESIZE_CURSOR );
         }
      }

      // the user is just hovering
      return Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR );

   } // end of mousemove
   

   /**
     *   Set the start of dragging coordinates. They will later be used
     *   in a marquee selection function. Also decides whether the drag
     *   edits the volume, resizes, moves or selects.
     *
     **/
   public void dragstart( int xindex, int yindex )
   {
      double seconds;
      int pitch;
      Note currentnote;         
      long ticksperseconds = performance.TICKSPERSECOND;
      
      // note that this contains screen coordinates without offset
      dragstart = new Point( xindex, yindex );
      // dragend starts equal to dragstart, so each min/max pair below collapses to one point: at
      // this moment seconds equals refseconds and pitch equals refpitch.
      dragend = new Point( dragstart );
      dragging = true;
      editmode = SELECT;
      
      // normalize the cursor
      xindex = Math.min( dragstart.x, dragend.x ) - SV_X; 
      int xref = Math.max( dragstart.x, dragend.x ) - SV_X; 
      yindex = Math.min( dragstart.y, dragend.y ) - SV_Y;
      int yref = Math.max( dragstart.y, dragend.y ) - SV_Y;

      volumeediting = false;
      // Volume editing needs exactly one marked note, which is then markednote, and the test uses
      // raw screen coordinates. This path skips mode detection, so editmode stays SELECT, and
      // dragend returns early because volumeediting is set.
      if( nummarkednotes == 1 )
      {
         if( dragstart.x >= VOLBAR_X && dragstart.y >= VOLBAR_Y &&
               dragstart.y <= VOLBAR_Y + VOLBAR_H )
         {
            // Pixel offset to velocity: 200 px into the 400 px bar gives 200 × 128 / 400 = 64. The
            // right edge would give 128, so the value is capped at 127, and points further right
            // also give 127.
            int vol = dragstart.x - VOLBAR_X;
            vol = vol*128/VOLBAR_W;
            vol = Math.min( 127, vol );
            markednote.setvelocity( vol );        
            volumeediting = true;
            return;
         } // end inside volbar box
      } // end nummarkednotes == 1

      // map to correct coordinate in seconds.
      seconds = (double) secondsleft +
            ((double) xindex/(double) SV_W) *
            ( (double) (secondsright - secondsleft) );

      double refseconds = (double) secondsleft +
            ((double) xref/(double) SV_W) *
            ( (double) (secondsright - secondsleft) );

      // map to correct pitch
      pitch = topnoteshown - yindex / (vzoom*pixelspervzoom);

      int refpitch = topnoteshown - yref / (vzoom*pixelspervzoom);

      // Resize is tested before move for each note, so grabbing a marked note near its right end
      // resizes it. The first matching note decides; if none matches, editmode stays SELECT and
      // the drag becomes a marquee.
      for( int i = 0; i < notes.entry( performance.getTrackNumber() ).size() ; i++)
      {
         currentnote = notes.entry(performance.getTrackNumber()).get(i);

         // the only reason we tell between resize and move mode is for ease of
         // user. This value must be in double to force proper computation.
         double kleft = (double) currentnote.ticksLeft()/(double) ticksperseconds;
         double kright = (double) currentnote.ticksRight()/(double) ticksperseconds;
         int notenumber = currentnote.notenumber();

         // a marked note grabbed near its right end
         // resize mode
         if(
            seconds >= kleft && Math.abs( kright-refseconds ) <= SCALEEXTENT &&
            pitch == refpitch && pitch == notenumber &&
            currentnote.marked() == true )
         {
            editmode = RESIZE;
            return;
         }

         // a marked note grabbed inside its body
         // move mode
         else if(
            seconds >= kleft && refseconds <= kright && pitch == refpitch &&
            pitch == notenumber && currentnote.marked() == true )
         {
            editmode = MOVE;
            return;
         }

      }  // end of for each note in the track

   } // end of dragstart
 
   
   /**
    * dragupdate
    * 
    *  Mouse has moved from last mouse entry. Update the marked notes
    *  according to the edit mode. This function gets called frequently.
    */
   public void dragupdate( int xindex, int yindex )
   {
      // end coordinates can be modified on the fly.
      dragend.x = xindex;
      dragend.y = yindex;
      
      long ticksperseconds = performance.TICKSPERSECOND;
      
      if( editmode == RESIZE )
      {
         // drag resize changes the size of a note
         long shift = (long) (((double) (dragend.x - dragstart.x) *
               (secondsright - secondsleft)/SV_W)*ticksperseconds);
         
         // shift above converts the horizontal drag from pixels to seconds to ticks. With 120 s on
         // 920 px, 23 px is 3 s, or 3000 ticks at 1000 ticks per second. Every marked note's end
         // moves by that same amount.
         int trackno = performance.getTrackNumber();
         Note currentnote;
         for( int i = 0 ; i < notes.entry( trackno ).size() ; i++ )
         {
            currentnote = notes.entry( trackno ).get( i );
            if( currentnote.marked() == true )
            {
               currentnote.moveendpoint( shift );
               performance.stopnote( currentnote.notenumber() );
               performance.setunorganized( trackno );
            }
         }
         // dragstart.x advances only once at least one tick was applied, so small mouse moves add
         // up instead of being lost. Each update applies only the motion since the last applied
         // one.
         if( shift != 0 )
            dragstart.x = dragend.x;
      }

      // drag move shifts the marked notes in time and pitch
      if( editmode == MOVE )
      {
         int distancemoved;
         int numevents = 0;
         int semitones = 0;

         distancemoved = dragend.x - dragstart.x;
         int ydistance = dragend.y - dragstart.y;

         long tickshift = (long) (((double) (distancemoved) *
               (secondsright - secondsleft)/SV_W)*ticksperseconds);
   
         // Screen y grows downward while pitch grows upward, so the sign is flipped.
         ydistance = -ydistance;
         // Pitch changes only in whole rows of 6 × vzoom px, and the division truncates toward
         // zero: at vzoom 1 a 14 px upward drag gives 2 semitones.
         if( Math.abs(ydistance) >= pixelspervzoom*vzoom )
         {
            semitones = ydistance / (pixelspervzoom*vzoom);
            if(ydistance >= 0)
               ydistance = ydistance % (pixelspervzoom*vzoom);
            else
               ydistance = -(Math.abs(ydistance) % (pixelspervzoom*vzoom));
            
            dragstart.y = dragend.y - ydistance;
         }

         int trackno = performance.getTrackNumber();
         Note currentnote;
         for(int i = 0 ; i < notes.entry( trackno ).size() ; i++ )
         {
            currentnote = notes.entry(trackno).get(i);
            if( currentnote.marked() == true )
            {
               // numevents counts marked notes in list order, so only the first
               // MAXSELECTPOLYPHONY are sounded.
               numevents++;
               currentnote.moveposition( tickshift );
               // The old pitch is silenced before movenote changes it, and the new pitch is
               // sounded afterwards.
               if( semitones != 0 )
                  performance.stopnote( currentnote.notenumber() );

               currentnote.movenote( semitones );

               // play note over is limited to a certain polyphony
               if( semitones != 0 && numevents <= MAXSELECTPOLYPHONY )
                  performance.playnote( currentnote.notenumber(),
                        currentnote.velocity() );
               performance.setunorganized( trackno );
            }
         }
         
         // Same accumulation as for resizing: small horizontal moves add up until they make at
         // least one tick.
         if( tickshift != 0 )
            dragstart.x = dragend.x;
   
      } // end of move machinery
      
   } // end of dragupdate
   

   /**
     *   Ends a drag. Moved notes are snapped to the grid; a marquee
     *   selection marks the notes inside it.
     *
     **/
   public void dragend()
   {
      Note currentnote;
      int trackno;

      // Snapping happens on release and before the early return below, so only moved notes snap;
      // resized notes keep their unsnapped length.
      if( editmode == MOVE && snap )
      {
         trackno = performance.getTrackNumber();
         for( int i = 0; i < notes.entry( trackno ).size() ; i++)
         {
            currentnote = notes.entry( trackno ).get(i);
            if( currentnote.marked() == true )
               currentnote.snap();
         }
      }
      
      if( dragging == false )
         return;
      
      // Every drag ends here, so paint draws no marquee for a move, resize or volume edit.
      dragging = false;
      
      // Past this point only a marquee selection remains. A volume edit also leaves editmode at
      // SELECT, hence the separate check.
      if( editmode != SELECT || volumeediting == true )
         return;
      
      int xindex, xref, yindex, yref;

      // Using min and max makes the marquee the same whichever way the mouse was dragged.
      xindex = Math.min( dragstart.x, dragend.x ) - SV_X; 
      xref = Math.max( dragstart.x, dragend.x ) - SV_X; 
      yindex = Math.min( dragstart.y, dragend.y ) - SV_Y;
      yref = Math.max( dragstart.y, dragend.y ) - SV_Y;

      markleft = (double) secondsleft +
            ((double) xindex/(double) SV_W) *
            ( (double) (secondsright - secondsleft) );
      markright = (double) secondsleft +
            ((double) xref/(double) SV_W) *
            ( (double) (secondsright - secondsleft) );

      // A smaller y is a higher pitch, so marktop is never below markbottom.
      marktop = topnoteshown - yindex / (vzoom*pixelspervzoom);
      markbottom = topnoteshown - yref / (vzoom*pixelspervzoom);
      
      // make sure we don't go off the radar
      marktop = Math.max( marktop, bottomnoteshown );
      markbottom = Math.max( markbottom, bottomnoteshown );
      
      findMarkedNotes();
   }
   
   
   /**
     *   Remove the marking on all notes of all tracks and stop all
     *   sounding notes.
     *
     **/
   private void unmarkNotes()
   {
      // Marks are cleared in all 16 tracks, not only the current one.
      for( int track = 0 ; track < 16 ; track++ )
      {
         for( int i = 0; i < notes.entry( track ).size() ; i++)
         {
            notes.entry( track ).get( i ).unmark();
         }
      }

      // 21 to 108 is the 88-key piano range, used as the view's pitch bounds throughout this
      // class.
      for( int i = 21 ; i <= 108 ; i++ )
         performance.stopnote( i );

   }
   
   
   /**
     *   Mark the notes of the current track that lie inside the marquee
     *   selection. Up to MAXSELECTPOLYPHONY of them are played.
     *
     **/
   private void findMarkedNotes()
   {
      // Every earlier mark is cleared first, so a new marquee replaces the selection rather than
      // adding to it.
      unmarkNotes();
      nummarkednotes = 0;

      Note currentnote;         
      long ticksperseconds = performance.TICKSPERSECOND;
      double kleft;
      double kright;
      int notenumber;
      int trackno = performance.getTrackNumber();

      // see if any of the notes were in the marquee
      for( int i = 0 ; i < notes.entry( trackno ).size() ; i++ )
      {
         currentnote = notes.entry( trackno ).get( i );
         kleft = (double) currentnote.ticksLeft()/(double) ticksperseconds;
         kright = (double) currentnote.ticksRight()/(double) ticksperseconds;
         // The first test below takes notes wholly inside the marquee. The second holds only when
         // marktop, markbottom and the pitch are all equal and the marquee lies within the note's
         // time span, so a plain click on a note marks it.
         notenumber = currentnote.notenumber();

         // test marking rectangle for inclusion of note
         // marking regardless of direction of drag
         if( ( markleft <= kleft && markright >= kright &&
               marktop >= notenumber && markbottom <= notenumber) ||
               ( markleft >= kleft && markright <= kright && marktop <= notenumber
               && markbottom >= notenumber) )
         {
            currentnote.mark();
            // After the loop markednote is the last note marked; it stands for the selection only
            // when exactly one note is marked.
            markednote = currentnote;
            nummarkednotes++;
            // Only the first MAXSELECTPOLYPHONY marked notes in list order are sounded.
            if( nummarkednotes <= MAXSELECTPOLYPHONY )
               performance.playnote( currentnote.notenumber(), currentnote.velocity() );
         }
      }
      
   } // find Marked notes


   /**
     *   Rebuilds the note lists of all 16 tracks. Note on and note off
     *   events are paired up and added to the note list, so that no one
     *   should ever need to examine midi events when using this class.
     *
     **/
   public void computeNotes()
   {
      // tracks
      Track[] tracks = performance.getSequence().getTracks();
      
      // Track j is read as MIDI channel j for all 16 channels. Every list is rebuilt from the
      // sequence, so the earlier Note objects and their marks are dropped.
      nummarkednotes = 0;
      for( int j = 0 ; j < 16 ; j++ )
      {
         notes.entry( j ).clear();
   
         // this must always contain a most recent on (down) event (if any)
         MidiEvent mostrecent[] = new MidiEvent[128];
         // whether the most recent on of each pitch is still waiting for its off
         boolean sounding[] = new boolean[128];
   
         // mostrecent is indexed by note number, 0 to 127, and keeps only the latest note-on per
         // pitch. When notes of one pitch overlap, each off is paired with the newest on. A note-on
         // of velocity 0 ends the sounding note of its pitch, as an off does; with none sounding it
         // starts a silent note.
         for( int i = 0 ; i < tracks[j].size() ; i++ )
         {
            MidiEvent current = tracks[j].get( i );
            MidiMessage message = current.getMessage();
            byte[] bytemessage = message.getMessage();
            // The status byte carries the channel in its low four bits. Subtracting j yields the
            // command only for events on channel j, so events on other channels match neither
            // test.
            int command = message.getStatus();
            command = command - j; // track j carries channel j
            byte notenumber = bytemessage[1];
            if( command == ShortMessage.NOTE_ON && bytemessage[2] == 0 && sounding[notenumber] )
               command = ShortMessage.NOTE_OFF;
            if( command == ShortMessage.NOTE_ON )
               mostrecent[notenumber] = current;
            // An off with no on before it, as in a file recorded while a key was already down,
            // makes no note.
            if( command == ShortMessage.NOTE_OFF && mostrecent[notenumber] != null )
               notes.entry( j ).add( new Note( mostrecent[notenumber], current ) );
            if( command == ShortMessage.NOTE_ON || command == ShortMessage.NOTE_OFF )
               sounding[notenumber] = command == ShortMessage.NOTE_ON;
         }
            
      }

   } // end compute Notes
   
   
   /**
     *   Moves the view up. Maintain the vertical span and just translate it.
     *   It bounds checks against pitch 108.
     *
     **/
   public void scrollup()
   {   
      // At vzoom 1 all 88 pitches are visible, so there is nothing to scroll. The step is 8 rows
      // at vzoom 2 and 4 at vzoom 4, cut short so that topnoteshown never passes 108.
      int available = 108 - topnoteshown;
      int delta = 0;
      
      switch( vzoom )
      {
         case 1:
            delta = 0;
            break;
         case 2:
            delta = Math.min( available, 8 );
            break;
         case 4:
            delta = Math.min( available, 4 );
            break;
      }
      
      topnoteshown += delta;
      bottomnoteshown += delta;
   }

   
   /**
     *   Moves the view down. The vertical span is maintained and it translates down.
     *   It bounds checks. We can't be trying to scroll below pitch 21 which is
     *   the bottom bound.
     *
     **/
   public void scrolldown()
   {
      // Same steps as scrollup, cut short so that bottomnoteshown never drops below 21.
      int available = bottomnoteshown - 21;
      int delta = 0;
      
      switch( vzoom )
      {
         case 1:
            delta = 0;
            break;
         case 2:
            delta = Math.min( available, 8 );
            break;
         case 4:
            delta = Math.min( available, 4 );
            break;
      }
      
      topnoteshown -= delta;
      bottomnoteshown -= delta;
   }

   
   /**
     *   The view shifts left by an amount depending on the current
     *   horizontal zoom. This function bounds checks and will never move
     *   the boundary of the view edge past secondsleft=0.
     **/
   public void scrollleft()
   {
      // The steps are 30, 10, 5, 1 and 1 s for hzoom 1, 2, 6, 12 and 60, cut short so that
      // secondsleft never goes below 0.
      int delta = 0;

      switch( hzoom )
      {
         case 1:
            delta = Math.min( secondsleft, 30 );
            break;
         case 2:
            delta = Math.min( secondsleft, 10 );
            break;
         case 6:
            delta = Math.min( secondsleft, 5 );
            break;
         case 12:
            delta = Math.min( secondsleft, 1 );
            break;
         case 60:
            delta = Math.min( secondsleft, 1 );
            break;
      }
      
      secondsleft -= delta;
      secondsright -= delta;

      // Scrolling left can leave the cursor past the right edge, so it is pulled back to that
      // edge.
      if( cursor > secondsright )
         cursor = secondsright;
   }

   
   /**
     *   The view shifts right by an amount depending on the current
     *   horizontal zoom.
     *
     **/
   public void scrollright()
   {
      // Same steps as scrollleft, but with no upper bound.
      int delta = 0;
      switch( hzoom )
      {
         case 1:
            delta = 30;
            break;
         case 2:
            delta = 10;
            break;
         case 6:
            delta = 5;
            break;
         case 12:
            delta = 1;
            break;
         case 60:
            delta = 1;
            break;
      }
      
      secondsleft += delta;
      secondsright += delta;
      
      // auto jumps cursor
      if( cursor < secondsleft )
         cursor = secondsleft;
   }

   
   /**
     *   The view zooms in horizontally and vertically, one step each,
     *   keeping the cursor inside the view.
     *
     **/
   public void zoomin()
   {
      // From the default 0–120 view, the visible span goes 120 → 60 → 20 → 10 → 2 s, so hzoom
      // equals 120 divided by the span. At hzoom 60 nothing changes.
      int delta = 0;
      switch( hzoom )
      {
         case 1:
            delta = 30;
            hzoom = 2;
            break;
         case 2:
            delta = 20;
            hzoom = 6;
            break;
         case 6:
            delta = 5;
            hzoom = 12;
            break;
         case 12:
            delta = 4;
            hzoom = 60;
            break;
      }

      secondsleft += delta;
      secondsright -= delta;

      // Rows go 88 → 44 → 22 as vzoom goes 1 → 2 → 4, so rows × 6 × vzoom stays 528 px at every
      // zoom.
      delta = 0;
      switch( vzoom )
      {
         case 1:
            delta = 22;
            vzoom = 2;
            break;
         case 2:
            delta = 11;
            vzoom = 4;
            break;
      }


      topnoteshown -= delta;
      bottomnoteshown += delta;
      
      // user will have jumped over cursor that was visible a moment ago
      // keep cursor in the view
      if( cursor < secondsleft )
         cursor = secondsleft;
      if( cursor > secondsright )
         cursor = secondsright;

   }

   
   /**
     *   The view zooms out. It must bound check so that the view does not
     *   extend before 0 seconds or outside pitches 21 to 108.
     *
     **/
   public void zoomout()
   {
      // Reverses the zoomin steps; at hzoom 1 the switch leaves delta at 0.
      int delta = 0;
      switch( hzoom )
      {
         case 2:
            delta = 30;
            hzoom = 1;
            break;
         case 6:
            delta = 20;
            hzoom = 2;
            break;
            case 12:
            delta = 5;
            hzoom = 6;
            break;
         case 60:
            delta = 4;
            hzoom = 12;
            break;
      }

      // If you go below 0 the extra span is moved to the right side
      if( secondsleft < delta )
      {
         // The shortfall is added on the right, so the span still grows by 2 × delta: left 5,
         // right 25 and delta 20 give 0 to 60.
         secondsright += delta + (delta - secondsleft);
         secondsleft = 0;
      }
      else
      {
         secondsleft -= delta;
         secondsright += delta;
      }
      
      delta = 0;
      switch( vzoom )
      {
         case 2:
            delta = 22;
            vzoom = 1;
            break;
         case 4:
            delta = 11;
            vzoom = 2;
            break;
      }

      // if you go above 108 it will jump over bounds unless you limit
      if( topnoteshown + delta > 108 )
      {
         // Same rule for pitch: top 100, bottom 79 and delta 11 give 108 and 65, which is 44 rows.
         bottomnoteshown = bottomnoteshown - delta - (delta - 108 + topnoteshown);
         topnoteshown = 108;
      }
      
      // if you go below pitch 21 it will jump over bounds unless you limit
      else if( bottomnoteshown - delta < 21 )
      {
         topnoteshown = topnoteshown + delta + (delta - bottomnoteshown + 21);
         bottomnoteshown = 21;
      }
      
      else
      {
         topnoteshown += delta;
         bottomnoteshown -= delta;
      }

   }
   
   /**
     *   This function does all of the coordinate wrapping and drawing for
     *   the piano roll display. The notes can be very many and must be painted
     *   only when they are on screen. The notes are tested for visibility first.
     *
     **/
   public void paint( Graphics g )
   {
      int xindex, yindex;
      int y2;
      int xleft, xright;
      long ticksperseconds = performance.TICKSPERSECOND;
      
      g.setColor( Color.WHITE );
      g.fillRect( SV_X, SV_Y, SV_W, SV_H );

      int position = 1;

      double displayrange;
      displayrange = secondsright - secondsleft;

      // The bottom edge of the pitch rows is 32 + 88 × 6 = 560 at vzoom 1, and the same at every
      // zoom step.
      int backroundbottom = SV_Y + (topnoteshown - bottomnoteshown + 1) * 
            pixelspervzoom * vzoom;

      // draw grid - thin vertical lines to denote beats
      if( showgrid )
      {
         g.setColor( new Color( 240, 240, 240 ) );
         double period = (60.0/performance.getTempo())/Note.GRIDRES;
         
         // div trunc
         int i = (int) ( (double) secondsleft/period);
         
         // truncation may put us before the left edge, so move up
         double seconds = i * period;
         if( seconds < secondsleft )
            seconds += period;
         
         while( seconds <= secondsright )
         {
            xindex = SV_X + (int) ((double)SV_W * (seconds - secondsleft) /
               displayrange);
   
            g.drawLine( xindex, SV_Y, xindex, backroundbottom );
            seconds += period;
         }
      }

      // Draws one line below each visible pitch row.
      for( int j = topnoteshown ; j >= bottomnoteshown ; j-- )
      {
         g.setColor( Color.LIGHT_GRAY );
         g.drawLine( SV_X, SV_Y + position*pixelspervzoom*vzoom,
               SV_X + SV_W, SV_Y + position*pixelspervzoom*vzoom);

         position++;
      }

      g.setColor( Color.GRAY );
      String selectedtext;
      if( nummarkednotes == 1 )
         selectedtext = " note selected";
      else
         selectedtext = " notes selected";
      
      g.drawString( nummarkednotes + selectedtext, 826, 587 );
      
      // this is where timescale is drawn
      g.setColor( Color.BLACK );
      // Labels and ticks sit every 184 px from x 6, one fifth of SV_W, so the last one is at SV_X
      // + SV_W = 926.
      g.drawString("" + secondsleft, 6, 24);
      g.drawString("" + (secondsleft + displayrange/5.0), 190, 24);
      g.drawString("" + (secondsleft + displayrange*2.0/5.0), 374, 24);
      g.drawString("" + (secondsleft + displayrange*3.0/5.0), 558, 24);
      g.drawString("" + (secondsleft + displayrange*4.0/5.0), 742, 24);
      g.drawString("" + secondsright, 906, 24);
      g.drawLine( 6, 29, 6, 32);
      g.drawLine( 190, 29, 190, 32);
      g.drawLine( 374, 29, 374, 32);
      g.drawLine( 558, 29, 558, 32);
      g.drawLine( 742, 29, 742, 32);
      g.drawLine( 926, 29, 926, 32);

      // we paint the midi cursor that shows the current time.
      // it is drawn only if it is currently inside the view area.
      g.setColor( Color.RED );
      xindex = SV_X + (int) ((double)SV_W * (cursor - secondsleft ) /
            displayrange);
      // The cursor is not drawn when it lies outside the visible time span.
      if( xindex >= SV_X && xindex < SV_X + SV_W )
         g.drawLine( xindex, SV_Y, xindex, backroundbottom );

      if( dragging == true )
         g.drawRect( Math.min( dragstart.x, dragend.x),
                    Math.min( dragstart.y, dragend.y ),
                    Math.abs( dragstart.x - dragend.x ),
                    Math.abs( dragstart.y - dragend.y ) );

      for( int currenttrack = 0 ;
            currenttrack < 16 ; currenttrack++ )
      {
         // Hidden tracks are skipped entirely. Visible tracks other than the current one are
         // painted gray.
         if( showtrack[ currenttrack ] != true )
            continue;
   
         // put in all the notes
         for( int i = 0; i < notes.entry( currenttrack ).size() ; i++ )
         {
            Note currentnote = notes.entry( currenttrack ).get(i);
   
            // skip notes entirely out of the screen area
            int notenumber = currentnote.notenumber();
            if(notenumber < bottomnoteshown || notenumber > topnoteshown)
               continue;
   
            // convert times to seconds relative to the left edge
            double kleft = (double) currentnote.ticksLeft()/(double) ticksperseconds;
            double kright = (double) currentnote.ticksRight()/(double) ticksperseconds;
   
            kleft -= secondsleft;
            kright -= secondsleft;
   
            xleft = SV_X + (int) ((double)SV_W * kleft/ displayrange);
            xright = SV_X + (int) ((double)SV_W * kright/ displayrange);
   
            // are the endpoints on or off screen?
            if(xright < SV_X || xleft >= SV_X + SV_W)
               continue;
            // Notes crossing either edge are clipped rather than skipped; the right end is capped
            // here and the left end further down.
            if( xright >= SV_X + SV_W)
               xright = SV_X + SV_W;
   
            // a rectangle has a left corner with smaller y value because origin
            // is top left
            yindex = SV_Y + pixelspervzoom*vzoom*(topnoteshown - notenumber);
            // Each row is 6 × vzoom px high, and topnoteshown occupies the first row.
            y2 = yindex+pixelspervzoom*vzoom;
   
            // paint skin color unless marked or in another track.
            if( currenttrack == performance.getTrackNumber() )
            {
               if( currentnote.marked() )
                  g.setColor( Color.RED );
               else
                  g.setColor( skincolor);
            }
            else
               g.setColor( Color.GRAY );
            
            // fill in rectangle color
            if( xleft < SV_X )
               xleft = SV_X;
            // The width is at least 1 px, so very short notes still show.
            g.fillRect( xleft, yindex, Math.max( (xright>SV_X+SV_W? SV_X+SV_W:xright) - xleft, 1), y2 - yindex);
   
         } // end of notes entry
      
      } // end of track shown inc
      
      // volume is only shown when exactly one note is selected
      if( nummarkednotes == 1 )
      {
         // draw volume bar and box
         g.setColor( Color.BLACK );
         g.drawString( "Volume:", VOLLABEL_X, VOLLABEL_Y );
         g.drawRect( VOLBAR_X, VOLBAR_Y, VOLBAR_W, VOLBAR_H );
         
         // Velocity 64 gives 50.39%, a fill of (int)(0.5039 × 399) = 201 px, and the label 50%.
         double volume = 100*markednote.velocity()/127.0;
         int filler = (int) ((volume/100.0)*(double) (VOLBAR_W-1));
         g.setColor( skincolor );
         g.fillRect( VOLBAR_X + 1, VOLBAR_Y + 1, filler, VOLBAR_H - 1);
         g.setColor( Color.BLACK );
         g.drawString( (int) volume + "%", VOLBAR_X + filler/2, VOLLABEL_Y);         
         
      }

   } // End of paint function

}  // end of SequenceView class
