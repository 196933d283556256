package xnap.util.audio;

import java.io.File;
import java.io.IOException;

/**
 * Starts an external player as a separate process. Only the most recently started process is kept
 * in player, and that is the one stop() destroys.
 */
public class AudioPlayer {
	protected String command;
	protected Process player = null;
	
	/**
	 * Plays the file identified by f.
	 * 
	 * @param f the file to play
	 * @return true if succesful, false if not
	 */
	public boolean play(File f) {
		// Stopping first ensures a new file never plays over the previous process.
		stop();

		// The array form of exec keeps a path containing spaces as one argument.
		String[] commands = new String[2];
		commands[0] = command;
		commands[1] = f.getAbsolutePath();

		try {
			player = Runtime.getRuntime().exec(commands);
		} catch (IOException e) { return false; }

		return true;
	}
	
	/**
	 * Enqueues the file identified by f.
	 * 
	 * @param f the file to enqueue
	 * @return true if succesful, false if not
	 */
	public boolean enqueue(File f) {
		String[] commands = new String[2];
		commands[0] = command;
		commands[1] = f.getAbsolutePath();

		try {
			player = Runtime.getRuntime().exec(commands);
		} catch (IOException e) { return false; }

		return true;
	}
	
	/**
	 * Plays.
	 * 
	 * @return true if succesful, false if not
	 */
	public boolean play() {
		stop();

		String[] commands = new String[1];
		commands[0] = command;

		try {
			player = Runtime.getRuntime().exec(commands);
		} catch (IOException e) { return false; }

		return true;
	}
	
	/**
	 * Returns the given command unchanged.
	 * 
	 * @param command the command
	 * @return the given command
	 */
	public String getCommand(String command) {
		return command;
	}
	
	/**
	 * Sets the command that starts the player.
	 * 
	 * @param command the command
	 */
	public void setCommand(String command) {
		this.command = command;
	}
	
	/**
	 * Stops the player.
	 * 
	 * @return true if succesful, false if not
	 */
	public boolean stop() {
		// This is a no-op when nothing is running, and it always reports success.
		if (player != null) {
			player.destroy();
			player = null;
		}
		return true;
	}
	
	public AudioPlayer(String command) {
		this.command = command;
	}
	
	public AudioPlayer() {
		this("");
	}
};
