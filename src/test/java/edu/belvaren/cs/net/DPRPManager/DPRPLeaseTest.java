/*
 * Checks how sets of DPRPLease are saved to and loaded from a lease file. Writing removes expired
 * leases from the given set itself. Reading skips the header, expired entries and lines that don't
 * parse. Writing an empty set deletes the file. Each lease is built from an offer message, as a
 * server would send one.
 */
package edu.belvaren.cs.net.DPRPManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DPRPLeaseTest {

    /**
     * The offer goes to loopback port 5000 from port 1669; the 5000 is what getClientPort returns
     * after the round trip below.
     */
    static DPRPLease lease(int extPort, int duration) {
        DPRPMessage offer = new DPRPMessage(InetAddress.getLoopbackAddress(), 5000);
        offer.setSourceAddress(InetAddress.getLoopbackAddress());
        offer.setSourcePort(1669);
        offer.setExternalIP(InetAddress.getLoopbackAddress());
        offer.setExternalPort(extPort);
        offer.setProtocol(DPRPMessage.UDP_PROTOCOL);
        offer.setDuration(duration);
        return new DPRPLease(offer, true);
    }

    @Test
    void leaseFileKeepsLiveLeasesOnly(@TempDir Path dir) throws Exception {
        DPRPLease live = lease(40000, 600);
        DPRPLease other = lease(40001, 600);
        // A 1 second lease started a minute ago is already expired.
        DPRPLease expired = lease(40002, 1);
        expired.setStartTime(new Date(System.currentTimeMillis() - 60000));
        HashSet set = new HashSet(List.of(live, other, expired));
        File file = dir.resolve("leases").toFile();

        // writeLeaseFile returns the very set it was given, changed in place.
        assertSame(set, DPRPLease.writeLeaseFile(file, set));
        assertEquals(Set.of(live, other), set);             // dropped while writing

        // The expired lease is appended in the same text form the file uses, together with a
        // malformed line; reading must skip both.
        Files.writeString(file.toPath(), expired + "\nnot|a|lease\n", StandardOpenOption.APPEND);
        HashSet read = DPRPLease.readLeaseFile(file);
        assertEquals(Set.of(live, other), read);            // header, expired and bad lines skipped
        // The read set holds new objects; the one equal to live must print the same, so every
        // written field survives.
        DPRPLease back = (DPRPLease)read.stream().filter(live::equals).findFirst().get();
        assertEquals(live.toString(), back.toString());
        assertEquals(5000, back.getClientPort());
    }

    @Test
    void emptySetDeletesLeaseFile(@TempDir Path dir) throws Exception {
        File file = dir.resolve("leases").toFile();
        Files.writeString(file.toPath(), "old\n");
        // An empty set returns null and removes a file that already exists.
        assertNull(DPRPLease.writeLeaseFile(file, new HashSet()));
        assertFalse(file.exists());
    }
}
