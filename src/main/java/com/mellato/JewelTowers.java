/*
 * Runs the game as a MIDlet. The constructor links a GameCanvas and a GameCanvas2 to each other
 * through static fields and starts the game. The lifecycle callbacks then pass startup, pause,
 * resume and shutdown on to those shared statics.
 */
package com.mellato;

import javax.microedition.midlet.MIDlet;

import unnamed.Constants;
import unnamed.GameCanvas;
import unnamed.GameCanvas2;
import unnamed.GameDisplay;

// Main MIDlet of Jewel Towers
public class JewelTowers extends MIDlet {
	public GameCanvas game;
	public boolean notStarted = true;
	public GameDisplay display;
	public JewelTowers() {
		this.game = new GameCanvas();
		GameCanvas2 canvas2 = new GameCanvas2();
		// Each object is reached through the other's static field, so both must be set before
		// startApp uses GameCanvas.canvas.
		GameCanvas.canvas = canvas2;
		GameCanvas2.game  = this.game;
		this.game.start();
	}
	public void startApp() { // First start sets up the display, later calls only resume
		if(GameCanvas.midlet == null) {
		GameCanvas.midlet = this;
		// The game is this thread's Runnable; the thread is handed to GameDisplay and is not
		// started here.
		Thread thread = new Thread(game);
		GameCanvas.canvas.updateScreenMode();
		GameCanvas.loadResources();
		this.notStarted = false;
		this.display = new GameDisplay(this, GameCanvas.canvas, thread,
		Constants.areaLeft,Constants.areaTop, 240, 320);
		}
		else {
			GameCanvas.canvas.showNotify();
		}
	}
	public void pauseApp() {
		// A pause that arrives before the first startApp does nothing, since no display exists
		// yet.
		if(!this.notStarted) {
			if(GameCanvas.canvas != null&&GameCanvas.midlet!= null) {
			GameCanvas.canvas.hideNotify();
			}
		}
	}
	public void destroyApp(boolean unconditional) {
		if (this.game != null) {
            GameCanvas.running = false;
            GameCanvas.active = false;
            if (GameCanvas.runner != null) {
                GameCanvas.runner.stop();
            }
            GameCanvas.spriteManager.saveConfig();
            // Setting game to null makes a second destroyApp skip the shutdown and the config
            // save.
            this.game = null;           
        }
        System.gc();
        notifyDestroyed();
	}
}
