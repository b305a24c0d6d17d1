// Stand-in for android.arch.lifecycle.ViewModelProvider (android.arch.lifecycle:viewmodel 1.1.1, which no
// registry serves). support-core-utils' LoaderManagerImpl builds one on a ViewModelStore with its own
// Factory and calls get(Class).
package android.arch.lifecycle;

/**
 * Gets a ViewModel of a class from a store, creating it through the factory (and keeping it in the store)
 * the first time.
 */
public class ViewModelProvider {

    /** Creates ViewModels of a given class. */
    public interface Factory {

        <T extends ViewModel> T create(Class<T> modelClass);
    }

    private static final String KEY_PREFIX = ViewModelProvider.class.getName() + ":";

    private final ViewModelStore store;
    private final Factory factory;

    public ViewModelProvider(ViewModelStore store, Factory factory) {
        this.store = store;
        this.factory = factory;
    }

    /** Returns the store's model of this class, or creates, stores and returns a new one. */
    public <T extends ViewModel> T get(Class<T> modelClass) {
        // Accepts local or anonymous classes, which the library rejects with
        // IllegalArgumentException.
        String key = KEY_PREFIX + modelClass.getName();
        ViewModel existing = store.get(key);
        if (modelClass.isInstance(existing)) {
            return modelClass.cast(existing);
        }
        T created = factory.create(modelClass);
        store.put(key, created);
        return created;
    }
}
