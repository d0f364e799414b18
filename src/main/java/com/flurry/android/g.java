package com.flurry.android;

final class g extends bk {

    private ac owner;

    g(ac owner) {
        this.owner = owner;
    }

    @Override
    public final void a() {
        // owner.e() runs only when owner.c() holds; otherwise a() does nothing.
        if (owner.c()) {
            owner.e();
        }
    }
}
