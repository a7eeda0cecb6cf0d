/*
 * Core request packing a single long, fileDescriptor, as a msgpack array.
 */
package com.valrotor.core.messagePackRequest;

import org.msgpack.annotation.Message;

@Message
public class RequestClose implements MessageRequest {
    public long fileDescriptor;
}
