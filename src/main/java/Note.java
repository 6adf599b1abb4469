/*
 * Treats a pair of MIDI events, the note-on and the note-off, as one editable note. Pitch and
 * velocity are read from the note-on message's data bytes. Edits rewrite both messages in place,
 * so the off message keeps the same pitch with velocity 0. Moves and snapping change the event
 * ticks directly, and the static grid fields are shared by every note.
 */
import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;

public class Note {
	public MidiEvent noteon,noteoff;
	boolean marked;
	public static int GRIDRES=4; // snap grid divisions per quarter note
	public static long TICKSPERSNAP=20; // updated from the sequence resolution when the tempo is set

	Note() { }

	Note(MidiEvent noteon,MidiEvent noteoff) {
		this.noteon=noteon; this.noteoff=noteoff;
		marked=false;
	}

	public MidiEvent getOnEvent() {
		return noteon;
	}
	
	public MidiEvent getOffEvent() {
		return noteoff;
	}
	
	public long ticksLeft() {
		return noteon.getTick();
	}

	public long ticksRight() {
		return noteoff.getTick();
	}
	
	public void mark() {
		marked=true;
	}

	public void unmark() {
		marked=false;
	}

	public boolean marked() {
		return marked;
	}		

	/**
	 * Builds new messages and events with the same status, pitch, velocity and ticks, so later
	 * edits to the copy leave this note's events alone. The copy starts unmarked, and null is
	 * returned if a message cannot be set.
	 */
	public Note clone() {
		ShortMessage msgon,msgoff;
		try {
			msgon=new ShortMessage();
			msgoff=new ShortMessage();		
			msgon.setMessage(noteon.getMessage().getStatus(),notenumber(),velocity());
			msgoff.setMessage(noteoff.getMessage().getStatus(),notenumber(),0);
			MidiEvent myNoteon = new MidiEvent(msgon,noteon.getTick());
			MidiEvent myNoteoff = new MidiEvent(msgoff,noteoff.getTick());			
			return new Note(myNoteon,myNoteoff);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public int notenumber() {
		// Byte 1 of the raw note-on message is the first data byte, the key number.
		return noteon.getMessage().getMessage()[1];
	}

	public void setvelocity(int velocity) {
		try {
			ShortMessage msgon=(ShortMessage) noteon.getMessage();
			msgon.setMessage(noteon.getMessage().getStatus(),notenumber(),velocity);
			ShortMessage msgoff=(ShortMessage) noteoff.getMessage();
			msgoff.setMessage(noteoff.getMessage().getStatus(),notenumber(),0);
		}
		catch (Exception e) { e.printStackTrace(); }	
	}
	
	public void amplifyBy(int factor) {
		// Factor may be negative, and the result is clamped to 0..127: velocity 120 plus 20 gives
		// 127, and 10 minus 30 gives 0.
		setvelocity(Math.min(127,Math.max(velocity()+factor,0)));
	}
	
	public int velocity() {
		return noteon.getMessage().getMessage()[2];
	}

	public void moveendpoint(long ticks) {
		// A move that would put the off tick at or before the on tick is shortened so the note
		// keeps one tick. For example, with on 100, off 140 and ticks -60, ticks becomes -39 and
		// the off tick becomes 101.
		if (noteoff.getTick()+ticks<=noteon.getTick())
				ticks=-(noteoff.getTick()-noteon.getTick()-1);
		long newtick=noteoff.getTick()+ticks;
		noteoff.setTick(newtick);
	}

	public void moveposition(long ticks) {
		// Keeps the start at tick 0 or later while shifting the whole note, so its length is
		// unchanged: with on 10, off 50 and ticks -30, ticks becomes -10, giving on 0 and off 40.
		if (noteon.getTick()+ticks<=0)
				ticks=-noteon.getTick();
		long newtick=noteon.getTick()+ticks; 
		long endtick=noteoff.getTick()+ticks;
		noteon.setTick(newtick);
		noteoff.setTick(endtick);
	}
	
	public void snap() {
		// Rounds the start down to a multiple of TICKSPERSNAP and keeps the length. With 20 ticks
		// per snap, on 47 and off 67 become on 40 and off 60.
		long leftat=noteon.getTick();
		long leftdist = leftat % TICKSPERSNAP;
		long newleft = leftat-leftdist;
		long distance = noteoff.getTick()-leftat;
		long newright = newleft+distance;
		noteon.setTick(newleft);
		noteoff.setTick(newright);
	}

	public void movenote(int semitones) {
		try {
			// Pitch is clamped to keys 21..108, so a shift past either end stops at that end.
			int pitch = Math.min(108,Math.max(21,notenumber()+semitones));
			ShortMessage msgon=(ShortMessage) noteon.getMessage();
			msgon.setMessage(noteon.getMessage().getStatus(),pitch,velocity());
			ShortMessage msgoff=(ShortMessage) noteoff.getMessage();
			msgoff.setMessage(noteoff.getMessage().getStatus(),pitch,0);
		}
		catch (Exception e) { e.printStackTrace(); }	
	}		
}
