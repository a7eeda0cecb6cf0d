/*
 * Core request packing two strings, path then option, in declaration order.
 */
package com.valrotor.core.messagePackRequest;

import org.msgpack.annotation.Message;

@Message
public class RequestOpenUrlWithOption implements MessageRequest {
    public String path;
    public String option;
}
