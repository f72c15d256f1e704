/*
 * A ConcurrentHashMap that tells registered listeners about clear, put and remove(Object), the
 * only three methods overridden here. Each override performs the map operation first and then
 * calls every listener synchronously, in registration order, on the calling thread, so listeners
 * already see the updated map.
 */
package fr.sollafen.blackmagic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObservableConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V>{

    private static final long serialVersionUID = -4959772236392018152L;

    /**
     * Each constructor creates this list; a listener added twice is notified twice, and
     * remOnEventListener removes only its first occurrence.
     */
    private List<OnEventListener<K,V>> onEventListener;

    public ObservableConcurrentHashMap() {
        super();
        this.onEventListener = new ArrayList<OnEventListener<K,V>>();
    }

    public ObservableConcurrentHashMap(int capacity) {
        super(capacity);
        this.onEventListener = new ArrayList<OnEventListener<K,V>>();
    }

    public ObservableConcurrentHashMap(int capacity, float loadFactor) {
        super(capacity, loadFactor);
        this.onEventListener = new ArrayList<OnEventListener<K,V>>();
    }

    public ObservableConcurrentHashMap(Map<? extends K, ? extends V> map) {
        super(map);
        this.onEventListener = new ArrayList<OnEventListener<K, V>>();
    }

    @Override
    public void clear() {
        super.clear();
        notifyClear();
    }

    @Override
    public V put(K key, V value) {
        // ConcurrentHashMap rejects a null key or value with NullPointerException, in which case
        // no listener is called; otherwise listeners are told even when the new value equals the
        // old one.
        V v = super.put(key, value);
        notifyPut(key, value);
        return v;
    }

    @Override
    public V remove(Object key) {
        V v = super.remove(key);
        // Listeners are notified even when the key was absent, with v then null.
        notifyRemove(key, v);
        return v;
    }

    /** ############### Listener ################ **/

    public void addOnEventListener(OnEventListener<K, V> listener) {
        onEventListener.add(listener);
    }

    public void remOnEventListener(OnEventListener<K, V> listener) {
        onEventListener.remove(listener);
    }

    public interface OnEventListener<K, V> {
        public void onClear(ObservableConcurrentHashMap<K, V> map);
        public void onPut(ObservableConcurrentHashMap<K, V> map, K key, V v);
        public void onRemove(ObservableConcurrentHashMap<K, V> map, K key, V v);
    }

    private void notifyClear() {
        for(OnEventListener<K, V> el:this.onEventListener) {
            el.onClear(this);
        }
    }

    private void notifyPut(K key, V value) {
        for(OnEventListener<K, V> el:this.onEventListener) {
            el.onPut(this, key, value);
        }
    }

    private void notifyRemove(Object key, V value) {
        for(OnEventListener<K, V> el:this.onEventListener) {
            // The cast to K is unchecked, so listeners receive whatever object was passed to
            // remove.
            el.onRemove(this, (K)key, value);
        }
    }
}
