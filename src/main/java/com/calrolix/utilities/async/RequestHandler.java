/*
 * Declares one no-argument, no-result execute callback for implementers.
 */
package com.calrolix.utilities.async;

public interface RequestHandler
{
  public void execute();
}
