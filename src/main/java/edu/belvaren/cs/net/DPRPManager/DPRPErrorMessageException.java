package edu.belvaren.cs.net.DPRPManager;

/**
 * Serves as a way of passing on the error condition (and error code)
 * if the server returns with a 'SRV_ERROR' message.
 */

class DPRPErrorMessageException extends DPRPException {

  private short errorcode;

  private static final String genErr = "** Error message received; " +
    "Reason: ";

  public DPRPErrorMessageException(DPRPMessage errMsg){
    super(genErr + DPRPErrors.resolveError(errMsg.getFlags()));
    // The server puts its error code in the flags field.
    errorcode = errMsg.getFlags();
  }


  /**
   * For errors found locally, such as an xid mismatch.
   */
  public DPRPErrorMessageException(short eCode) {
    super(genErr + DPRPErrors.resolveError(eCode));
    errorcode = eCode;
  }


  public short getErrorcode() {
    return errorcode;
  }

  }
