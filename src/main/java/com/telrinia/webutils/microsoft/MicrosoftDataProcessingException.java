/*
 * Checked exception that MsftDataUtils throws for encryption and decryption failures, carrying a
 * message, a cause, or both.
 */
package com.telrinia.webutils.microsoft;

public class MicrosoftDataProcessingException extends Exception
{
  public MicrosoftDataProcessingException(String msg)
  {
    super(msg);
  }

  public MicrosoftDataProcessingException(Throwable t)
  {
    super(t);
  }

  public MicrosoftDataProcessingException(String msg, Throwable t)
  {
    super(msg,t);
  }
}
