package com.valrotor.core.messagePackRequest;

/**
 * Arguments of a core command. Each request is a msgpack message: its fields are packed as an
 * array in the order they are declared.
 */
public interface MessageRequest {
}
