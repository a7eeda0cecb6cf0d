/*
 * Core request packing path, then shouldPin, as a two-element msgpack array.
 */
package com.valrotor.core.messagePackRequest;

import org.msgpack.annotation.Message;

@Message
public class RequestPin implements MessageRequest {
    public String path;
    public boolean shouldPin;
}
