// Stand-in for the transport scheduler, built from its five parts.
package c0;

import java.util.concurrent.Executor;

public final class a_2 {
    public final Executor executor;
    public final Y.e_2 backends;
    public final d0.d_2 scheduler;
    public final e0.d_2 events;
    public final f0.c_2 guard;

    public a_2(Executor executor, Y.e_2 backends, d0.d_2 scheduler, e0.d_2 events, f0.c_2 guard) {
        this.executor = executor;
        this.backends = backends;
        this.scheduler = scheduler;
        this.events = events;
        this.guard = guard;
    }
}
