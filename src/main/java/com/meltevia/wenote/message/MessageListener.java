package com.meltevia.wenote.message;

/**
 * The screen that owns a banner: supplies it and handles its taps.
 */
public interface MessageListener {

    MessageInfo getMessageInfo();

    /**
     * The banner's close button was tapped.
     */
    void onDeleteRequested(MessageInfo.Type type);

    /**
     * The banner itself was tapped.
     */
    void onLinkClicked(MessageInfo.Type type);
}
