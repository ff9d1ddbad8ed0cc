/*
 * Creates the canvas, which starts its own loader thread, and shows it; pauseApp forwards to the
 * canvas's hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GarfieldMidlet extends MIDlet
{
	private GameCanvas canvas = null; 
	public boolean appHidden;
	public boolean active;
	public Display display;
         
    public GarfieldMidlet()
    {	 
   		  canvas = new GameCanvas(this);
    	  display = Display.getDisplay(this);
   		  display.setCurrent(canvas);
    }
    
	protected void startApp() throws MIDletStateChangeException
	{	
		
   	}
	
	protected void destroyApp(boolean unconditional)
	{
	}
	
	public void exitApp()
	{
		try
		{
			
			System.gc();
			// Ends the canvas thread's loop before destruction is notified; the thread stops after
			// its current pass.
			GameCanvas.stopFlag = 1;
			canvas = null;
			 
			destroyApp(false);
			
			notifyDestroyed();
		}
		catch (Exception e){}
	}
	
	protected void pauseApp()
	{
		canvas.hideNotify();
	}		
}
