package litebans.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the LiteBans API (a paid plug-in, not the real one): hands each entry that the
 * stand-in server's {@code litebans} console line adds to the registered listeners.
 */
public class Events {

    private static volatile Events instance = new Events();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static Events get() { return instance; }

    /** Stand-in server only: a server that starts gets listeners of its own. */
    public static void reset() { instance = new Events(); }

    public void register(Listener listener) { listeners.add(listener); }

    /** Stand-in server only: an entry was added. */
    public void fire(Entry entry) { listeners.forEach(listener -> listener.entryAdded(entry)); }

    /** Gets each entry that is added. */
    public interface Listener {

        void entryAdded(Entry entry);
    }
}
