/*
 * Exposes a list through ItemProvider. The count is the list size, and each position reads the
 * list directly; the constructor keeps the passed list itself rather than a copy.
 */
package app.media;

import java.util.List;

public class ListDataAdapter<E> implements ItemProvider<E> {
    public final List<E> items;

    public ListDataAdapter(List list) {
        this.items = list;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public E getItem(int position) {
        return this.items.get(position);
    }
}
