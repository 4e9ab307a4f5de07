/*
 * Runs the digest lister on a temporary resource tree and checks three things: which files it
 * lists, the format of each line, and the version kept in sysver.dat and at the head of md5.dat.
 * The run with four arguments writes no list. Each five-argument run compares against the md5.dat
 * left by the previous run, and the version only moves when a listed file's contents change.
 */
package animationhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import file.FileUtil;
import io.IOUtil;

public class DigestListerTest {
    @TempDir
    File dir;

    private String path(String name) {
        return new File(dir, name).getPath();
    }

    /**
     * Arguments in order: algorithm, resource root, list output, previous digest file, version
     * file.
     */
    private void run() {
        DigestLister.main(new String[] { "MD5", path("res"), path("sys.dat"), path("md5.dat"), path("sysver.dat") });
    }

    @Test
    public void listsDigestsAndKeepsVersion() {
        new File(dir, "res/img").mkdirs();
        IOUtil.writeText(path("res/a.png"), "png");
        IOUtil.writeText(path("res/img/b.txt"), "abc");
        IOUtil.writeText(path("res/README"), "not listed");
        // Seeds md5.dat with version 0 and no entries, so the first full run sees every file as
        // new.
        IOUtil.writeText(path("md5.dat"), "0\r\n");

        DigestLister.main(new String[] { "MD5", path("res"), path("sys.dat"), path("md5.dat") });
        assertFalse(FileUtil.exists(path("sys.dat")));

        run();
        String list = IOUtil.readText(path("sys.dat")).toString();
        // Two lines: README is left out, and listed paths are relative to res with forward
        // slashes.
        assertEquals(2, list.split("\r\n").length);
        assertTrue(list.contains("img/b.txt=00000000900150983cd24fb0d6963f7d28e17f72,3\r\n"));
        // Each line is path=digest, left-padded with zeros to 40 characters, then a comma and the
        // file length, 3 here.
        assertTrue(list.contains("a.png=" + String.format("%40s", FileUtil.getDigest("MD5", "png".getBytes(), 3)).replace(' ', '0') + ",3\r\n"));
        assertEquals("1", IOUtil.readText(path("sysver.dat")).toString());
        assertEquals("1\r\n" + list, IOUtil.readText(path("md5.dat")).toString());

        run();
        // Unchanged contents leave the version at 1.
        assertEquals("1", IOUtil.readText(path("sysver.dat")).toString());

        IOUtil.writeText(path("res/a.png"), "png2");
        run();
        assertEquals("2", IOUtil.readText(path("sysver.dat")).toString());
        assertTrue(IOUtil.readText(path("md5.dat")).toString().startsWith("2\r\n"));
    }
}
