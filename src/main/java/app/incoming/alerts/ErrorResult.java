/*
 * OrderResult that holds an error message. Equality and hash use only that message, and toString
 * labels it AlreadyHandled(message=...).
 */
package app.incoming.alerts;

import base.OrderResult;
import kotlin.jvm.internal.Intrinsics;
import format.Strings;

public final class ErrorResult extends OrderResult {
    public final String message;

    public ErrorResult(String message) {
        this.message = message;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof ErrorResult)) {
            return false;
        }
        ErrorResult other = (ErrorResult) o;
        if (!Intrinsics.areEqual(this.message, other.message)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash comes from the message alone, so two results that are equal by message hash
        // alike.
        return this.message.hashCode();
    }

    @Override
    public final String toString() {
        return Strings.surround("AlreadyHandled(message=", this.message, ")");
    }
}
