import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import ngame.midlet.RegisteredMIDlet;

/**
 * Slots MIDlet
 */

public class Slots extends RegisteredMIDlet {
	
	/** The canvas */
	SlotsCanvas sCanvas = new SlotsCanvas(this);
	
	/** The display */
	Display display;
	
	private boolean firsttime = true;
	
	/** Obtains the display */
	public Slots() {
        display = Display.getDisplay(this);
    }
	
    /** Program execution */
    protected void startRegisteredApp() throws MIDletStateChangeException {
	    // The app can be started again after a pause; only the first start plays the intro and
	    // shows the canvas, later starts just repaint.
	    if (firsttime) {
	    	sCanvas.genIntroSequence();
	    	this.display.setCurrent(sCanvas);
	    	firsttime = false;
	    } else {
	    	sCanvas.gpaint();
	    }
	}
	
    /** Destroy Midlet, saving records */
	public void destroyApp(boolean unconditional) {
		// Records are written before the canvas reference is dropped, because they cannot be
		// reached once it is null.
		sCanvas.writeRecords();
		sCanvas = null;
	}
	
	/** Exit Midlet */
	public void midletExit() {
		exit();
	}
}
