/*
 * Repaints the panel about every 50 ms during playback, setting the view's cursor to the
 * sequencer's tick position divided by ticks per second. It loops for roughly playtime seconds and
 * ends early when interrupted, because the exception thrown from sleep is caught and ends the
 * loop.
 */
import java.awt.Graphics;

import javax.sound.midi.Sequencer;

public class CursorUpdateThread extends Thread {
	SequenceView seqview;
	GUIPanel p;
	double playtime;
	Sequencer sequencer;
	long TICKSPERSECOND;
	
	CursorUpdateThread(SequenceView seqview,GUIPanel p,double playtime,long TICKSPERSECOND,Sequencer sequencer) {
		this.seqview=seqview;
		this.p=p;
		this.playtime=playtime;
		this.TICKSPERSECOND=TICKSPERSECOND;
		this.sequencer=sequencer;
	}
	
	public void run() {
		try {
			for (int i=0;i<(int)(playtime*1000);i+=50) {
				seqview.cursor=(sequencer.getTickPosition()/(double)TICKSPERSECOND);
				Graphics g=p.getGraphics();
				p.paint(g);
				g.dispose();
				sleep(50);
			}
		}
		catch (Exception e) { }
	}
}
