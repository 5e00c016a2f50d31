/*
 * Supplies items by position, together with how many there are.
 */
package app.media;

public interface ItemProvider<E> {
    int getCount();

    E getItem(int position);
}
