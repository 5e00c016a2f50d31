/*
 * IterableMap plus a HashMap from each key to its cursor.
 */
package app.media;

import java.util.HashMap;

public class HashIndex<K, V> extends IterableMap<K, V> {

	public HashMap<K, Cursor<K, V>> entries;

	public HashIndex() {
		entries = new HashMap<K, Cursor<K, V>>();
	}

}
