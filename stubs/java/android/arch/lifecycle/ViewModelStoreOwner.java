// Stand-in for android.arch.lifecycle.ViewModelStoreOwner (android.arch.lifecycle:viewmodel 1.1.1, which no
// registry serves). support-fragment's FragmentActivity and Fragment implement it.
package android.arch.lifecycle;

/** Something that owns a {@link ViewModelStore} for as long as its scope lives. */
public interface ViewModelStoreOwner {

    ViewModelStore getViewModelStore();
}
