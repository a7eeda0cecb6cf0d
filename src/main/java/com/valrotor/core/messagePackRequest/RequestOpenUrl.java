/*
 * Core request packing one string, path, as a one-element msgpack array.
 */
package com.valrotor.core.messagePackRequest;

import org.msgpack.annotation.Message;

@Message
public class RequestOpenUrl implements MessageRequest {
    public String path;
}
