package com.flurry.android;

final class ay implements Runnable {

    private ac owner;

    ay(ac owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Reposts owner.ar only while owner.c() holds, so the repetition stops once it turns false.
        if (owner.c()) {
            owner.post(owner.ar);
        }
    }
}
