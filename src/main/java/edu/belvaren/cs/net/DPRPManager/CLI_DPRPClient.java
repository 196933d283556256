/*
 * Command-line front end that parses options into a DPRPClient built with the main thread, starts
 * one lease session, then sleeps in a loop. The client reports each lease event by storing it in
 * returnLeaseEvent and interrupting this thread, so events are handled only in the
 * InterruptedException branch. The loop ends on a failed acquisition, a removed lease or an
 * unknown command, and the program then exits with status 0. Bad arguments print usage and exit
 * with status 1.
 */
package edu.belvaren.cs.net.DPRPManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 *   This is a sample and simple commandline-based DPRP client.
 *   To use, just run this with the appropriate parameters.
 */
public class CLI_DPRPClient implements DPRPClientConstants, DPRPLeaseListenerConstants {

    public static void main(String args[]) {
        Thread mainThread = Thread.currentThread();
        // Giving the client a thread makes it report events by interrupting that thread instead of
        // firing them to lease listeners.
        DPRPClient client = new DPRPClient(mainThread);
        DPRPLeaseEvent tmpEvent;
        InetAddress addrCmd;
        InetAddress cliAddrCmd;
        int endloop = 0;

        try {
            addrCmd = null;
            cliAddrCmd = null;
            // Options that take a value consume it with ++i. A trailing option with no value
            // throws ArrayIndexOutOfBoundsException, which the generic Exception branch reports.
            for (int i = 0; i < args.length; i ++) {
                if (args[i].equals("--srvPort") || args[i].equals("-s")) {
                    client.setServerPort((Integer.valueOf(args[++i])).intValue());
                } else if (args[i].equals("--reqDuration") || args[i].equals("-u")) {
                    client.setDuration((Integer.valueOf(args[++i])).intValue());
                } else if (args[i].equals("--reqPort") || args[i].equals("-r")) {
                    client.setRequestedPort((Integer.valueOf(args[++i])).intValue());
                } else if (args[i].equals("--flags") || args[i].equals("-f")) {
                    client.setFlags((Short.valueOf(args[++i])).shortValue());
                } else if (args[i].equals("--debug") || args[i].equals("-d")) {
                    DPRPClient.DEBUG = true;
                    DPRPLease.DEBUG = true;
                } else if (args[i].equals("--protocol") || args[i].equals("-p")) {
                    // The protocol value is peeked at first and consumed only when it matches tcp
                    // or udp, case-insensitively.
                    if (args[i + 1].equalsIgnoreCase("tcp")) {
                        client.setProtocol(DPRPMessage.TCP_PROTOCOL);
                        i++;
                    } else if (args[i + 1].equalsIgnoreCase("udp")) {
                        client.setProtocol(DPRPMessage.UDP_PROTOCOL);
                        i++;
                    } else {
                        throw new Exception("Error: invalid protocol specification");
                    }
                } else if (args[i].equals("--intAddr") || args[i].equals("-i")) {
                    cliAddrCmd = InetAddress.getByName(args[++i]);
                    client.setClientIP(cliAddrCmd);
                } else {
                    // Any unrecognised token is taken as the server only when it is last. With "-r
                    // 8080 host", -r consumes 8080 at i=0 and 1, then "host" at i=2 is resolved.
                    if (i == (args.length - 1)) {       // the server address must be the last argument
                        addrCmd = InetAddress.getByName(args[i]);
                        client.setServerIP(addrCmd);
                    } else {
                        throw new Exception("Error: Server wasn't specified.");
                    }
                }
            }
        } catch (UnknownHostException e) {
            System.err.println("Invalid IP address specified.");
            printCommandUsage();
        } catch (NumberFormatException e) {
            System.err.println("Invalid port/duration specified. It must be an integer number, from 1 to 65536.");
            printCommandUsage();
        } catch (Exception e) {
            System.err.println(e);
            printCommandUsage();
        }

        // This is reached with no server set, for example when no arguments are given at all.
        if (client.getServerIP() == null) {
            System.err.println("Error: server not specified. This parameter is required.");
            printCommandUsage();
        }

        if (DPRPClient.DEBUG)
            client.dumpParameters();

        // The session runs on its own thread and reports back through the client's
        // notifyController.
        client.kickoffNewRequest();                 // make him do the dirty work

        tmpEvent = null;                            // for accessing what we get back from client class
        while (endloop == 0) {                      // wait indefinitely for an event to occur
            try {
                // An interrupt that arrives while this thread is not sleeping stays pending, so
                // the next sleep throws at once and the event is still handled.
                Thread.sleep(1000);                 // just wait...we're pretending to do work here...
            } catch (InterruptedException e) {      // got interrupted by lease object
                // get the returned event we should print out
                tmpEvent = client.returnLeaseEvent;
                // A successful new lease keeps the loop running, so that later update or remove
                // events are still printed.
                if (tmpEvent.getCommand() == NEW_LEASE_EVENT) {
                    if (tmpEvent.isError()) {
                        System.out.println("New lease was not acquired. Reason:\n\t"+DPRPErrors.resolveError(tmpEvent.getErrorcode()));
                        endloop = 1;
                    } else {
                        System.out.println("New lease was acquired:");
                        tmpEvent.getLease().prettyPrint();
                    }
                } else if (tmpEvent.getCommand() == UPDATE_LEASE_EVENT) {
                        System.out.println("Current lease successfully updated:");  // this is likely a renew
                        tmpEvent.getLease().prettyPrint();
                } else if (tmpEvent.getCommand() == REMOVE_LEASE_EVENT) {           // lease has been canceled
                    // For a server NACK the reason comes from the lease's own NACK code, not from
                    // the event's code.
                    if (tmpEvent.getErrorcode() == DPRPErrors.CLI_SERVER_NACK_ERROR) {
                        System.out.println("The server explicitly denied our request. Reason:\n\t"+DPRPErrors.resolveError(tmpEvent.getLease().getNackError()));
                    } else {
                        System.out.println("Error occured during lease operation. Error message:\n\t"+DPRPErrors.resolveError(tmpEvent.getErrorcode()));
                    }
                    endloop = 1;
                } else { 
                    System.out.println("Unknown event command ("+ tmpEvent.getCommand()+") received from client session.");
                    endloop = 1;
                }
            }
        }

        System.exit(0);
    }

    /**
     *   Prints out usage info when the command-line parameters are bad
     */
    private static void printCommandUsage() {
            // This always ends the process with exit status 1, so callers never continue after it.
            System.err.println("Invalid command-line parameters specified.\nCorrect usage: DPRPClient [OPTIONS] <Server Address>");
            System.err.println("\nOptions:");
            System.err.println("  -s,  --srvPort\tPort to connect to on server.");
            System.err.println("  -u,  --reqDuration\tSuggested lease duration.");
            System.err.println("  -r,  --reqPort\tRequested external port.");
            System.err.println("  -f,  --flags\t\tFlags to send to server.");
            System.err.println("  -p,  --protocol\tProtocol of port, either TCP or UDP.");
            System.err.println("  -d,  --debug\t\tDisplay debugging messages.");
            System.err.println("  -i,  --intAddr\tThe local IP address to use for outgoing connections.");
            System.err.println("\t\t\t(optional, only for machines with multiple interfaces)");
            System.exit(1);
    }

}
