/*
 * A single trim action, which FoodsModule runs on the image disk cache.
 */
package app.media;

public interface Trimmable {
    void trim();
}
