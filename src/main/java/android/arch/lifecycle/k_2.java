package android.arch.lifecycle;

import java.util.Collection;
import java.util.HashMap;

public final class k_2 {
    public final HashMap a = new HashMap<>();

    public final void a() {
        HashMap store = this.a;
        for (i_2 entry : (Collection<i_2>) store.values()) {
            entry.a();
        }
        store.clear();
    }
}
