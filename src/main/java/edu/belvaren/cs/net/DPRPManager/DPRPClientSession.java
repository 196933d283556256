package edu.belvaren.cs.net.DPRPManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * This is the actual client agent that contacts the server on behalf of
 * the DPRPClient object that created it.
 * Essentially it uses the information specified in the
 * DPRPClient object that created it to issue correctly formed requests,
 * receive correctly formed responses,
 * send correct messages back to the server, and continuously maintain
 * a lease for as long as the client application requests it to do so.
 *
 * Each DPRPClientSession object is associated with one, and only one
 * DPRPClient object.
 *
 * Internally, a DPRPClientSession object is just a wrapper class
 * for:
 * <ul>
 *   <li>a DPRPSocket object, which is the UDP socket that is used to
 *        communicate with the server,</li>
 *   <li>a DPRPLease object, which specifies the connection between the
 *        internal and external port numbers.</li>
 * </ul>
 */

public class DPRPClientSession extends Thread
  implements DPRPClientConstants {

  /** IP Address of the DPRP server. */
  private InetAddress serverIP;
  /** UDP listening port of the DPRP server. */
  private int serverPort;
  /** The port the user asks the DPRP server to open. */
  private int requestedPort;
  /** The IP address we are using to send from. */
  private InetAddress myIP;
  /** The UDP port number we are using to send from. */
  private int myPort;
  /** The DPRPSocket from which we are communicating with the DPRP server. */
  private DPRPSocket mySock;
  /** The DPRPClient which created and has authority over this object. */
  private DPRPClient client;

  /** The requested lease duration for each message we send out. */
  private int reqDuration;
  /** The requested flags in an offer message. */
  private short reqFlags;
  /** The protocol to be used when requesting a lease. */
  private byte reqProtocol;

  /** Reference to the current lease that the local DPRPClientSession object
      is operating on. */
  private DPRPLease curLease = null;

  /**
   * Constructor for the DPRPClientSession object.
   *
   * @param creator  A reference to the DPRPClient object that has control
   *                 over this DPRPClientSession object.
   */
  public DPRPClientSession(DPRPClient creator) {
    /* Preprocess params; fill all fields */
    client = creator;

    // Settings are read from the creator once, here; later changes on the DPRPClient do not reach
    // a running session.
    serverIP = creator.getServerIP();
    serverPort = creator.getServerPort();
    requestedPort = creator.getRequestedPort();
    myIP = creator.getClientIP();
    // Stays 0 until allocNewMySock() binds a socket and stores its real local port.
    myPort = 0;
    mySock = null;
    reqDuration = creator.getDuration();
    reqFlags = creator.getFlags();
    reqProtocol = creator.getProtocol();

    // If the client application didn't already provide the IP of the
    // interface for us to use
    if(myIP == null) {
      // Perform a lookup, to get the local 'host'...
      try {
				// The default port below is only set on this path; a caller-supplied IP keeps
				// myPort at 0 until a socket is bound.
				myIP = InetAddress.getLocalHost();
				// default port; replaced by the bound port once a socket
				// is allocated.
				myPort = DPRPMessage.DEFAULT_PORT;
      }
      catch(UnknownHostException e) {
				System.err.println(getName() + "PCS: Unknown local " +
													 "host. Error:\n" + e);
				// System.exit ends the whole JVM, not just this session thread.
				System.exit(1);
      }
    }
    // If the client application *did* supply an IP to use
    else {
      if (DPRPClient.DEBUG)
        System.out.println(getName() + "PCS: Connecting via IP Address: " +
                           myIP.getHostAddress());
    }
  } // PCS Constructor


  /** Method which returns a handle to this session's own thread, even
      before it is started. */
  public Thread getThreadID() {
    return this;
  } // get ThreadID


  /**
   * Thread body: acquires a lease (unless the client already has one) by
   * sending a CLI_OFFER message, receiving and ACK'ing the server's
   * response, and then keeps renewing the lease until a halt code is
   * returned from the lease maintenance.  If the server NACKS the client
   * lease renewal request, or the lease cannot be renewed, the lease is
   * removed from the DPRPClient and the controller is notified.
   */
  public void run() {
    // Registers the running thread with the client before any network work starts.
    client.setSessionThreadID(Thread.currentThread());
    int haltcode = 1;
    int keepRunning = 1;

    // One event is reused across the error paths of a pass; it is rebuilt at the end of every loop
    // pass so no error mark or lease carries over.
    DPRPLeaseEvent evt = new DPRPLeaseEvent(this, null, '0');

    // check for a pre-existing lease
    if(client.gotLease != null)
      curLease = client.gotLease;
    // if not, try to acquire one
    else {
      try {
				curLease = requestLease();
      }
      catch(DPRPErrorMessageException e) {
        if (DPRPClient.DEBUG) {
          System.out.println(getName() + e);
        }
        evt.markAsError();
        evt.setErrorcode(e.getErrorcode());
        evt.setCommand(DPRPLeaseListener.NEW_LEASE_EVENT);
        client.notifyController(evt);
        return;
      }
    }

    // Null covers an unreachable server, a refused requested port and a missing ACK; all are
    // reported as 405 with command 'n'.
    if(curLease == null) {
      if (DPRPClient.DEBUG)
        System.out.println(getName() + "PCS: Got null from " +
                           "requestLease(), notifying controller.");
      evt.markAsError();
      evt.setErrorcode(DPRPErrors.CLI_ACQUIRE_ERROR);
      evt.setCommand(DPRPLeaseListener.NEW_LEASE_EVENT);
      client.notifyController(evt);
      return;
    }

    // The lease must be registered before maintenance, since every exit path below removes it
    // through rmLease.
    client.addLease(curLease);

    // Keep maintaining the lease until a halt code tells us to stop.
    while(keepRunning != 0) {
      try {
				// Returns only with a halt code from 102 to 106; only the 106/201 branch can keep
				// the loop running.
				haltcode = maintainCurrentLease();
      }
      catch(DPRPErrorMessageException e) {
        if (DPRPClient.DEBUG) {
          System.out.println(getName() + e);
        }
        evt.markAsError();
        evt.setErrorcode(e.getErrorcode());
        if (curLease != null) {
          evt.setLease(curLease);
          client.rmLease(curLease, evt);
        }
        else {
          evt.setCommand(DPRPLeaseListener.UPDATE_LEASE_EVENT);
          client.notifyController(evt);
        }
        return;
      }

      switch(haltcode) {
      // Halt codes map to event error codes: 102->404, 103->407, 104->408, 105->409.
      case HALT_SERVER_NACK: // server NACK'd the renewal
				if (DPRPClient.DEBUG) {
					System.out.println(getName() + "PCS: " +
                             "Server NACK'd our lease.");
				}
				keepRunning = 0;
				evt.markAsError();
				evt.setErrorcode(DPRPErrors.CLI_SERVER_NACK_ERROR);
				evt.setLease(curLease);
				client.rmLease(curLease, evt);
				break;

      case HALT_T2_EXPIRED: // T2 Expired
				System.out.println(getName() + "PCS: T2 expired before " +
													 "lease could be " +
													 "renewed, giving up.");
				keepRunning = 0;
				evt.markAsError();
				evt.setErrorcode(DPRPErrors.CLI_T2_EXPIRED);
				evt.setLease(curLease);
				client.rmLease(curLease, evt);
				break;

      case HALT_NO_RESPONSE: // Took too many tries to reach renewal target
				System.out.println(getName() + "PCS: No response received " +
													 "while attempting to renew lease.");
				keepRunning = 0;
				evt.markAsError();
				evt.setErrorcode(DPRPErrors.CLI_SRV_NO_RESPOND);
				evt.setLease(curLease);
				client.rmLease(curLease, evt);
				break;

      case HALT_INVALID_SLEEP_TIMER: // invalid sleep time
				System.out.println(getName() + "PCS: Invalid time " + 
													 "passed to 'sleep()' " + 
													 "method call.");
				keepRunning = 0;
				evt.markAsError();
				evt.setErrorcode(DPRPErrors.CLI_INTERNAL_ERROR);
				try {
					// Termination is attempted but its failure is only logged, so the lease is
					// still removed below.
					terminateLease(curLease);
				}
				catch(DPRPErrorMessageException e) {
					if(DPRPClient.DEBUG) {
						System.err.println(e);
					}
				}
				evt.setLease(curLease);
				client.rmLease(curLease, evt);
				break;

      case HALT_INTERRUPTED: // interrupted by the controller
				// sentRequest selects the interrupt reason: 201 forces a renewal, 202 terminates,
				// 203 halts without contacting the server.
				if(client.sentRequest == CLI_FORCE_LEASE_UPDATE) {
					if(DPRPClient.DEBUG)
						System.out.println(getName() + "PCS: Client forced " + 
															 "a lease update.");

					DPRPLease cliUpdate = null;
					try {
						cliUpdate = renewLease(curLease);
					}
					catch(DPRPErrorMessageException e) {
						if(DPRPClient.DEBUG)
							System.out.println(getName() + e);
						evt.markAsError();
						evt.setErrorcode(e.getErrorcode());
						if (curLease != null) {
							evt.setLease(curLease);
							client.rmLease(curLease, evt);
						}
						else {
							evt.setCommand(DPRPLeaseListener.UPDATE_LEASE_EVENT);
							client.notifyController(evt);
						}
						return;
					}

					// if we got something back:
					if(cliUpdate != null) {
						// Flags of 12 is the NACK marker set by renewLease(); the server's reason
						// is in getNackError().
						if(cliUpdate.getFlags() == DPRPErrors.CLIENT_LEASE_NOT_RENEWED) {
							if(DPRPClient.DEBUG)
								System.out.println(getName() + "PCS: Forced " + 
																	 "lease update was NACK'd. " + 
																	 "Reason: " + 
																	 DPRPErrors.resolveError(cliUpdate.getNackError()));
							evt.setLease(curLease);
							evt.markAsError();
							evt.setErrorcode(DPRPErrors.CLI_SERVER_NACK_ERROR);
							client.rmLease(curLease, evt);
							keepRunning = 0;
						}
						else {
							client.updateLease(curLease, cliUpdate);
							curLease = cliUpdate;
						}
					} // if we got a non-null lease
					else {
						// No reply leaves the current lease in place and the loop continues; the
						// controller only receives a 406 notice.
						evt.setCommand(DPRPLeaseListener.UPDATE_LEASE_EVENT);
						evt.markAsError();
						evt.setErrorcode(DPRPErrors.CLI_UPDATE_ERROR);
						client.notifyController(evt);
					}
				}

				else if(client.sentRequest == CLI_FORCE_LEASE_TERMINATE) {
					keepRunning = 0;
					DPRPLease cliFailed = null; 
					try {
						cliFailed = terminateLease(curLease);
						// terminateLease() returns non-null only when the server answered with
						// something other than type 12; the lease is removed either way, with
						// error code 1 in that case.
						if ((cliFailed != null)) {
							if (DPRPClient.DEBUG)
								System.out.println(getName() + "PCS: Got " +
																	 "non-null from termLea.");
							evt.markAsError();
							evt.setErrorcode(DPRPErrors.UNKNOWN_ERROR);
							evt.setLease(curLease);
							client.rmLease(curLease, evt);
						}
						else { // Everything is Okay.
							if (DPRPClient.DEBUG)
								System.out.println(getName() + "PCS: sent "+ 
																	 "the terminate request " + 
																	 "successfully, deleting " + 
																	 "lease.");
							evt.setLease(curLease);
							client.rmLease(curLease, evt);
						}
					}
					catch(DPRPErrorMessageException e) {
						if (DPRPClient.DEBUG) {
							System.out.println(getName() + "PCS: Got error" +
																 " packet whilst trying to " +
																 "terminate with server.");
							System.out.println(getName() + e);
						}
						evt.markAsError();
						evt.setErrorcode(e.getErrorcode());
						evt.setLease(curLease);
						client.rmLease(curLease, evt);
					}
				}
				
				else if(client.sentRequest == CLI_TERMINATE_THREAD) {
					if (DPRPClient.DEBUG)
						System.out.println(getName() + "PCS: controller is"+ 
															 "telling us to halt thread.");
					evt.setLease(curLease);
					client.rmLease(curLease, evt);
					keepRunning = 0;
				}

				else {
					// This path and the default case stop the thread without removing the lease or
					// notifying the controller.
					System.out.println(getName() + "PCS: Controlling code " + 
														 "sent a malformed interrupt reason.");
					keepRunning = 0;
				}
				break;

      default:
				System.out.println(getName() + "PCS: Unknown haltcode " + 
													 "'" + haltcode  + 
													 "' encountered. Exiting.");
				keepRunning = 0;
				break;
      }
			evt = new DPRPLeaseEvent(this, null, '0');
    } // while(keepRunning)
  } // PCS run()


  /**
   * Private method which does the actual lease maintenance.  This method
   * is called from within 'run()' repeatedly after the lease is acquired.
   * It sends renewal requests at t1, and maintains the lease until t2
   * expires or the controlling client application sends us an interrupt.
   *
 	 * @return returnCode  Halt code telling why the method stopped
   * 					 			 maintaining the connection.
   */
  private int maintainCurrentLease() throws DPRPErrorMessageException {
    DPRPLease renewedLease = null;
    int keepRunning = 1;
    long t1 = 0;
    long ticksLeft = 0;
    long t1t2 = 0;
    Date t2Time = null;
    int renewTries = 0;
    long newSleep = 0;
    
    try {
      while(true) {
					// t1 = 0.5 * ticksLeft
          if(keepRunning == 1) {
						// Timings are recomputed only on the first pass or after a successful
						// renewal. Example: 100000 ms left gives t1 = 50000, t1t2 = 87500, and
						// newSleep = 0.5 * (87500 - 50000) = 18750. t2Time is measured from now,
						// before the t1 sleep.
						ticksLeft = curLease.getStopTime().getTime() - new Date().getTime();
						t1 = (long)(0.5 * ticksLeft);
						t1t2 = (long)(0.875 * ticksLeft);
						t2Time = new Date();
						t2Time.setTime(t2Time.getTime() + t1t2);
						newSleep = (long)(0.5 * (t1t2-t1));
					}
					if (DPRPClient.DEBUG)
						System.out.println(getName() + "mCL: Going to sleep " +
                               "for t1 = " + (t1/1000) + " seconds.");
					// A negative t1 (stop time already past) makes sleep throw
					// IllegalArgumentException (code 105); an interrupt gives code 106.
					Thread.sleep(t1);
					if (DPRPClient.DEBUG)
						System.out.println(getName() + "mCL: t1 expired, " +
															 "starting renew process.");
					// 0 means "no valid renewed lease yet" for the checks below.
					keepRunning = 0;
					// Reminder, the condition for this while loop is
					// 't2 isn't expired and we don't have a valid new
					// lease'.  It's written this way because we want
					// to bail iff we have a valid new lease.
          while((t2Time.after(new Date()) == true) && keepRunning == 0) {
				    // Each call already retries up to 10 timeouts inside sendAndRecvMessage().
				    renewedLease = renewLease(curLease);
					  // If we didn't get an ACK back..
            if(renewedLease == null) {
              if (DPRPClient.DEBUG) {
                System.out.println(getName() + "mCL: Got null from " +
                                   "renewLease(). Sleeping for " + 
                                   (newSleep/1000) + " seconds.");
              }
              // The back-off halves after every failure, for example 18750, 9375, 4687 ms, until
              // t2 passes.
              Thread.sleep(newSleep);
              // halve the back-off before the next attempt
              newSleep = (long)(newSleep * 0.5);
            } // failed SRV_RENEW_ACK
            else if (renewedLease.getFlags() == DPRPErrors.CLIENT_LEASE_NOT_RENEWED) {
              if (DPRPClient.DEBUG)
                System.out.println(getName() + "mCL: Server " +
                                   "NACK'd our renew request.");
              // put the nack'd lease in the curLease so that
              // run() can properly remove it
              curLease = renewedLease;
              // return code indicates to the calling run() within
              // this thread's class to notify the event listener
              return HALT_SERVER_NACK;
            } // Lease was NACK'd
            else {
              if (DPRPClient.DEBUG)
                System.out.println(getName() + "mCL: Server " + "renew'd us "+
                                   "for another " + renewedLease.getDuration() + 
                                   " seconds.");
              // A successful renewal ends the inner loop, and the next outer pass recomputes
              // timings from the new stop time.
              keepRunning = 1;
              client.updateLease(curLease, renewedLease);
              curLease = renewedLease;
            } // lease successfully renewed
				  } // while (t2 not expired)
          // If t2 expired..
          if ((t2Time.before(new Date()) == true) && keepRunning == 0) {
            if (DPRPClient.DEBUG)
              System.out.println(getName() + "mCL: t2 expired without" +
                                 " getting a valid\n" + "\t'SRV_RENEW_ACK'," +
                                 " so we must terminate the current " +
                                 "lease... :(");
            return HALT_T2_EXPIRED;
          } // t2 expired
          // renewTries grows on every outer pass, successful renewals included, but only ends the
          // method when no renewal succeeded.
          if ((renewTries == NUM_RETRIES) && keepRunning == 0) {
            if (DPRPClient.DEBUG)
              System.out.println(getName() + "mCL: tried to renew " +
                                 "lease " + renewTries + " times." +
                                 " Exiting.");
            return HALT_NO_RESPONSE;
          }
          renewTries++;
      }
    } catch(IllegalArgumentException e) {
      if (DPRPClient.DEBUG){
				System.err.println(getName() + "mCL: Invalid sleep time " + 
													 "specified: " + e);
      }
      return HALT_INVALID_SLEEP_TIMER;
    } // Invalid t1 specified at start? (i.e. earlier time than right now)
    catch(InterruptedException e) {
      if(DPRPClient.DEBUG)
				System.err.println(getName() + "mCL: got interruption from " + 
													 "controller:\n\t" + e);
      return HALT_INTERRUPTED;
    }
  } // maintainCurrentLease()



  /**
   * This method sends a CLI_OFFER packet out to the server, waits for
   * a SRV_OFFER, then ACKs the SRV_OFFER.  If a specific port was
   * requested and the server offered a different one, the offer is NACK'd.
   *
   * @return <b>newLease</b> A lease that is valid for the duration
   *             requested by the client.
   *         <i>null</i> If the server could not be contacted, the offered
   *             port was refused, or the server did not ACK our ACK.
   */
  private DPRPLease requestLease ()
    throws DPRPErrorMessageException {
    DPRPLease newLease = null;
    DPRPMessage outMessage;
    int offeredPort;

    // A new socket is bound for each request, and myPort is updated to its port; sendPortAck()
    // uses that port as the source.
    allocNewMySock();

    outMessage = sendCliRequest();
    if (outMessage == null) {
      if (DPRPClient.DEBUG)
				System.out.println(getName() + "rqL-Error: looks like the " + 
													 "server is unavailable.");
      mySock.close();
      mySock = null;
      return null;
    }

    offeredPort = outMessage.getExternalPort();

    if (DPRPClient.DEBUG)
      System.out.println(getName() + "rqL: Got a valid SRV_OFFER.");

    // If the server offered a port other than the one requested,
    // then nack it.
    // Reminder: manual client port selection: port#!=0
    if((offeredPort != requestedPort) & (requestedPort != 0)) {
      System.out.println("rqL-Error: Server refused your " + "requested port. Either try again, "
												 + "request a different port, or allow the "
												 + "server to allocate a free port.");
      // The attempt fails whatever the server answers to the NACK.
      sendPortNack(outMessage);
      mySock.close();
      mySock = null;
      return null;
    } // requested !=0 && got badport
    else {
      if (DPRPClient.DEBUG) {
				System.out.println(getName() + "rqL: Like the offer, " + "attempting to ACK");
      }
      DPRPMessage ackRes = sendPortAck(outMessage);

      if (ackRes == null) {
				if (DPRPClient.DEBUG) {
					System.out.println(getName() + "rqL-Error: Server " +
                             "didn't respond with a " +
                             "valid ACK, aborting lease " +
                             "attempt.");
				}
				mySock.close();
				mySock = null;
				return null;
      }

      newLease = new DPRPLease(ackRes, true);
      newLease.setServerPort(serverPort);

      if (DPRPClient.DEBUG)
				System.out.println(getName() + "rqL: New lease " + "created: " + newLease);
    }

    // The socket is closed after each completed exchange; later calls bind a new one, usually on a
    // different local port.
    mySock.close();
    mySock = null;
    return newLease;
  } // requestLease()


  /**
   * This method performs the actual lease renewal procedure.  Given an
   * existing DPRPLease, it will send a
   * CLI_RENEW_REQ to the server, then wait up to 10 times for the server to
   * respond.  It is intended to be called from within a control loop
   * executed at regular intervals.
   *
   * @param oldLease  The lease currently being used by this session.
   *
   * @return <i>new_lease</i> A brand-new DPRPLease object, with valid
   *                        information (ID# timings, etc.); if the server
   *                        NACK'd the request its flags are set to 12.
   *         <i>null</i>      If something terrible happened and a valid lease
   *                          could not be established.
   */
  private DPRPLease renewLease(DPRPLease oldLease) throws DPRPErrorMessageException {
    DPRPMessage inMessage;
    DPRPMessage outMessage;
    DPRPLease newLease = null;

    if(mySock == null)
      allocNewMySock();

    // The renew request starts from the lease's message to the client, flipped so it is addressed
    // to the server.
    outMessage = oldLease.messageToClient(serverIP, serverPort);
    outMessage.flipSendRecv();
    // The source port must be the newly bound socket's port, since each allocation can change it.
    outMessage.setSourcePort(mySock.getLocalPort());
    outMessage.setMessageType(DPRPMessage.CLI_RENEW_REQUEST);
    inMessage = sendAndRecvMessage(outMessage);

    if(inMessage == null) {
      if (DPRPClient.DEBUG)
				System.out.println(getName() + "PCS-rnL: Got null from server.");
      mySock.close();
      mySock = null;
      return null;
    }
    if (DPRPClient.DEBUG)
      System.out.println(getName() + "PCS-rnL: Got Client Renew " + "Response:");
    if (DPRPClient.DEBUG) {
      inMessage.printDump();
    }


    // Type 9 is treated as acceptance and type 10 as denial.
    if(inMessage.getMessageType() == DPRPMessage.SRV_RENEW_ACK) {
      newLease = new DPRPLease(inMessage, true);
      newLease.setServerPort(serverPort);
    } // Success!

    else if(inMessage.getMessageType() == DPRPMessage.SRV_RENEW_NACK) {
      if(DPRPClient.DEBUG) {
				System.out.println(getName() + "PCS-rNL: Server denied lease" +
													 " renew request for leaseID: " + 
													 inMessage.getPrimaryKey() + ". Reason:");
				short errCode = inMessage.getFlags();
				System.out.println(DPRPErrors.resolveError(errCode));
      }
      newLease = new DPRPLease(inMessage, true);
      // Flags 12 marks the lease as NACK'd for callers; the server's reason, sent in the flags
      // field, moves to the NACK error.
      newLease.setFlags(DPRPErrors.CLIENT_LEASE_NOT_RENEWED);
      newLease.setNackError(inMessage.getFlags());
    } // Server denied our renew request

    else {
      // Any other reply gets error 5 and a null result, the same as no reply, so callers back off
      // instead of failing.
      mySock.sendError(outMessage, DPRPErrors.INVALID_PACKET_TYPE);
      newLease = null;
    } // It's got the wrong message type...

    mySock.close();
    mySock = null;
    return newLease;
  } // renewLease()


  /**
   * Sends the initial request and returns the reply only if it is the server's offer (type 3);
   * otherwise error 5 is sent and null is returned.
   */
  private DPRPMessage sendCliRequest()
    throws DPRPErrorMessageException {
    DPRPMessage outMessage = createNewMessage();
    DPRPMessage inMessage;

    outMessage.setMessageType(DPRPMessage.CLI_REQUEST);

    inMessage = sendAndRecvMessage(outMessage);

    if(inMessage != null) {
      if (DPRPClient.DEBUG) {
				System.out.println(getName() + "sCR: Got Server Offer " +  "Message; Contents:");
				inMessage.printDump();
      }
    } // Yay! Server is up

    else
      return null;

    if (inMessage.getMessageType() == DPRPMessage.SRV_OFFER)
      return inMessage;

    else {
      mySock.sendError(outMessage, DPRPErrors.INVALID_PACKET_TYPE);
      return null;
    }
  } // sendCliRequest()


  /**
   * Modifies the offer it is given, so the caller's message object becomes the ACK. The reply
   * counts only if it is type 7.
   */
  private DPRPMessage sendPortAck(DPRPMessage outMessage) throws DPRPErrorMessageException {
    DPRPMessage inMessage;

    // Turn the offer into an ACK addressed back to its sender.
    outMessage.setMessageType(DPRPMessage.CLI_OFFER_ACK);
    outMessage.setDestinationAddress(outMessage.getSourceAddress());
    outMessage.setDestinationPort(outMessage.getSourcePort());
    outMessage.setSourceAddress(myIP);
    outMessage.setSourcePort(this.myPort);

    inMessage = sendAndRecvMessage(outMessage);

    if(inMessage != null) {
      if (DPRPClient.DEBUG) {
				System.out.println(getName() + "sPA: Port Ack Message " + "received. Contents:");
				inMessage.printDump();
      }
    }
    else {
      return null;
    }

    if(inMessage.getMessageType() == DPRPMessage.SRV_COMMIT_OFFER)
      return inMessage;
    else {
      mySock.sendError(outMessage, DPRPErrors.INVALID_PACKET_TYPE);
      return null;
    }
  } // sendPortAck()


  /**
   * Works on a clone so the caller's offer stays unchanged. A reply counts only if it is type 5.
   */
  private DPRPMessage sendPortNack(DPRPMessage outMessage)
    throws DPRPErrorMessageException {
    DPRPMessage inMessage = null;
    DPRPMessage tmpMessage = (DPRPMessage)outMessage.clone();
    tmpMessage.flipSendRecv();
    tmpMessage.setMessageType(DPRPMessage.CLI_OFFER_NACK);

    inMessage = sendAndRecvMessage(tmpMessage);

    if(inMessage == null) {
      if (DPRPClient.DEBUG)
				System.out.println(getName() + "sPN: server " +
													 "is dead. Nack not Ack'd, exiting...");
      return null;
    }
    if (DPRPClient.DEBUG) {
      System.out.println(getName() + "sPN: got message from " + "server:");
      inMessage.printDump();
    }

    if(inMessage.getMessageType() == DPRPMessage.SRV_OFFER_NACK_ACK) {
      return inMessage;
    }

    // If they don't give us a valid error packet, just chew them out
    // anyway.
    else {
      if (DPRPClient.DEBUG)
				System.out.println(getName() + "sPN; message wasn't what we"
													 + " were looking for. Sending error");
      // Unlike the other senders, the error here is built from the received message.
      mySock.sendError(inMessage, DPRPErrors.INVALID_PACKET_TYPE);
      return null;
    }
  } // sendPortNack()



  /**
   * Returns null both when there is no reply and when the reply is type 12; any other reply
   * becomes a non-null lease, which run() treats as a failure.
   */
  private DPRPLease terminateLease(DPRPLease oldLease) throws DPRPErrorMessageException {
    DPRPMessage termResponse;
    DPRPLease newLease = null;

    if(mySock == null)
      allocNewMySock();

    termResponse = createNewMessage();
    termResponse.setMessageType(DPRPMessage.CLI_TERMINATE_LEASE);
    // The lease's external IP, port and duration identify which lease to end.
    termResponse.setExternalIP(oldLease.getExternalIP());
    termResponse.setExternalPort(oldLease.getExternalPort());
    termResponse.setDuration(oldLease.getDuration());

    termResponse = sendAndRecvMessage(termResponse);

    if(termResponse != null && termResponse.getMessageType() != DPRPMessage.SRV_TERMINATE_ACK) {
      if (DPRPClient.DEBUG) {
        System.out.println(getName() + "trL: got a message back!");
        termResponse.printDump();
      }
      newLease = new DPRPLease(termResponse, true);
    }
    else {
      if (DPRPClient.DEBUG) {
				System.out.println(getName() + "trL: got null or valid ACK.");
      }
    }
    mySock.close();
    mySock = null;
    return newLease;
  } // terminateLease()


  private DPRPMessage sendAndRecvMessage(DPRPMessage outMessage)
    throws DPRPErrorMessageException {
    DPRPMessage inMessage = new DPRPMessage();
    boolean waitingOnResponse = true;
    int numTries = 0;

    try {
      mySock.send(outMessage);
      if (DPRPClient.DEBUG) {
				System.out.println(getName() + "sARM: outMessage sent. " + "Contents:");
				outMessage.printDump();
      }
      // One initial send, then one resend for each timeout, up to 10 timeouts.
      while((waitingOnResponse) && (numTries < NUM_RETRIES)) {
				// numTries is only incremented when a receive times out
				if(mySock.receive(inMessage)) {
					// if this is the right message
					if(outMessage.getXid() == inMessage.getXid()) {
						if(DPRPClient.DEBUG)
							System.out.println(getName() + "sAMR: Received " +
																 "valid message, breaking loop.");
						waitingOnResponse = false;
					}
					// If this isn't a packet from the same transaction,
					// bail
					else if(inMessage.getMessageType() != DPRPMessage.ERROR) {
						if(DPRPClient.DEBUG) {
							System.out.println("Valid message received, but " +
																 "xid's do not match.");
							System.out.println("Us: " + outMessage.getXid() + 
																 "\tThem: " + inMessage.getXid());
							inMessage.printDump();
						}
						// Tell the server the xid didn't match
						mySock.sendError(outMessage,
														 DPRPErrors.INVALID_XID_SENT);
						// Throw to signify abnormal termination
						throw new DPRPErrorMessageException(DPRPErrors.INVALID_XID_RECEIVED);
					}
				}
				else {
					numTries++;
					if (DPRPClient.DEBUG)
						System.out.println("Timed-out waiting for response on " +
															 mySock.getLocalAddress().getHostAddress()
															 + ":" + mySock.getLocalPort() + "; " +
															 "Re-sending #" + numTries + "...");
					mySock.send(outMessage);
				}
      }
      if((numTries == NUM_RETRIES) && (waitingOnResponse)) {
				if (DPRPClient.DEBUG)
					System.out.println("Sent 10 packets without getting a " +
														 "valid response; giving up.");
				return null;
      }
    } catch(SocketException e) {
      if (DPRPClient.DEBUG) {
				System.err.println("** sARM-Error: problem sending message:" +
													 "\n\t" + e);
      }
      return null;
    } catch(IOException e) {
      if (DPRPClient.DEBUG) {
				System.err.println("** sARM-Error: problem sending message:" +
													 "\n\t" + e);
      }
      return null;
    }
    // An error-type reply with a matching xid becomes an exception carrying the server's flags as
    // its error code.
    if(inMessage.getMessageType() == DPRPMessage.ERROR) {
      if(DPRPClient.DEBUG) {
				System.out.println("Got an error packet from the server.");
				System.out.println(DPRPErrors.resolveError(inMessage.getFlags()));
      }
      throw new DPRPErrorMessageException(inMessage);
    }
    else
      return inMessage;
  } // sendAndRecvMessage()


  // Private methods

  private DPRPMessage createNewMessage() {
    // Prefills every outgoing message with the session's requested port, duration, flags and
    // protocol; the source port is whatever myPort holds at that moment.
    DPRPMessage outMessage = new DPRPMessage(serverIP, serverPort);

    outMessage.setSourceAddress(myIP);
    outMessage.setSourcePort(myPort);
    outMessage.setExternalPort(requestedPort);
    outMessage.setDuration(reqDuration);
    outMessage.setFlags(reqFlags);
    outMessage.setProtocol(reqProtocol);
    return outMessage;
  } // CreateNewMessage()

  private void allocNewMySock() {
    try {
      // Port 0 lets the system pick a free local port.
      mySock = new DPRPSocket(0, myIP);
      myPort = mySock.getLocalPort();
    } catch(java.net.SocketException e) {
      System.err.println("Socket bind error. Local IP Address or port invalid.");
      System.err.println("Exception contents: " + e);
      System.exit(1);
    }
    catch(java.lang.SecurityException e) {}

    String serverIPStr = null;
    if(serverIP == null)
      serverIPStr = "null";
    else
      serverIPStr = serverIP.getHostAddress();
    // The thread name embeds the local port, so it changes each time a socket is bound.
    setName("thr_" + myPort + "->" + serverIPStr +
						":" + serverPort + ": ");

    if (DPRPClient.DEBUG) {
      System.out.println(getName() + "gNPS: Got new socket:" + 
												 "\n\tlocal IP = " + 
                         mySock.getLocalAddress().getHostAddress() + 
                         "\tlocal Port = " + mySock.getLocalPort());
    }
  }


} // DPRPClientSession class
