/*
 * Exercises FileUtil on a temporary folder: listing trees with and without filters, copying and
 * renaming, backup and deletion, path string helpers, and digests. The assertions pin edge cases.
 * These include copying a folder into its own subfolder and copying a file onto itself. They also
 * cover names with mixed separators or several dots, and a reused output buffer.
 */
package file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import io.IOUtil;

public class FileUtilTest {
    @TempDir
    File dir;

    private String path(String name) {
        return new File(dir, name).getPath();
    }

    /**
     * Keeps only names, so listing checks ignore order and folder.
     */
    private static Set<String> names(ArrayList<File> files) {
        Set<String> names = new HashSet<String>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }

    @Test
    public void worksOnFileTrees() {
        new File(dir, "a/b").mkdirs();
        IOUtil.writeText(path("a/x.txt"), "x");
        IOUtil.writeText(path("a/b/y.png"), "y");

        // listFiles descends into subfolders and returns files only, never the folder b itself.
        assertEquals(new HashSet<String>(Arrays.asList("x.txt", "y.png")), names(FileUtil.listFiles(new File(path("a")))));
        // A name filter that rejects b also keeps its contents out, leaving just x.txt.
        assertEquals(1, FileUtil.listFiles(new File(path("a")), new FilenameFilter() {
            public boolean accept(File d, String name) {
                return !name.equals("b");
            }
        }).size());
        // Accepts folders as well as .png files; listFiles still returns only the file y.png.
        FileFilter pngOrDir = new FileFilter() {
            public boolean accept(File f) {
                return f.isDirectory() || f.getName().endsWith(".png");
            }
        };
        assertEquals("y.png", FileUtil.listFiles(new File(path("a")), pngOrDir).get(0).getName());
        // listFilesWithDir also returns the accepted folders, giving three entries with the root a
        // last.
        ArrayList<File> withDir = FileUtil.listFilesWithDir(new File(path("a")), pngOrDir);
        assertEquals(3, withDir.size());
        assertEquals("a", withDir.get(2).getName());
        // getPath finds a name anywhere under the folder and gives its absolute path, or null when
        // the name is absent.
        assertEquals(new File(path("a/b/y.png")).getAbsolutePath(), FileUtil.getPath(path("a"), "y.png"));
        assertNull(FileUtil.getPath(path("a"), "z.png"));

        // Copying a into a/copy does not copy the target into itself, so no a/copy/copy appears.
        FileUtil.copyDir(path("a"), path("a/copy"));
        assertEquals("y", IOUtil.readText(path("a/copy/b/y.png")).toString());
        assertFalse(FileUtil.exists(path("a/copy/copy")));
        // Copying a file onto itself leaves its contents intact.
        FileUtil.copy(path("a/x.txt"), path("a/x.txt"));
        assertEquals("x", IOUtil.readText(path("a/x.txt")).toString());
        // Brings files from subfolders up into a, so a/y.png appears with y's contents.
        FileUtil.copyToTheSameLevel(path("a"));
        assertEquals("y", IOUtil.readText(path("a/y.png")).toString());

        // swapName exchanges the two files' names, so x.txt now holds y's contents.
        FileUtil.swapName(new File(path("a/x.txt")), new File(path("a/y.png")));
        assertEquals("y", IOUtil.readText(path("a/x.txt")).toString());
        // Renames to .bak and returns true only when the file existed; the second call finds
        // nothing and returns false.
        assertTrue(FileUtil.ifExistsThenBak(path("a/x.txt")));
        assertTrue(FileUtil.exists(path("a/x.txt.bak")) && !FileUtil.exists(path("a/x.txt")));
        assertFalse(FileUtil.ifExistsThenBak(path("a/x.txt")));
        // Paths are compared after resolving, so the ".." segment does not matter.
        assertTrue(FileUtil.isSameFile(path("a/b/../x.txt.bak"), path("a/x.txt.bak")));

        // mkEmptyDir leaves a existing but empty, even though it held files and folders.
        FileUtil.mkEmptyDir(path("a"));
        assertTrue(FileUtil.isDir(path("a")));
        assertEquals(0, new File(path("a")).list().length);
        FileUtil.delete(path("a"));
        assertFalse(FileUtil.exists(path("a")));
    }

    @Test
    public void namesPaths() throws IOException {
        new File(dir, "b").mkdirs();
        new File(dir, "c").mkdirs();
        IOUtil.writeText(path("c/x.txt"), "x");
        String root = dir.getCanonicalPath();

        // ensurePath appends a slash only to an existing folder; a missing path comes back
        // unchanged.
        assertEquals(path("b") + "/", FileUtil.ensurePath(path("b")));
        assertEquals(path("none"), FileUtil.ensurePath(path("none")));
        // Both \ and / separate names. getNameWithoutExt cuts at the first dot of the name,
        // getExtension takes what follows the last, and a dot in a folder name such as d.e is
        // ignored.
        assertEquals("a.tar.gz", FileUtil.getName("d\\c/a.tar.gz"));
        assertEquals("a", FileUtil.getNameWithoutExt("d.e/c\\a.tar.gz"));
        assertEquals("gz", FileUtil.getExtension("d/a.tar.gz"));
        assertEquals("", FileUtil.getExtension("d/a"));
        // getParent drops the given number of trailing levels; a trailing slash is not a level,
        // and a bare name gives "".
        assertEquals("a/b", FileUtil.getParent("a\\b\\c.txt", 1));
        assertEquals("a", FileUtil.getParent("a/b/c/", 2));
        assertEquals("", FileUtil.getParent("a.txt", 1));
        assertEquals(root, FileUtil.getParentPath(path("b")));
        assertEquals(root + "/c", FileUtil.getCanonicalPath(path("b/../c")));
        // The Windows style swaps every / of the canonical path for \.
        assertEquals(root.replace('/', '\\') + "\\c", FileUtil.getWindowStyleCanonicalPath(path("b/../c")));
        // A relative name is resolved against the base folder; when the base names a file, its
        // folder is used instead.
        assertEquals(root + "/c/x.txt", FileUtil.getFullPathFilename("../c/x.txt", root + "/b"));
        assertEquals(root + "/c/x.txt", FileUtil.getFullPathFilename("x.txt", root + "/c/x.txt"));
        // The relative path climbs out of b with .. to reach c/x.txt.
        assertEquals("../c/x.txt", FileUtil.getRelativePathFilename(path("c/x.txt"), path("b")));
    }

    @Test
    public void digestsFilesAndBytes() {
        IOUtil.writeText(path("a"), "ab");
        IOUtil.writeText(path("b"), "c");
        ArrayList<File> files = new ArrayList<File>();
        files.add(new File(path("a")));
        files.add(new File(path("b")));
        String md5 = "900150983cd24fb0d6963f7d28e17f72";
        // A list is digested as its files' contents in order, so "ab" then "c" matches the digest
        // of the bytes "abc".
        assertEquals(md5, FileUtil.getDigest("MD5", files));
        assertEquals(md5, FileUtil.getDigest("MD5", "abc".getBytes(), 3));
        // The buffer starts with one stray byte, yet afterwards holds only "ab", so getDigest
        // resets it before copying the file in.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(9);
        assertEquals("da23614e02469a0d7c7bd1bdab5c9c474b1904dc", FileUtil.getDigest("SHA-1", new File(path("a")), buffer));
        assertEquals("ab", buffer.toString());
        // An unknown algorithm name gives null rather than throwing.
        assertNull(FileUtil.getDigest("NONE", "abc".getBytes(), 3));
    }
}
