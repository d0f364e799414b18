package com.flurry.android;

final class ay implements Runnable {

    private ac n;

    ay(ac owner) {
        this.n = owner;
    }

    @Override
    public final void run() {
        // Reposts n.ar only while n.c() holds, so the repetition stops once it turns false.
        if (n.c()) {
            n.post(n.ar);
        }
    }
}
