/*
 * Drives CacheDirWorker through load, isFileCached, copy and save between a work folder and a
 * cache folder. It checks when a file counts as cached and what cache.properties records for it.
 * Small files are recorded by SHA-1 and files over 1 MiB by MD5. A file that changed, or whose
 * cached copy was deleted, is only a hit again after save and a fresh load.
 */
package file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import io.IOUtil;

public class CacheDirWorkerTest {
    @TempDir
    File dir;

    /**
     * Reads the cache.properties that save writes into the cache folder, closing the stream before
     * returning.
     */
    private Properties cacheProperties() throws IOException {
        Properties conf = new Properties();
        FileInputStream fis = new FileInputStream(new File(dir, "cache/cache.properties"));
        conf.load(fis);
        fis.close();
        return conf;
    }

    @Test
    public void keepsCacheInStepWithWork() throws IOException {
        String work = new File(dir, "work").getPath();
        String cache = new File(dir, "cache").getPath();
        new File(work, "art").mkdirs();
        File small = new File(work, "art/a.bmp");
        IOUtil.writeText(small.getPath(), "abc");
        File big = new File(work, "big.dat");
        // One byte over 1 MiB, so this entry is recorded by MD5 rather than SHA-1.
        IOUtil.writeBytes(big.getPath(), new byte[1024 * 1024 + 1]);
        ArrayList<File> bigList = new ArrayList<File>();
        bigList.add(big);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        CacheDirWorker worker = new CacheDirWorker();
        worker.load(work, cache);
        // A miss on the first load still copies the file's bytes into buffer, which then holds
        // "abc".
        assertFalse(worker.isFileCached("art/a.bmp", small, buffer));
        assertEquals("abc", buffer.toString());
        // The list form takes the files that make up one entry, here only big.dat.
        assertFalse(worker.isFileCached("big.dat", bigList));
        worker.save();
        assertTrue(FileUtil.exists(cache + "/art/a.bmp"));
        // Each entry is "algorithm, hex digest", keyed by the path relative to the work folder.
        assertEquals("sha1, a9993e364706816aba3e25717850c26c9cd0d89d", cacheProperties().getProperty("art/a.bmp"));
        assertTrue(cacheProperties().getProperty("big.dat").startsWith("md5, "));

        worker.load(work, cache);
        assertTrue(worker.isFileCached("art/a.bmp", small, buffer));
        assertTrue(worker.isFileCached("big.dat", bigList));
        small.delete();
        // copy restores the deleted work file from its cached copy.
        worker.copy("art/a.bmp");
        assertEquals("abc", IOUtil.readText(small.getPath()).toString());

        // A changed file, or a cached copy that is gone, is a miss; one grown over 1 MiB takes MD5.
        IOUtil.writeBytes(small.getPath(), new byte[1024 * 1024 + 2]);
        assertFalse(worker.isFileCached("art/a.bmp", small, buffer));
        new File(cache, "big.dat").delete();
        assertFalse(worker.isFileCached("big.dat", bigList));
        worker.save();
        assertTrue(cacheProperties().getProperty("art/a.bmp").startsWith("md5, "));
        worker.load(work, cache);
        // After save and reload, both entries hit again with their new digests.
        assertTrue(worker.isFileCached("art/a.bmp", small, buffer));
        assertTrue(worker.isFileCached("big.dat", bigList));
    }
}
