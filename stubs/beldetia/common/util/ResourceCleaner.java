// Stand-in for the maker's utility of the same name.
package beldetia.common.util;

import java.lang.ref.Cleaner;

/**
 * Closes resources when asked to, or once their owner is unreachable.
 */
public final class ResourceCleaner {

    private static final Cleaner CLEANER = Cleaner.create();

    private ResourceCleaner() {
    }

    /**
     * @param owner    the object whose reachability guards the resource
     * @param resource the resource to close
     * @return the cleanable that closes the resource at most once
     */
    public static Cleaner.Cleanable register(Object owner, AutoCloseable resource) {
        return CLEANER.register(owner, () -> {
            try {
                resource.close();
            } catch (Exception e) {
                // nothing more can be done with a resource that fails to close
            }
        });
    }
}
