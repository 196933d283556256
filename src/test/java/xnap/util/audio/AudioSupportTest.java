/*
 * Tests how AudioSupport picks audio players and how the players launch, with a shell script
 * standing in for the player. Each run appends its arguments, each ended with '|', as one line of
 * a calls file, then sleeps 10 seconds so the process stays alive. AudioSupport.getInstance is
 * checked for the class it returns for each type and for when it reuses a player. The players are
 * checked for the arguments they pass and for stopping their process.
 */
package xnap.util.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioSupportTest {

    @TempDir
    Path dir;
    String recorder;
    File song;

    /** Writes a player command that records each call's arguments, one line a call, then waits. */
    @BeforeEach
    void writeRecorder() throws Exception {
        Path script = dir.resolve("player");
        // printf ends every argument with '|', so a path with a space still shows as one field.
        Files.writeString(script, "#!/bin/sh\nline=$(printf '%s|' \"$@\")\necho \"$line\" >> \"" + dir.resolve("calls")
                          + "\"\nexec sleep 10\n");
        // The script must be executable to run as a command.
        script.toFile().setExecutable(true);
        recorder = script.toString();
        // The space in the name tests that the path is passed as one argument.
        song = dir.resolve("my song.mp3").toFile();
    }

    void awaitCall(String args) throws Exception {
        Path calls = dir.resolve("calls");
        // Polls up to 200 times 50 ms, 10 seconds; the calls file may not exist yet.
        for (int i = 0; i < 200; i++) {
            if (Files.exists(calls) && Files.readAllLines(calls).contains(args))
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("no call '" + args + "'");
    }

    @Test
    void keepsThePlayerOfOneTypeAndStopsItForAnother() throws Exception {
        AudioPlayer xmms = AudioSupport.getInstance("xmms", recorder);
        assertEquals(XMMSPlayer.class, xmms.getClass());
        assertSame(xmms, AudioSupport.getInstance("xmms", recorder));

        // Asking for another type stops the XMMS player, which shows as a call with the single
        // argument -s.
        AudioPlayer other = AudioSupport.getInstance("other", recorder);
        assertEquals(AudioPlayer.class, other.getClass());
        awaitCall("-s|");
        assertSame(other, AudioSupport.getInstance("other", recorder));
        assertEquals(JMFPlayer.class, AudioSupport.getInstance("jmf", recorder).getClass());
    }

    @Test
    void playersStartTheCommandWithThePathAsOneArgument() throws Exception {
        String path = song.getAbsolutePath();
        XMMSPlayer xmms = new XMMSPlayer(recorder);
        assertTrue(xmms.play(song));
        awaitCall("-p|" + path + "|");
        assertTrue(xmms.enqueue(song));
        awaitCall("-e|" + path + "|");

        AudioPlayer generic = new AudioPlayer(recorder);
        assertTrue(generic.play(song));
        awaitCall(path + "|");
        // The process is kept before stop, so the test can see it end within 5 seconds, well
        // before the script's sleep would finish.
        Process started = generic.player;
        assertTrue(generic.stop());
        assertTrue(started.waitFor(5, TimeUnit.SECONDS));
    }

    @Test
    void jmfPlayerNeedsJmfOnTheClassPath() {
        // This holds only while JMF is absent from the test class path; play then returns false.
        assertFalse(JMFPlayer.isAvailable());
        assertFalse(new JMFPlayer().play(song));
    }
}
