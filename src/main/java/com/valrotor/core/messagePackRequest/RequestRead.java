/*
 * Core request packing fileDescriptor, length and offset, all longs, in that order.
 */
package com.valrotor.core.messagePackRequest;

import org.msgpack.annotation.Message;

@Message
public class RequestRead implements MessageRequest {
    public long fileDescriptor;
    public long length;
    public long offset;
}
