/*
 * OrderResult that carries a possibly null status string. Equality and hash use only the status,
 * and toString renders it as Success(status=...).
 */
package app.incoming.alerts;

import base.OrderResult;
import kotlin.jvm.internal.Intrinsics;
import format.Strings;

public final class AcceptedResult extends OrderResult {
    public final String status;

    public AcceptedResult(String status) {
        this.status = status;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof AcceptedResult)) {
            return false;
        }
        AcceptedResult other = (AcceptedResult) o;
        if (!Intrinsics.areEqual(this.status, other.status)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String str = this.status;
        // A null status hashes to 0, which stays consistent with equals, since Intrinsics.areEqual
        // treats two nulls as equal.
        if (str == null) {
            return 0;
        }
        return str.hashCode();
    }

    @Override
    public final String toString() {
        return Strings.surround("Success(status=", this.status, ")");
    }
}
