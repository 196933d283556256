package edu.belvaren.cs.net.DPRPManager;

/**
 *   The DPRPAllocatePortException object is an exception packet used by ClientSession to
 *   signal events occuring within the ClientSession thread. Particular exceptions include
 *   bad info from a client session (such as connection refused, bad IP address, etc...).
 *   Since most of these are transient errors, all should be considered recoverable.
 */
class DPRPAllocatePortException extends DPRPException {
    private short errorcode;
    private String optionalText;
    private boolean hasText;

    /**
     * The message comes from DPRPErrors for the code; hasExtraText stays false and getExtraText
     * returns null.
     */
    public DPRPAllocatePortException(short errorcode) {
        super(DPRPErrors.resolveError(errorcode));
        hasText = false;
        optionalText = null;
        this.errorcode = errorcode;
    }

    /**
     * hasExtraText is true here even when optionalString is null.
     */
    public DPRPAllocatePortException(short errorcode, String optionalString) {
        super(DPRPErrors.resolveError(errorcode));
        hasText = true;
        optionalText = optionalString;
        this.errorcode = errorcode;
    }

    public boolean hasExtraText() {
        return hasText;
    }

    public String getExtraText() {
        return optionalText;
    }

    public short getErrorcode() {
        return errorcode;
    }

}
