/*
 * Plays a file through the Java Media Framework, reached only by reflection so no framework type
 * appears in the code. play stops the current player, asks javax.media.Manager for a realized
 * player for the file's URL, starts it and keeps it; stop halts, closes and deallocates that
 * player.
 */
package xnap.util.audio;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public class JMFPlayer extends AudioPlayer {

	/**
	 * Hides the inherited Process field, so this class's stop never destroys a process.
	 */
	private Object player = null;

	public static boolean isAvailable() {
		try {
			// Catching Throwable also covers the linkage errors thrown when the class is missing.
			Class.forName("javax.media.Manager");
			return true;
		} catch (Throwable _thr) { }

		return false;
	}

	/**
	 * Plays the file identified by f.
	 * 
	 * @param f the file to play
	 * @return true if succesful, false if not
	 */
	public boolean play(File f) {
		URL url;
		try {
			url = f.toURL();
		} catch (MalformedURLException mue) {
			return false;
		}

		System.out.println("play " + url);
		stop();
		try {
			Class cl = Class.forName("javax.media.Manager");
			// Looks up the overload taking a java.net.URL.
			Method createRealizedPlayer = cl.getMethod("createRealizedPlayer", new Class[] { url.getClass() });
			Object jmfPlayer = createRealizedPlayer.invoke(null, new Object[] { url });
			Method start = jmfPlayer.getClass().getMethod("start", null);
			start.invoke(jmfPlayer, null);
			player = jmfPlayer;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Stops the player.
	 * 
	 * @return true if succesful, false if not
	 */
	public boolean stop() {
		if (player != null) {
			try {
				Object jmfPlayer = player;
				Method stop = jmfPlayer.getClass().getMethod("stop", null);
				stop.invoke(jmfPlayer, null);
				Method close = jmfPlayer.getClass().getMethod("close", null);
				close.invoke(jmfPlayer, null);
				Method deallocate = jmfPlayer.getClass().getMethod("deallocate", null);
				deallocate.invoke(jmfPlayer, null);
			} catch (Exception e) {
				// The field keeps the player on failure, so a later stop tries again.
				return false;
			}
			player = null;
		}
		return true;
	}
}
