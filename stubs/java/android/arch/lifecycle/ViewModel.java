// Stand-in for android.arch.lifecycle.ViewModel (android.arch.lifecycle:viewmodel 1.1.1, which no registry
// serves). support-fragment's LoaderManagerImpl.LoaderViewModel extends it and overrides onCleared().
package android.arch.lifecycle;

/**
 * An object kept in a {@link ViewModelStore}; the store calls {@link #onCleared()} when it lets go of it.
 */
public abstract class ViewModel {

    /** Called once when the owning store is cleared or replaces this model: release resources here. */
    protected void onCleared() {
    }
}
