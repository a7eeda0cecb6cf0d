/*
 * Core request packing a single string, path, as a msgpack array.
 */
package com.valrotor.core.messagePackRequest;

import org.msgpack.annotation.Message;

@Message
public class RequestStat implements MessageRequest {
    public String path;
}
