// Stand-in for android.arch.lifecycle.LiveData (android.arch.lifecycle:livedata-core 1.1.1, which no registry
// serves). support-fragment names it (Fragment's view-owner LiveData) and support-core-utils'
// LoaderManagerImpl.LoaderInfo, through MutableLiveData, calls observe, removeObserver, setValue, postValue,
// getValue, hasActiveObservers and overrides onActive/onInactive.
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds a value and hands each new value to its observers while their LifecycleOwner is at least STARTED.
 * An observer that becomes active receives the latest value it has not seen yet; an observer whose owner
 * reaches DESTROYED is removed. onActive()/onInactive() tell when the number of active observers leaves or
 * returns to zero. Values are set on the main thread; postValue hands one over from any thread.
 */
public abstract class LiveData<T> {

    private static final Object NOT_SET = new Object();

    private final Map<Observer<? super T>, Binding> bindings = new LinkedHashMap<>();
    private Object data = NOT_SET;
    private int version = -1;
    private int activeCount = 0;

    private final Object pendingLock = new Object();
    private Object pendingData = NOT_SET;
    private Handler mainHandler;

    private final Runnable postedSet = new Runnable() {
        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            Object value;
            synchronized (pendingLock) {
                value = pendingData;
                pendingData = NOT_SET;
            }
            setValue((T) value);
        }
    };

    /**
     * Adds an observer bound to the owner's lifecycle: it receives values while the owner is at least
     * STARTED and is removed when the owner is destroyed. Ignored when the owner is already destroyed.
     */
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        // observe and removeObserver accept any thread here. The library throws
        // IllegalStateException when either is called off the main thread.
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        Binding existing = bindings.get(observer);
        if (existing != null) {
            if (existing.owner != owner) {
                throw new IllegalArgumentException("Cannot add the same observer with different lifecycles");
            }
            return;
        }
        Binding binding = new Binding(owner, observer);
        bindings.put(observer, binding);
        owner.getLifecycle().addObserver(binding);
    }

    /** Removes an observer; it receives nothing more. */
    public void removeObserver(Observer<? super T> observer) {
        Binding binding = bindings.remove(observer);
        if (binding == null) {
            return;
        }
        binding.owner.getLifecycle().removeObserver(binding);
        binding.setActive(false);
    }

    /** Hands a value to the main thread, where it is set; only the last of several quick posts is set. */
    protected void postValue(T value) {
        boolean schedule;
        synchronized (pendingLock) {
            schedule = pendingData == NOT_SET;
            pendingData = value;
        }
        if (schedule) {
            synchronized (pendingLock) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
            mainHandler.post(postedSet);
        }
    }

    /** Sets the value (main thread only) and delivers it to the active observers. */
    protected void setValue(T value) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot invoke setValue on a background thread");
        }
        version++;
        data = value;
        // A setValue from inside onChanged delivers at once, nested, in this stub. The library
        // instead marks the running dispatch invalid and restarts it with the new value.
        for (Binding binding : new ArrayList<>(bindings.values())) {
            if (bindings.get(binding.observer) == binding) {
                deliver(binding);
            }
        }
    }

    /** The current value, or null when none was set. */
    @SuppressWarnings("unchecked")
    public T getValue() {
        return data == NOT_SET ? null : (T) data;
    }

    public boolean hasActiveObservers() {
        return activeCount > 0;
    }

    /** Called when the number of active observers goes from 0 to 1. */
    protected void onActive() {
    }

    /** Called when the number of active observers goes from 1 to 0. */
    protected void onInactive() {
    }

    @SuppressWarnings("unchecked")
    private void deliver(Binding binding) {
        if (!binding.active) {
            return;
        }
        if (!binding.owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            binding.setActive(false);
            return;
        }
        if (binding.lastVersion >= version) {
            return;
        }
        binding.lastVersion = version;
        binding.observer.onChanged((T) data);
    }

    /** One observer bound to one owner's lifecycle. */
    private final class Binding implements GenericLifecycleObserver {

        final LifecycleOwner owner;
        final Observer<? super T> observer;
        boolean active;
        int lastVersion = -1;

        Binding(LifecycleOwner owner, Observer<? super T> observer) {
            this.owner = owner;
            this.observer = observer;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            Lifecycle.State state = owner.getLifecycle().getCurrentState();
            if (state == Lifecycle.State.DESTROYED) {
                removeObserver(observer);
                return;
            }
            setActive(state.isAtLeast(Lifecycle.State.STARTED));
        }

        void setActive(boolean newActive) {
            if (newActive == active) {
                return;
            }
            active = newActive;
            boolean wasInactive = activeCount == 0;
            activeCount += active ? 1 : -1;
            if (wasInactive && active) {
                onActive();
            }
            if (activeCount == 0 && !active) {
                onInactive();
            }
            if (active) {
                deliver(this);
            }
        }
    }
}
