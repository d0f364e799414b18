package com.flurry.android;

import android.content.Context;

final class d extends bk {

    private FlurryAgent c;

    private Context b;

    private boolean f;

    d(FlurryAgent agent, Context context, boolean continueSession) {
        this.c = agent;
        this.b = context;
        this.f = continueSession;
    }

    @Override
    public final void a() {
        // c.b(b) runs only when c.aN is false, and always before FlurryAgent.a gets the same
        // context and flag.
        if (!c.aN) {
            c.b(b);
        }

        FlurryAgent.a(c, b, f);
    }
}
