/*
 * A mutable value holding one banner's kind, string resource and visibility. copy gives a detached
 * snapshot, and equals and hashCode compare all three fields, so a saved copy can be checked
 * against later state.
 */
package com.meltevia.wenote.message;

/**
 * The banner shown above a note list: which kind, its text and whether it is shown.
 */
public class MessageInfo {

    public enum Type {
        None, Sync, Backup, Trash
    }

    private Type type;
    /**
     * A string resource id; 0 stands for no text, which MessageAdapter binds as an empty view.
     */
    private int messageRes;
    private boolean visible;

    public MessageInfo(Type type, int messageRes, boolean visible) {
        this.type = type;
        this.messageRes = messageRes;
        this.visible = visible;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getMessageRes() {
        return messageRes;
    }

    public void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public MessageInfo copy() {
        return new MessageInfo(type, messageRes, visible);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MessageInfo that = (MessageInfo) o;
        return messageRes == that.messageRes && visible == that.visible && type == that.type;
    }

    @Override
    public int hashCode() {
        // A null type hashes as 0; for example a null type, messageRes 5 and visible true give 0,
        // then 5, then 31*5+1 = 156.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + messageRes;
        result = 31 * result + (visible ? 1 : 0);
        return result;
    }
}
