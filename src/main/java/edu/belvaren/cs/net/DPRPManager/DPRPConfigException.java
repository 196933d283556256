package edu.belvaren.cs.net.DPRPManager;

/**
 * This Exception is the atom that defines our way of saying "I was
 * unable to read the configuration for some reason."
 **/
class DPRPConfigException extends DPRPException {

  /** The string passed to us to indicate the reason for the Exception. */
  private String origStr = null;

  /** Default constructor. */
  public DPRPConfigException() {
  } // dprpConfigException default constructor


  /**
   * Overloaded constructor for instances when we are trying to create
   * an exception with a more detailed explanation.
   * @param   str   A string representing what went wrong.
   **/

  public DPRPConfigException(String str) {
    // The message is also kept here so getErrorMsg() can return it.
    super(str);
    origStr = str;
  } // dprpConfigException(String str)


  /**
   * Returns the more detailed explanation passed to us in the
   * constructor.
   **/

  public String getErrorMsg() {
    // Null when the default constructor was used.
    return origStr;
  } // getErrorMsg()


}  // public class DPRPConfigException
