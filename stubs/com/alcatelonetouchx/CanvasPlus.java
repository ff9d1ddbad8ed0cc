/*
 * Stand-in for the phone maker's CanvasPlus, which no registry serves. It holds only what
 * GameCanvas and GameScreen use: key events handed to keyPressee and keyReleasee, and the
 * phone's back key (key code -10).
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public abstract class CanvasPlus extends Canvas
{
	public static final BackKey backKey = new BackKey();

	public static class BackKey
	{
		public boolean pressed;

		/** Closes the running MIDlet. */
		public void quit()
		{
			try
			{
				// The MIDlet class loader holds its own copy of the emulator classes, so the
				// bridge that knows the running MIDlet is the one MIDlet itself was loaded with.
				Class bridge = Class.forName("org.microemu.MIDletBridge", true, MIDlet.class.getClassLoader());
				((MIDlet) bridge.getMethod("getCurrentMIDlet", new Class[0]).invoke(null, new Object[0])).notifyDestroyed();
			}
			catch (Exception e)
			{
			}
		}
	}

	protected void keyPressed(int keyCode)
	{
		if (keyCode == -10)
			backKey.pressed = true;
		keyPressee(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		keyReleasee(keyCode);
	}

	protected abstract void keyPressee(int keyCode);

	protected abstract void keyReleasee(int keyCode);
}
