/*
 * Checks FileUtils' recursive size and delete helpers on a small tree in a JUnit temporary folder,
 * and the text it makes from byte counts. root builds three files at three depths with set
 * lengths, so the totals are known in advance.
 */
package com.obrilor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root() throws Exception {
        File root = tmp.newFolder("root");
        new File(root, "a/b").mkdirs();
        // 100 + 1000 + 436 = 1536 bytes, spread over root, a and a/b, so the size only adds up if
        // subdirectories are counted.
        for (String[] f : new String[][]{{"x", "100"}, {"a/y", "1000"}, {"a/b/z", "436"}}) {
            try (RandomAccessFile file = new RandomAccessFile(new File(root, f[0]), "rw")) {
                // setLength gives each file an exact length without writing any content.
                file.setLength(Long.parseLong(f[1]));
            }
        }
        return root;
    }

    @Test
    public void directorySizeCountsEveryFileBelow() throws Exception {
        assertEquals(1536, FileUtils.getDirectorySize(root()));
    }

    @Test
    public void deleteFilesEmptiesTheTreeAndKeepsTheRootUnlessAsked() throws Exception {
        File root = root();
        // With false the tree is emptied and root stays; with true root itself is removed.
        FileUtils.deleteFiles(root.getPath(), false);
        assertArrayEquals(new String[0], root.list());
        FileUtils.deleteFiles(root.getPath(), true);
        assertFalse(root.exists());
    }

    @Test
    public void formatSizeUsesBinaryUnitsWithOneDecimal() {
        assertEquals("0B", FileUtils.formatSize(0));
        assertEquals("1023B", FileUtils.formatSize(1023));
        assertEquals("1K", FileUtils.formatSize(1024));
        assertEquals("1.5K", FileUtils.formatSize(1536));
        // 1048575 bytes is just under 1024K, yet the expected text is "1M", so rounding carries
        // over into the next unit.
        assertEquals("1M", FileUtils.formatSize((1 << 20) - 1));
        assertEquals("3M", FileUtils.formatSize(3L << 20));
        // 2.25 GiB plus 60 MiB is about 2.309G, shown with one decimal as "2.3G".
        assertEquals("2.3G", FileUtils.formatSize((long) (2.25 * (1 << 30)) + (1 << 20) * 60));
    }
}
