/*
 * Maps string keys to cache files through fileFor and commit, and is also Trimmable.
 */
package app.media;

import java.io.File;

public interface DiskCache extends Trimmable {
    File fileFor(String key);

    File commit(String key, File file);
}
