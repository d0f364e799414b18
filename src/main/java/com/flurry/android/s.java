package com.flurry.android;

final class s extends bk {

    private a O;

    s(a params) {
        this.O = params;
    }

    @Override
    public final void a() {
        // Hands over O's two fields in the order c, then b.
        FlurryAgent.a(O.c, O.b);
    }
}
