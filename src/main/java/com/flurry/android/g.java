package com.flurry.android;

final class g extends bk {

    private ac n;

    g(ac owner) {
        this.n = owner;
    }

    @Override
    public final void a() {
        // n.e() runs only when n.c() holds; otherwise a() does nothing.
        if (n.c()) {
            n.e();
        }
    }
}
