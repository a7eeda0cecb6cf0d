/*
 * Core request carrying one int, value, packed as a one-element msgpack array.
 */
package com.valrotor.core.messagePackRequest;

import org.msgpack.annotation.Message;

@Message
public class RequestBoolean implements MessageRequest {
    public int value;
}
