import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MenuMIDlet extends MIDlet {
	private GameEngine screen;
		public void startApp() {
			GameEngine.resourcePath = "/";
			GameEngine.a_6 = false;
			GameEngine.artWidth = 208;
			GameEngine.artHeight = 208;
			GameEngine.leftSoftKey = -6;
			GameEngine.rightSoftKey = -7;
		// The screen is built only on the first start; later starts resume the existing one.
		if (screen == null) {
			screen = new MainCanvas(this, -1, -1);
			Display.getDisplay(this).setCurrent(screen);
			screen.startLoop();
		} else {
			// pauseApp already runs pause() after setting midletPaused, so here pause() runs only when
			// no pause preceded.
			if (!screen.midletPaused) {
				switch (34) {
					case 16:
					case 15:
					case 17:
					case 6:
					case 25:
					case 21:
						break;
						default:
						screen.pause();
				}
			}
			screen.resume();
			screen.midletPaused = false;
			System.gc();
		}
	}

	public void pauseApp() {
			System.gc();
		// marks the screen as paused until startApp resumes it
		screen.midletPaused = true;
		if (screen != null) {
			switch (34) {
				case 16:
				case 15:
				case 17:
				case 6:
				case 25:
				case 21:
					((Pausable) screen).pause();
					break;
				default:
					screen.pause();
			}
		}
	}
	public void destroyApp(boolean paramBoolean) {
		screen.shutDown();
	}
}
