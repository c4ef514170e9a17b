/*
 * A full-screen canvas that hands painting to the shared GameRunner, turns key events into bit
 * masks in Constants, and keeps ScreenBuffer's size and a screen mode in step with the display.
 * showNotify resets input and calls sizeChanged(-1, -1), which reads the real size, resets the
 * buffer only when that size changed, then recomputes the mode. hideNotify records the loss of
 * focus and, depending on GameRunner.state, sends a key or pauses the game.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends Canvas
{
	public static GameRunner game;
	public int width = 240;
	public int height = 320;
	public int screenMode = -1;
	public static Image narrowImage;
	public static Image wideImage;

	public GameCanvas2()
	{
		setFullScreenMode(true);
	}

	public void updateScreenMode()
	{
		width = getWidth();
		height = getHeight();
		screenMode = 0;
		// Mode 1 is portrait narrower than 240 and mode 2 is landscape at any width but 240. The
		// two tests cannot both hold, so 240x320 or a square display stays mode 0. A failed image
		// load leaves the field null, so the next call tries again.
		if(width < 240 && width < height)
		{
			screenMode = 1;
			if(narrowImage == null)
				try
				{
					narrowImage = Image.createImage("/wr.png");
				}
				catch(Exception e)
				{
					narrowImage = null;
				}
		}

		if(width != 240 && width > height)
		{
			screenMode = 2;
			if(wideImage == null)
				try
				{
					wideImage = Image.createImage("/wo.png");
				}
				catch(Exception e)
				{
					wideImage = null;
				}
		}

	}
	
	public void repaintNow()
	{
		repaint();
		// serviceRepaints blocks until paint has run, so the frame is on screen when this returns.
		serviceRepaints();
	}
	
	public void paint(Graphics g)
	{
		game.renderFrame(g);
	}

	public void showNotify()
	{
		Constants.cursorX = 0;
		Constants.lastKeyState = 0;
		GameRunner.active = true;
		GameRunner.focused = true;
		GameRunner.hidden = false;
		sizeChanged(-1, -1);
	}

	public void hideNotify()
	{
		GameRunner.active = false;
		if(GameRunner.activeMenu != null)
			GameRunner.activeMenu.setHidden(true);

		if(GameRunner.state == 4 && !GameRunner.ignoreKeys)
		{
			game.handleKey('\r', 0);
			Constants.inputEnabled = false;
		}

		if(GameRunner.state == 2)
			game.paused = true;
		else if(GameRunner.state == 5)
			game.paused = true;

		GameRunner.hidden = true;
	}

	public void keyPressed(int keyCode)
	{
		Constants.pendingKey = GameRunner.keyMap.keyCodeToBit(keyCode);
		// keysDown gathers bits across presses until other code clears it.
		Constants.keysDown |= Constants.pendingKey;
		Constants.lastKeyState = keyCode;
	}

	public void keyReleased(int keyCode)
	{
		Constants.releasedKeys = GameRunner.keyMap.keyCodeToBit(keyCode);
		Constants.keysPrev |= Constants.releasedKeys;
		// Only releasing the key that is still pending clears it and the repeat counter.
		if(Constants.releasedKeys == Constants.pendingKey)
		{
			Constants.pendingKey = 0;
			Constants.repeatCounter = 0;
		}

		Constants.lastKeyState = 0;
	}

	public void sizeChanged(int w, int h)
	{
		if(!ScreenBuffer.initialized)
			ScreenBuffer.initialized = true;

		if(w != -1)
			width = w;
		else
			width = getWidth();

		if(h != -1)
			height = h;
		else
			height = getHeight();

		// The buffer is reset only when the size differs, so repeated showNotify calls at the same
		// size keep it.
		if(ScreenBuffer.bufferWidth != width || ScreenBuffer.bufferHeight != height)
		{
			ScreenBuffer.bufferWidth = width;
			ScreenBuffer.bufferHeight = height;
			ScreenBuffer.reset();
		}

		updateScreenMode();
	}
}
