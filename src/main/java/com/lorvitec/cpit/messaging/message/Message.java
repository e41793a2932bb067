package com.lorvitec.cpit.messaging.message;

import com.lorvitec.cpit.xmlser.XMLSerializable;

/**
 * Base of the messages exchanged with the scheduler. A message travels as the XML of its
 * {@link XMLSerializable} form (see {@link MessageUtils}); its name and time to live are transport
 * data and are not part of that XML.
 */
public abstract class Message implements XMLSerializable {

    private static final long serialVersionUID = 1L;

    private String messageName;
    private long ttl;

    public Message() {
    }

    /**
     * @param messageName a name describing the message
     */
    public Message(String messageName) {
        this.messageName = messageName;
    }

    public String getMessageName() {
        return messageName;
    }

    /**
     * @return how long, in milliseconds, the message stays valid once sent; 0 means no limit
     */
    public long getTTL() {
        return ttl;
    }

    /**
     * @param millis how long, in milliseconds, the message stays valid once sent; 0 means no limit
     */
    public void setTTL(long millis) {
        this.ttl = millis;
    }
}
