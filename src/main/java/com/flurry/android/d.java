package com.flurry.android;

import android.content.Context;

final class d extends bk {

    private FlurryAgent agent;

    private Context context;

    private boolean continueSession;

    d(FlurryAgent agent, Context context, boolean continueSession) {
        this.agent = agent;
        this.context = context;
        this.continueSession = continueSession;
    }

    @Override
    public final void a() {
        // agent.b(context) runs only when agent.aN is false, and always before FlurryAgent.a gets
        // the same context and flag.
        if (!agent.aN) {
            agent.b(context);
        }

        FlurryAgent.a(agent, context, continueSession);
    }
}
