package org.telegram.tgnet;

/**
 * Stand-in for the messenger host's protocol types: only the user and its id.
 */
public class TLRPC {

    public static class User {
        public int id;
    }
}
