package data;

import android.os.Handler;
import android.os.Looper;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.utils.PayLoad;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A channel of data events: what happened (QSystem's EVENT_ codes), to what (a package uri or an
 * entity id) and its payload, told to the registered listeners on the main thread.
 */
public class DataEvents {

    public interface DataEventListener {
        void onDataEvent(QSystem system, int event, String message, PayLoad extras);
    }

    final List<DataEventListener> listeners = new CopyOnWriteArrayList<>();
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void register(DataEventListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public boolean unregister(DataEventListener listener) {
        return listeners.remove(listener);
    }

    public void dispatch(final QSystem system, final int event, final String message, final PayLoad extras) {
        mainHandler.post(() -> {
            for (DataEventListener listener : listeners)
                listener.onDataEvent(system, event, message, extras);
        });
    }
}
