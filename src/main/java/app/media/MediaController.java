/*
 * Declares the lifecycle, focus, back-key and data-delivery hooks that a media page implements for
 * its host.
 */
package app.media;

public interface MediaController {

    void pause();

    void focusContent();

    boolean onBackPressed();

    void setActive(boolean active);

    void resume();

    void deliver(DataLoader<String, DataMap> loader, DataMap data);

}
