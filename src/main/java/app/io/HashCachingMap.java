/*
 * ArrayMap that memoizes hashCode: the first call computes it from the contents and stores it, and
 * each overridden mutator zeroes the cache so the next call recomputes.
 */
package app.io;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

public final class HashCachingMap<K, V> extends ArrayMap<K, V> {

  private int cachedHash;

  @Override
  public void clear() {
    cachedHash = 0;
    super.clear();
  }

  @Override
  public int hashCode() {
    // Zero doubles as "not computed", so a map whose real hash is 0 recomputes on every call.
    if (cachedHash == 0) {
      cachedHash = super.hashCode();
    }
    return cachedHash;
  }

  @Override
  public void putAll(SimpleArrayMap<? extends K, ? extends V> map) {
    cachedHash = 0;
    super.putAll(map);
  }

  @Override
  public V removeAt(int index) {
    cachedHash = 0;
    return super.removeAt(index);
  }

  @Override
  public V setValueAt(int index, V value) {
    cachedHash = 0;
    return super.setValueAt(index, value);
  }

  @Override
  public V put(K key, V value) {
    cachedHash = 0;
    return super.put(key, value);
  }
}
