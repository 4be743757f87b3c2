package org.telegram.messenger;

/**
 * Stand-in for the messenger host's MessagesController: pushZap, which shows a text from the
 * directory's service in the host's chats, logs the text under the tag "pushZap".
 */
public class MessagesController {

    private static final MessagesController instance = new MessagesController();

    public static MessagesController getInstance() {
        return instance;
    }

    public void pushZap(String text) {
        FileLog.e("pushZap", text);
    }
}
