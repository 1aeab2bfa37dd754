import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	
	public static GameMidlet instance;

	public GameScreen gameScreen;

	public GameMidlet() {
		instance = this;
		gameScreen = new GameScreen();
	}
	
	public void startApp() {
		Display.getDisplay(this).setCurrent(gameScreen);
	}

	public void pauseApp() {
		// Runs only when not already in state 29, so a second pause cannot overwrite the saved
		// state in stateBeforePause with 29 itself.
		if ((instance.gameScreen != null) && (instance.gameScreen.screenState != 29)) {
			GameScreen.stateBeforePause = instance.gameScreen.screenState;
			instance.gameScreen.screenState = 29;
			if (GameScreen.audio != null) {
				GameScreen.audio.stop();
			}
		}
	}
	
	public void destroyApp(boolean unconditional) {
	}
}
