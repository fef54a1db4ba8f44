/*
 * OrderResult for an unfinished attempt that holds a message and whether it may be retried.
 * Equality, hash and text form all use both fields.
 */
package app.incoming.alerts;

import base.OrderResult;
import kotlin.jvm.internal.Intrinsics;

public final class IncompleteResult extends OrderResult {
    public final String message;
    public final boolean retryable;

    public IncompleteResult(String message, boolean retryable) {
        super();
        this.message = message;
        this.retryable = retryable;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof IncompleteResult)) {
            return false;
        }
        IncompleteResult other = (IncompleteResult) o;
        if (!Intrinsics.areEqual(this.message, other.message)) {
            return false;
        } else if (this.retryable != other.retryable) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is Boolean.hashCode(retryable) plus 31 times the message hash. Boolean.hashCode
        // gives 1231 for true and 1237 for false, so the same message with a different retryable
        // value gives hashes that differ by 6.
        return Boolean.hashCode(this.retryable) + (this.message.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Failure(message=" + this.message + ", retryable=" + this.retryable + ")";
    }
}
