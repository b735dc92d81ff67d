/*
 * Unchecked exception with an optional message and cause.
 */
package com.melrara.kadeck.api.message;

public class DecoderNotAvailableException extends RuntimeException
{
  private static final long serialVersionUID = 1L;
  
  public DecoderNotAvailableException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  public DecoderNotAvailableException(String message)
  {
    super(message);
  }
  
  public DecoderNotAvailableException(Throwable cause)
  {
    super(cause);
  }
  
  public DecoderNotAvailableException()
  {
  }
  
  /**
   * Returns without recording the call stack, so instances carry no stack trace and cost less to
   * create.
   */
  @Override
  public Throwable fillInStackTrace()
  {
    return this;
  }
}
