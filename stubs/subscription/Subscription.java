// Stand-in for a library's subscription: a key and callback registered with its owner until released.
package subscription;

import java.util.ArrayList;
import java.util.Collection;

/** Joins its owner's list when made; Task kind 5 releases it. */
public final class Subscription {
    /** Keeps the subscriptions that are not released. */
    public static final class Owner {
        public final Collection subscriptions = new ArrayList();
    }

    public final Owner owner;
    public final Object key;
    public final Callback callback;
    public boolean released;

    public Subscription(Owner owner, Object key, Callback callback) {
        this.owner = owner;
        this.key = key;
        this.callback = callback;
        owner.subscriptions.add(this);
    }
}
