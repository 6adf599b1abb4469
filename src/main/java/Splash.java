import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JWindow;

public class Splash {

   /**
    *   A window without decorations that paints the logo image.
    **/
   private class SplashWin extends JWindow
   {
      Image splashimg; // one image. Painted when window updates

      public void initSplash()
      {
         splashimg = Toolkit.getDefaultToolkit().getImage
               ( getClass().getResource( "logo.jpg" ) );
      }

      public void update( Graphics g )
      {
         super.update( g );
         g.drawImage( splashimg, 0, 0, this );
         // Every update requests another repaint, so the image keeps being redrawn for as long as
         // the window is shown.
         repaint();
      }
   } // end SplashWin
   
   /**
    *   The frame is undecorated: no window decorations, title bars, etc.
    **/
   private class SplashFrame extends JFrame
   {
      Image splashimg; // one image. Painted when window updates

      public void initSplash()
      {
         splashimg = Toolkit.getDefaultToolkit().getImage
               ( getClass().getResource( "logo.jpg" ) );
         
         // setUndecorated is only accepted before the frame becomes displayable.
         setUndecorated( true );
      }

      public void update( Graphics g )
      {
         super.update( g );
         g.drawImage( splashimg, 0, 0, this );
      }
   } // end SplashFrame
   
   /**
     * 
	   * The advantage of the splashpanel is that it doesn't have to be painted by a
	   * splash thread because it is rendered by the AWT thread. When the repaint calls
	   * (which are asynchronous) are made it causes the AWT thread to call into the
	   * right method based on virtual dispatch.
     *
     */
   private class SplashPanel extends JPanel {

      Image splashimg;
      
      Image javaimg;
      Image coreimg;
      Image midiimg;
      Image guiimg;
      /**
       * Icons accumulate: phase n shows the first n + 1 icons, and the caption follows the current
       * phase.
       */
      int phase; // 0 first, 1 second, 2 third, 3 last

      SplashPanel()
      {
	 splashimg = Toolkit.getDefaultToolkit().getImage
               ( getClass().getResource( "splash.jpg" ) );
	 
	 javaimg = Toolkit.getDefaultToolkit().getImage
	       ( getClass().getResource( "javaicon.jpg" ) );
	 coreimg = Toolkit.getDefaultToolkit().getImage
	       ( getClass().getResource( "coreicon.jpg" ) );
	 midiimg = Toolkit.getDefaultToolkit().getImage
	       ( getClass().getResource( "midiicon.jpg" ) );
	 guiimg = Toolkit.getDefaultToolkit().getImage
	       ( getClass().getResource( "guiicon.jpg" ) );
	 // Same size as the splash frame; captions at y 164 stay inside the 170 px height.
	 setPreferredSize( new Dimension( 300, 170 ) );
	 
	 phase = 0;
      }

      public void paintComponent( Graphics g )
      {
	 super.paintComponent( g );
	 // draw the basic splash screen
	 g.drawImage( splashimg, 0, 0, this );

	 // draw images that have been loaded
	 if( phase >= 0)
	    g.drawImage( javaimg, 10, 102, this );
	 if( phase >= 1)
	    g.drawImage( coreimg, 80, 102, this );
	 if( phase >= 2)
	    g.drawImage( midiimg, 150, 102, this );
	 if( phase >= 3)
	    g.drawImage( guiimg, 220, 102, this );
	 
	 switch( phase )
	 {
	    case 0:
	       g.drawString( "Loading Java 1.5...", 10, 164 ); break;
	    case 1:
	       g.drawString( "Initializing Core Engine...", 10, 164 ); break;
	    case 2:
	       g.drawString( "Setting up MIDI system...", 10, 164 ); break;
	    case 3:
	       g.drawString( "Loading GUI...", 10, 164 ); break;
	 }
      }

      public void nextphase()
      {
	 phase++;
	 // repaint only schedules a paint on the AWT thread, so the caller's sleeps do not block the
	 // drawing.
	 repaint();
      }
      
   } // splash panel



   /**
    * The constructor takes no arguments and does nothing; doSplash shows the window.
    */
   Splash()
   {
   }

   public void doSplash()
   {
      JFrame splashwin = new JFrame();
      SplashPanel splash = new SplashPanel();

      splashwin.setPreferredSize( new Dimension( 300, 170 ) );
      splashwin.setUndecorated( true );
      splashwin.getContentPane().add( splash );
      splashwin.pack();
      splashwin.setLocationRelativeTo( null );
      splashwin.setVisible( true );
      // The caller is blocked about 4.8 s in all (900 + 1500 + 900 + 1500 ms), and phase ends at
      // 3. An interrupt cuts the sequence short, and the window is closed either way.
      try {
	    Thread.sleep( 900 );
	    splash.nextphase();
 	    Thread.sleep( 1500 );
	    splash.nextphase();
 	    Thread.sleep( 900 );
	    splash.nextphase();
 	    Thread.sleep( 1500 );
      }
      catch( Exception e ) { // do nothing
      }
      splashwin.dispose();
   } // end dosplash()
   
}
