// Stand-in for android.arch.lifecycle.ViewModelStore (android.arch.lifecycle:viewmodel 1.1.1, which no
// registry serves). support-fragment creates one per FragmentActivity and Fragment and clears it when the
// owner is destroyed for good; ViewModelProvider stores the models in it.
package android.arch.lifecycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps ViewModels by key; {@link #clear()} calls each one's onCleared() and forgets them all.
 */
public class ViewModelStore {

    private final HashMap<String, ViewModel> models = new HashMap<>();

    /** Stores a model under a key; a model it replaces is cleared. */
    final void put(String key, ViewModel model) {
        ViewModel previous = models.put(key, model);
        // Storing the same model again does not clear it here; the library would.
        if (previous != null && previous != model) {
            previous.onCleared();
        }
    }

    final ViewModel get(String key) {
        return models.get(key);
    }

    /** Clears every kept model and empties the store. */
    public final void clear() {
        List<ViewModel> kept = new ArrayList<>(models.values());
        models.clear();
        for (ViewModel model : kept) {
            model.onCleared();
        }
    }
}
