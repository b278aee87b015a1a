package ngame.midlet;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base MIDlet: hands the host's start on to the game
 */

public abstract class RegisteredMIDlet extends MIDlet {
	
	/** Started by the game, on each start of the host */
	protected abstract void startRegisteredApp() throws MIDletStateChangeException;
	
	/** Host start */
	protected void startApp() throws MIDletStateChangeException {
		// The host calls startApp again on resume after pauseApp, so this runs on every start, not
		// once.
		startRegisteredApp();
	}
	
	/** Host pause: nothing to do */
	protected void pauseApp() {
	}
	
	/** Destroy Midlet */
	public abstract void destroyApp(boolean unconditional);
	
	/** Exit Midlet, saving what destroyApp saves */
	public void exit() {
		destroyApp(true);
		// notifyDestroyed does not call destroyApp, so it is called first here to run its saving
		// before the host ends the MIDlet.
		notifyDestroyed();
	}
}
