/* Stand-in for AgentWeb's DefaultWebClient (not served): only the enum that MainActivity names. */
package com.just.agentweb;

public class DefaultWebClient {
    public enum OpenOtherPageWays { DERECT }
}
