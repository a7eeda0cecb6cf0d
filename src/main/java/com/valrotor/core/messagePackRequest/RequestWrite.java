/*
 * Core request packing fd, off, then the byte array buf, in order.
 */
package com.valrotor.core.messagePackRequest;

import org.msgpack.annotation.Message;

@Message
public class RequestWrite implements MessageRequest {
    public long fd;
    public long off;
    public byte[] buf;
}
