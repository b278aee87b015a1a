import java.util.TimerTask;

// Maintains timer for animator control
class Animator extends TimerTask {
	private SlotsCanvas sCanvas; 
	Animator (SlotsCanvas sCanvas) {
		this.sCanvas = sCanvas;
    }
	/**
	 * Runs on the Timer's background thread, not the UI thread; each tick advances the canvas
	 * animations.
	 */
	public void run() {
		sCanvas.updateAnims();
	}
}
