package xnap.util.audio;

/**
 * This class returns the appropriate audio capability.
 * <p>
 * It currently knows how to return JMF and XMMS audio implementation.
 */

public class AudioSupport {

	private AudioSupport() { }
	
	private static AudioPlayer player = null;
	private static String playerType = "";
	
	/**
	 * Returns an implementation of an AudioPlayer, based on the playerType parameter.
	 * <p>
	 * The command is ignored for the JMF player.
	 * 
	 * @param playerType the type of the AudioPlayer
	 * @param command a command to execute the audio player
	 * @return the audio player
	 */
	public static AudioPlayer getInstance(String playerType, String command) {
		// A cached player of the requested type is returned as is. One of another type is stopped
		// before a new player is built.
		if (AudioSupport.player != null) {
			if (playerType.equals(AudioSupport.playerType))
				return AudioSupport.player;
			else
				AudioSupport.player.stop();
		}
		
		// The new player and its type are kept for the next call.
		AudioSupport.playerType = playerType;
		if (playerType.equals("jmf")) {
			return AudioSupport.player = new JMFPlayer();
		}
		else if (playerType.equals("xmms")) {
			return AudioSupport.player = new XMMSPlayer(command);
		}

		// Any type other than "jmf" or "xmms" falls back to the generic process player.
		return AudioSupport.player = new AudioPlayer(command);
	}
}
