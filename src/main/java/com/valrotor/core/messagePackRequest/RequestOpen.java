/*
 * Core request packing path, then an int option, as a msgpack array.
 */
package com.valrotor.core.messagePackRequest;

import org.msgpack.annotation.Message;

@Message
public class RequestOpen implements MessageRequest {
    public String path;
    public int option;
}
