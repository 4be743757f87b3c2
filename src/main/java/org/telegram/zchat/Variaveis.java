/*
 * Static string constants for two host names, an identifier and a file server address.
 */
package org.telegram.zchat;

public class Variaveis {

    public static final String LOAD_BALANCE_ZAPZAP = "balancer.example";
    public static final String SERVICE_ZAPZAP = "api.example";
    public static final String APPNEXT = "YOUR_APPNEXT_PLACEMENT_ID";

    /**
     * An IPv4 address, not a host name like the constants above.
     */
    public static final String SERVER_FILES = "203.0.113.10";
}
