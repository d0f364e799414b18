package com.flurry.android;

final class s extends bk {

    private a params;

    s(a params) {
        this.params = params;
    }

    @Override
    public final void a() {
        // Hands over the two fields of params in the order c, then b.
        FlurryAgent.a(params.c, params.b);
    }
}
