// Stand-in for android.arch.lifecycle.MutableLiveData (android.arch.lifecycle:livedata-core 1.1.1, which no
// registry serves). support-fragment keeps a Fragment's view LifecycleOwner in one; support-core-utils'
// LoaderManagerImpl.LoaderInfo extends it.
package android.arch.lifecycle;

/** A {@link LiveData} whose value anyone may set. */
public class MutableLiveData<T> extends LiveData<T> {

    @Override
    public void postValue(T value) {
        super.postValue(value);
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
