/*
 * Core request with no fields, for commands that take no arguments.
 */
package com.valrotor.core.messagePackRequest;

import org.msgpack.annotation.Message;

@Message
public class RequestEmpty implements MessageRequest {
}
