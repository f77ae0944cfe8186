/*
 * Callback through which PostRequestTask hands back a response string, or null on failure.
 */
package com.melrenex.whatsnews;

public interface StringListener<Result>
{
  public void onResult(String result);
}
