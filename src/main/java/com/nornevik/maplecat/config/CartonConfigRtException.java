/*
 * Unchecked exception that carries configuration failures, optionally wrapping the checked cause,
 * out through updateConfig.
 */
package com.nornevik.maplecat.config;

public class CartonConfigRtException extends RuntimeException {
  public CartonConfigRtException() {
  }

  public CartonConfigRtException(String msg_str) {
    super(msg_str);
  }

  public CartonConfigRtException(String msg_str, Throwable wrapped_e) {
    super(msg_str, wrapped_e);
  }

  public CartonConfigRtException(Throwable wrapped_e) {
    super(wrapped_e);
  }
}
