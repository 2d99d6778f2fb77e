import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MenuMIDlet extends MIDlet {
	private GameEngine screen;
		public void startApp() {
			GameEngine.c_4 = "/";
			GameEngine.a_6 = false;
			GameEngine.F = 208;
			GameEngine.h = 208;
			GameEngine.y = -6;
			GameEngine.m = -7;
		// The screen is built only on the first start; later starts resume the existing one.
		if (screen == null) {
			screen = new MainCanvas(this, -1, -1);
			Display.getDisplay(this).setCurrent(screen);
			screen.b();
		} else {
			// pauseApp already runs n() after setting f_3, so here n() runs only when no pause
			// preceded.
			if (!screen.f_3) {
				switch (34) {
					case 16:
					case 15:
					case 17:
					case 6:
					case 25:
					case 21:
						break;
						default:
						screen.n();
				}
			}
			screen.k();
			screen.f_3 = false;
			System.gc();
		}
	}

	public void pauseApp() {
			System.gc();
		// marks the screen as paused until startApp resumes it
		screen.f_3 = true;
		if (screen != null) {
			switch (34) {
				case 16:
				case 15:
				case 17:
				case 6:
				case 25:
				case 21:
					((n) screen).q();
					break;
				default:
					screen.n();
			}
		}
	}
	public void destroyApp(boolean paramBoolean) {
		screen.a_2();
	}
}
