package com.torrelin.ymess;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Flashes the backlight and plays a sound when events arrive
 *
 */
public final class Notifier {
	public PlayerThread player;
	public static int pulseDuration = 5000;
	public static int flashDuration = 5000;
	public static boolean soundEnabled = false;
	public static boolean flashEnabled = false;
	public static boolean pulseEnabled = false;

	/**
	 * Must run before notifyMessage with sound enabled or stopPlayer, since both use player.
	 */
	public final void startPlayer() {	
		soundEnabled = true;
		flashEnabled = true;
		pulseEnabled = true;
		
    	player = new PlayerThread();

	}

	/**
	 * Top level decision of whether the keypad light should flash upon arrival of events.
	 */
	public static synchronized void pulseBacklight() {
		if (pulseEnabled) {
			// MIDP flashBacklight takes its duration in milliseconds.
			Display.getDisplay(YMess.getMidlet()).flashBacklight(pulseDuration);
		}
	}
	
	/**
	 * Top level decision of whether messages received should trigger LED flashing & sound
	 */
	public final synchronized void notifyMessage() {
		if (flashEnabled) {
			Display.getDisplay(YMess.getMidlet()).flashBacklight(flashDuration);
		}
		
		if (soundEnabled) {
			player.requestPlay();	
		}
	}

	public final void stopPlayer() {
		player.requestStop();
	}

	/**
	 * This thread plays sounds kept in the resources area 
	 */
	private final class PlayerThread extends Thread {
		public volatile boolean stopRequested;
		public volatile boolean playRequested;
		public Player midiPlayer;
		public String mimeType = "audio/midi";
		public String resourcePath = "/audio/new_message.mid";
		
		PlayerThread() {
			this.setPriority(MIN_PRIORITY);
			// The thread starts as soon as it is constructed.
			this.start();
		}

		public final void requestPlay() {
			playRequested = true;
		}

		public final void requestStop() {
			stopRequested = true;
		}
		
		public final void run() {
			InputStream in;
			try {
				// The player is created and prefetched once. If this fails the thread ends and
				// later requests do nothing.
				in = this.getClass().getResourceAsStream(resourcePath);
				midiPlayer = Manager.createPlayer(in, mimeType);
				midiPlayer.prefetch();
				// Play requests made while the player was loading are discarded.
				playRequested = false;
			} catch (Exception e) {
				return;
			}
			
			while (!stopRequested) {
				// wait until play or stop is requested
				while (!playRequested && !stopRequested) {
					try {
						sleep(500);
					} catch (InterruptedException e) { }
				}
				if (stopRequested) {
					break;
				}

				playRequested = false;
				try {
					// Errors are ignored so that one failed playback does not end the thread.
					midiPlayer.start();
				} catch (Exception e) {
				}
			}
			// The player and its resource stream are released once the thread stops.
			midiPlayer.close();
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
 
}
