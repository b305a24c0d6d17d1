// Stand-in for android.arch.lifecycle.Observer (android.arch.lifecycle:livedata-core 1.1.1, which no registry
// serves). support-core-utils' LoaderManagerImpl.LoaderObserver implements it.
package android.arch.lifecycle;

/** Receives the values of a {@link LiveData}. */
public interface Observer<T> {

    void onChanged(T t);
}
