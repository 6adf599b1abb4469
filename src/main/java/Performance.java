/*
 * Owns the song being edited and the MIDI playback path: a 16-track sequence, a sequencer wired to
 * the default synthesizer's receiver, and per-channel patch numbers with their program change
 * events. Track i is meant for channel i, and live notes go out on the channel equal to the
 * current track number. Cursor positions are in seconds and are converted to ticks with
 * TICKSPERSECOND, which setTempo derives from tempo and resolution. toggleplay starts or stops the
 * sequencer together with a CursorUpdateThread that moves the view's cursor.
 */
import java.io.File;
import java.util.Vector;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;
import javax.swing.JOptionPane;

public class Performance {
	/**
	 * The current track, also used as the MIDI channel for live and recorded notes.
	 */
	int tracknumber;
	int patches[]=new int[16];
	/**
	 * One program change event per channel, held in that channel's track. patchChange edits its
	 * message in place, so playback and saved files follow the live patch.
	 */
	MidiEvent programchangeevents[]=new MidiEvent[16];
	/**
	 * A false entry marks a track whose note events toggleplay re-adds before playing. All entries
	 * start false, so the first play does this for every track.
	 */
	boolean organized[]=new boolean[16];
	Receiver receiver;
	/**
	 * The cursor at the last recorded note-on. noteontime holds the wall-clock milliseconds of
	 * that note-on, and noteoff reads it.
	 */
	double timestamp;
	long noteontime;
	Sequence sequence=null;
	Sequencer sequencer;
	boolean recording;
	CursorUpdateThread cursorupdatethread=null;
	/**
	 * 160 equals 120 BPM divided by 60, times 80 ticks per quarter, which matches the sequence
	 * built in the constructor until setTempo recomputes it.
	 */
	public long TICKSPERSECOND=160;
	int TEMPO=120;
	/**
	 * When false, playnote and stopnote do nothing, and noteon and noteoff skip sending to the
	 * synthesizer.
	 */
	boolean midiok=true;

	Performance() {
		try {
			// PPQ timing with 80 ticks per quarter note and 16 tracks, one per channel. If any
			// step fails, an error dialog is shown and midiok is set to false.
			sequence=new Sequence(Sequence.PPQ,80,16);
			Synthesizer synthesizer=MidiSystem.getSynthesizer();
			synthesizer.open();
			receiver=synthesizer.getReceiver();
			sequencer=MidiSystem.getSequencer();
			sequencer.open();
			sequencer.setSequence(sequence);
			sequencer.setTempoInBPM(TEMPO);		
			// Sends sequencer output to the same synthesizer receiver used for live notes.
			sequencer.getTransmitter().setReceiver(receiver);
			Track tracks[] = sequence.getTracks();
			tracknumber=0;
			ShortMessage msg;
			// Each channel starts with patch 0, set by a program change at tick 0 in its own
			// track.
			for (int i=0;i<16;i++) {
				patches[i]=0;
				msg=new ShortMessage();
				msg.setMessage(ShortMessage.PROGRAM_CHANGE,i,0,0);
				programchangeevents[i]=new MidiEvent(msg,0);
				tracks[i].add(programchangeevents[i]);
			}
			recording=false;
			midiok=true;
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(null,"Unable to initialize MIDI system: " + e.toString(),"MIDI error",JOptionPane.ERROR_MESSAGE);
			midiok=false;
		}
	}

	/**
	 * Ticks per second is BPM divided by 60, times resolution: at 120 BPM with 80 per quarter that
	 * is 2 times 80, or 160, and the long cast truncates, so 100 BPM gives 133. The snap step is a
	 * quarter note divided by GRIDRES, 80/4 = 20 ticks. The sequencer's tempo is applied later, in
	 * toggleplay.
	 */
	public void setTempo(int tempo) {
		TEMPO=tempo;
		int resolution = sequence.getResolution();
		TICKSPERSECOND=(long)(TEMPO/60.0*resolution);
		Note.TICKSPERSNAP=resolution/Note.GRIDRES;
	}

	public int getTempo() {
		return TEMPO;
	}		

	public void reset() {
		try {
			// The current program change events go into the new song, and the tick conversion and
			// snap grid follow its resolution.
			sequence=new Sequence(Sequence.PPQ,80,16);
			for (int i=0;i<16;i++) sequence.getTracks()[i].add(programchangeevents[i]);
			setTempo(TEMPO);
			sequencer.setSequence(sequence);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	public void save(File file) {
		try {
			// Written as MIDI file type 1, which keeps the 16 tracks separate; a failure only
			// shows a dialog.
			MidiSystem.write(sequence,1,file);
		}
		catch (Exception e) {			
			JOptionPane.showMessageDialog(null,"Failed to write " + file,"MIDI file write error",JOptionPane.ERROR_MESSAGE);
		}
	}

	public boolean load(File file) {
		try {
			sequence=MidiSystem.getSequence(file);
			// The tick conversion and the snap grid follow the file's resolution.
			setTempo(TEMPO);
			// Pads the song to 16 tracks so track i exists for each channel, and then moves
			// channel events into matching tracks. A 3-track file gets 13 empty tracks, while a
			// file with 16 or more tracks is taken as it is.
			int trackdelta=16-sequence.getTracks().length;
			for (int i=0;i<trackdelta;i++) sequence.createTrack();
			if (trackdelta>0) {
				JOptionPane.showMessageDialog(null,"The file you are trying to load contains fewer than 16 MIDI tracks. GOFsynth expects\n" +
						"channel i events placed in track i. GOFsynth will now attemp to automatically\nrestructure your MIDI file as needed.","MIDI format warning",JOptionPane.WARNING_MESSAGE);
				reorganizeSequence();
			}
			// Runs after any reorganizing so that program changes are read from their channel
			// tracks.
			setPatches();
			sequencer.setSequence(sequence);
			return true;
		}
		catch (Exception e) {			
			JOptionPane.showMessageDialog(null,"Failed to load " + file,"MIDI file load error",JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	public void toggleRecording() {
		recording=!recording;
	}

	public boolean isRecording() {
		return recording;
	}

	public Sequence getSequence() {
		return sequence;
	}

	public int getTrackNumber() {
		return tracknumber;
	}

	public void changeTrack(int track) {
		tracknumber=track;
	}

	public int getPatch(int channel) {
		return patches[channel];
	}

	/**
	 * Sends the program change at once, with timestamp -1 for no timing. It also rewrites the
	 * stored tick-0 event's message, so playback and saving use the new patch.
	 */
	public void patchChange(int channel,int patch) {
		patches[channel]=patch;
		ShortMessage msg=new ShortMessage();
		try {
			msg.setMessage(ShortMessage.PROGRAM_CHANGE,channel,patch,0);
			receiver.send(msg,-1);
			msg=(ShortMessage) programchangeevents[channel].getMessage();
			msg.setMessage(ShortMessage.PROGRAM_CHANGE,channel,patch,0);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Live preview on the current channel only; nothing is recorded.
	 */
	public void playnote(int note,int velocity) {
		if (!midiok) return;
		ShortMessage msg=new ShortMessage();
		try {
			msg.setMessage(ShortMessage.NOTE_ON,tracknumber,note,velocity);
			receiver.send(msg,-1);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	public void stopnote(int note) {
		if (!midiok) return;
		ShortMessage msg=new ShortMessage();
		try {
			msg.setMessage(ShortMessage.NOTE_OFF,tracknumber,note,0);
			receiver.send(msg,-1);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	public void noteon(int note,double cursor) {
		ShortMessage msg=new ShortMessage();
		try {
			if (midiok) {
				// Sounds at a fixed velocity of 63. When recording, the same message is added to
				// the current track at cursor times TICKSPERSECOND, and the wall-clock time is
				// kept for noteoff.
				msg.setMessage(ShortMessage.NOTE_ON,tracknumber,note,63);
				receiver.send(msg,-1);
			}
			if (recording) {
				timestamp=cursor;
				noteontime=System.currentTimeMillis();
				MidiEvent event = new MidiEvent(msg,(long)(cursor*TICKSPERSECOND));
				sequence.getTracks()[tracknumber].add(event);
			}
		}
		catch (Exception e) { e.printStackTrace(); }		
	}

	public void noteoff(int note,double cursor) {
		ShortMessage msg=new ShortMessage();
		try {
			if (midiok) {
				msg.setMessage(ShortMessage.NOTE_OFF,tracknumber,note,0);
				receiver.send(msg,-1);
			}
			if (recording) {
				// The off tick is the cursor plus the seconds the key was held, times
				// TICKSPERSECOND. For example, a cursor of 1.0 s held for 0.5 s at 160 ticks per
				// second gives tick 240.
				double timepassed=(System.currentTimeMillis()-noteontime)/(double)1000;
				MidiEvent event = new MidiEvent(msg,(long)((cursor+timepassed)*TICKSPERSECOND));
				sequence.getTracks()[tracknumber].add(event);
			}
		}
		catch (Exception e) { e.printStackTrace(); }	
	}

	/**
	 * Flags a channel so the next toggleplay re-adds its notes.
	 */
	public void setunorganized(int channel) {
		organized[channel]=false;
	}

	/**
	 * Rebuilds patches and programchangeevents from tracks 0..15. The channel is the low nibble of
	 * the status and the command is the high nibble, so status 0xC3 gives channel 3 and command
	 * 0xC0. When a channel has several program changes, the last one scanned wins, and a channel
	 * with none gets a new one at tick 0.
	 */
	private void setPatches() {
		Track tracks[] = sequence.getTracks();
		for (int i=0;i<16;i++) programchangeevents[i]=null;
		for (int channel=0;channel<16;channel++) {			
			for (int i=0;i<tracks[channel].size();i++) {
				MidiEvent event = tracks[channel].get(i);
				int status = event.getMessage().getStatus();
				int msgchannel=status % 16;
				int command = (status>>4)*16;
				if (command==ShortMessage.PROGRAM_CHANGE) {
					byte msg[]=event.getMessage().getMessage();
					// Data byte 1 of a program change is the patch number.
					patches[msgchannel]=msg[1];
					programchangeevents[msgchannel]=event;
				}
			}
		}
		// insert new program change event at zero tick if missing
		for (int i=0;i<16;i++) {
			if (programchangeevents[i]==null) {
				try {
					ShortMessage msg=new ShortMessage();
					msg.setMessage(ShortMessage.PROGRAM_CHANGE,i,0,0);
					programchangeevents[i]=new MidiEvent(msg,0);
					tracks[i].add(programchangeevents[i]);
					patches[i]=0;
				}
				catch (Exception e) { }
			}
		}
	}

	private void reorganizeSequence() { // in case sequence is illegal/mixed up
		// Collects every note, program change, controller and pitch bend event in tracks 0..15.
		// Other events, such as meta messages, stay where they are.
		Track tracks[] = sequence.getTracks();
		Vector<MidiEvent> moveevents = new Vector<MidiEvent>();
		for (int channel=0;channel<16;channel++) {			
			for (int i=0;i<tracks[channel].size();i++) {
				MidiEvent event = tracks[channel].get(i);
				int status = event.getMessage().getStatus();
				int command = (status>>4)*16;				
				if (command==ShortMessage.NOTE_ON || command==ShortMessage.NOTE_OFF ||
						command==ShortMessage.PROGRAM_CHANGE || command==ShortMessage.CONTROL_CHANGE ||
						command==ShortMessage.PITCH_BEND) moveevents.add(event);				
			}
		}
		// Events are all collected before any removal so the track indexes scanned above stay
		// valid; each leaves the track it was found in.
		for (int i=0;i<moveevents.size();i++) {
			MidiEvent event = moveevents.get(i);
			for (Track track : tracks) track.remove(event);
		}
		for (int i=0;i<moveevents.size();i++) {
			MidiEvent event = moveevents.get(i);
			int status = event.getMessage().getStatus();
			int msgchannel=status % 16;
			// The channel is the status's low nibble, so each event lands in the track of the same
			// number.
			tracks[msgchannel].add(event);
		}
	}
	
	/**
	 * Removes and re-adds a track's note on and off events. Status minus track matches NOTE_ON or
	 * NOTE_OFF only when the event's channel equals the track: status 0x93 in track 3 gives 0x90.
	 * Track.add inserts by tick, so notes whose ticks were changed in place through setTick are
	 * put back in order.
	 */
	private void reorganizeTrack(int track) {
		Track tracks[] = sequence.getTracks();
		Vector<MidiEvent> moveevents = new Vector<MidiEvent>();
		for (int i=0;i<tracks[track].size();i++) {
			MidiEvent event = tracks[track].get(i);
			int command = event.getMessage().getStatus()-track;
			if (command==ShortMessage.NOTE_ON || command==ShortMessage.NOTE_OFF) moveevents.add(event);
		}
		for (int i=0;i<moveevents.size();i++) {
			tracks[track].remove(moveevents.get(i));
		}
		for (int i=0;i<moveevents.size();i++) {
			tracks[track].add(moveevents.get(i));
		}
	}

	public void addEvent(int track,MidiEvent event) {
		sequence.getTracks()[track].add(event);
	}

	/**
	 * Removing an event that is not in the track leaves the track unchanged.
	 */
	public void deleteEvent(int track,MidiEvent event) {
		sequence.getTracks()[track].remove(event);
	}

	public void toggleplay(double cursor,SequenceView seqview,GUIPanel p) {
		try {
			// Any running cursor thread is interrupted first. If the sequencer is running,
			// playback then stops and the method returns.
			if (cursorupdatethread!=null) { cursorupdatethread.interrupt(); cursorupdatethread=null; }
			if (sequencer.isRunning()) { sequencer.stop(); return; }
			else {
				for (int i=0;i<16;i++) {
					if (!organized[i]) { reorganizeTrack(i); organized[i]=true; }
				}
			}
			// A cursor of 2.5 s at 160 ticks per second starts at tick 400. With a song 1200 ticks
			// long, the cursor thread then runs for (1200 - 400)/160 = 5 seconds.
			int startfrom=(int)(cursor*TICKSPERSECOND);
			sequencer.start();
			sequencer.setTickPosition(startfrom);
			// Re-applies TEMPO, since setTempo only stores it.
			sequencer.setTempoInBPM(TEMPO);
			double playtime=(sequence.getTickLength()-startfrom)/(double)TICKSPERSECOND;
			cursorupdatethread=new CursorUpdateThread(seqview,p,playtime,TICKSPERSECOND,sequencer);
			cursorupdatethread.start();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
}
