package xnap.util.audio;

import java.io.File;
import java.io.IOException;

/**
 * Each action starts a new process running command with an option: -p plays, -e enqueues, -s
 * stops.
 */
public class XMMSPlayer extends AudioPlayer {

	/**
	 * Plays the file identified by f.
	 * 
	 * @param f the file to play
	 * @return true if succesful, false if not
	 */
	public boolean play(File f) {
		String[] commands = new String[3];
		commands[0] = command;
		commands[1] = "-p";
		commands[2] = f.getAbsolutePath();

		try {
			player = Runtime.getRuntime().exec(commands);
		} catch (IOException e) { return false; }

		return true;
	}
	
	/**
	 * Stops the player.
	 * 
	 * @return true if succesful, false if not
	 */
	public boolean stop() {
		try {
			player = Runtime.getRuntime().exec(new String[] { command, "-s" });
		} catch (IOException e) { return false; }

		return true;
	}

	/**
	 * Plays.
	 * 
	 * @return true if succesful, false if not
	 */
	public boolean play() {
		String[] commands = new String[2];
		commands[0] = command;
		commands[1] = "-p";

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
		String[] commands = new String[3];
		commands[0] = command;
		commands[1] = "-e";
		commands[2] = f.getAbsolutePath();

		try {
			player = Runtime.getRuntime().exec(commands);
		} catch (IOException e) { return false; }

		return true;
	}
	
	public XMMSPlayer(String command) {
		super(command);
	}
	
}
