/*
 * Core request packing path, then option as a short, in that order.
 */
package com.valrotor.core.messagePackRequest;

import org.msgpack.annotation.Message;

@Message
public class RequestMakeDirectory implements MessageRequest {
    public String path;
    public short option;
}
