/*
 * Core request packing path, then perm as a short, in that order.
 */
package com.valrotor.core.messagePackRequest;

import org.msgpack.annotation.Message;

@Message
public class RequestChmod implements MessageRequest {
    public String path;
    public short perm;
}
