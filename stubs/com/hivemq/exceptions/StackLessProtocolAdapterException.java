// Stand-in for the broker's protocol adapter exception that carries no stack trace.
package com.hivemq.exceptions;

import org.jetbrains.annotations.NotNull;

public class StackLessProtocolAdapterException extends Exception {

    public StackLessProtocolAdapterException(final @NotNull String message) {
        super(message, null, false, false);
    }
}
