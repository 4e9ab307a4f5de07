/*
 * Static helpers for slash-neutral path strings, recursive file listing, copying, deleting,
 * lowercase hex digests and relative-path computation. Errors are mostly printed and turned into
 * null, false or a silent return rather than thrown. The two file-digest overloads share one 512
 * KiB read buffer, allocated on first use. getRelativePathFilename relies on getFullPathFilename
 * to resolve its first argument against the second.
 */
package file;

import io.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public final class FileUtil {

    /**
     * 看传入的路径是否为目录，如果是目录，在结尾加上'/'
     * @param path 传入的路径
     * @return 如果原先是目录，则返回加上了'/'的，否则原样返回
     */
    public static String ensurePath(String path) {
        File file = new File(path);
        // A missing or non-directory path is returned unchanged. An existing directory "res"
        // becomes "res/", while "res\" is left as it is.
        return file.isDirectory() && !path.endsWith("/") && !path.endsWith("\\") ? path + "/" : path;
    }

    public static void swapName(File f1, File f2) {
        // The three renames exchange the names through a temporary "_" + f2's name placed in f1's
        // parent. f1's content goes to the temporary name, f2's content takes f1's name, and the
        // temporary file takes f2's name. The rename results are not checked.
        File tmp = new File(f1.getParent(), "_" + f2.getName());
        f1.renameTo(tmp);
        f2.renameTo(f1);
        tmp.renameTo(f2);
    }

    public static ArrayList<File> listFiles(File f, FilenameFilter filter) {
        ArrayList<File> fileList = new ArrayList<File>();
        if (f.isDirectory()) {
            // The filter applies only to entries inside a directory. A rejected subdirectory is
            // not descended into. The result holds leaves only, and a non-directory root is
            // returned as itself.
            for (File file : f.listFiles(filter)) {
                fileList.addAll(listFiles(file, filter));
            }
            return fileList;
        } else {
            fileList.add(f);
            return fileList;
        }
    }

    public static ArrayList<File> listFilesWithDir(File f, FileFilter filter) {
        ArrayList<File> fileList = new ArrayList<File>();
        if (f.isDirectory()) {
            // Children are added before their parent, so the list is post-order. The root itself
            // is included only if the filter accepts it.
            for (File file : f.listFiles(filter)) {
                fileList.addAll(listFilesWithDir(file, filter));
            }
        }
        if (filter.accept(f)) {
            fileList.add(f);
        }
        return fileList;
    }

    public static ArrayList<File> listFiles(File f) {
        return listFiles(f, new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return true;
            }
        });
    }


    public static ArrayList<File> listFiles(File f, FileFilter filter) {
        ArrayList<File> fileList = new ArrayList<File>();
        if (f.isDirectory()) {
            for (File file : f.listFiles(filter)) {
                fileList.addAll(listFiles(file, filter));
            }
            return fileList;
        } else {
            fileList.add(f);
            return fileList;
        }

    }

    public static String getName(String path) {
        path = path.replace('\\', '/');
        int index = path.lastIndexOf("/");
        // Both separators count. "a\b/c.txt" gives "c.txt", and a path with no separator is
        // returned whole.
        return path.substring(index + 1);
    }

    public static String getNameWithoutExt(String path) {
        path = path.replace('\\', '/');
        int start = path.lastIndexOf("/");
        // Cuts at the first dot of the last segment, so "dir/a.b.txt" gives "a".
        int end = path.indexOf('.', start + 1);
        if (end < 0) {
            end = path.length();
        }
        return path.substring(start + 1, end);
    }

    public static String getParent(String path, int level) {
        if (level == 0) {
            return path;
        }
        path = path.replace('\\', '/');
        int endIndex = path.length() - 1;
        for (int i = 0; i < level; i++) {
            // Searching from endIndex - 1 skips the character at endIndex, so a trailing '/' is
            // ignored. For "a/b/c.txt" at level 1: endIndex 8, lastIndexOf finds 3, giving "a/b".
            // At level 2 it finds 1, giving "a". At level 3 it finds -1 after a step has already
            // been taken, so the loop stops and still returns "a".
            int fromIndex = path.lastIndexOf("/", endIndex - 1);
            if (fromIndex <= 0) {
                if (i == 0) {
                    // No '/' before the last segment: the parent is "" ("/" at the root).
                    endIndex = fromIndex + 1;
                }
                break;
            } else {
                endIndex = fromIndex;
            }
        }
        return path.substring(0, endIndex);
    }

    /**
     * 该方法根据fileName查找同级路径或子路径是否存在该文件，找到一个匹配的，返回绝对路径
     * @param dir 从哪里开始找
     * @param fileName 找什么文件
     * @return 该文件的绝对路径
     */
    public static String getPath(String dir, final String fileName) {
        String path = null;
        for (File file : new File(dir).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Directories are accepted so the search can descend. Files must match fileName
                // exactly. The first match in listFiles order wins, depth first, and null means no
                // match.
                if (isDir(dir.getPath() + File.separator + name) || name.equals(fileName)) {
                    return true;
                } else {
                    return false;
                }
            }
        })) {
            if (!file.isDirectory()) {
                return file.getAbsolutePath();
            }
            path = getPath(file.getPath(), fileName);
            if (path != null) {
                break;
            }
        }
        return path;
    }

    public static boolean isDir(String path) {
        return new File(path).isDirectory();
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static void delete(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            // Contents are deleted first because File.delete removes only empty directories.
            for (String fileName : file.list()) {
                delete(path + File.separator + fileName);
            }
        }
        file.delete();
    }

    public static boolean isSameFile(String path1, String path2) {
        try {
            // Canonical forms settle "." and ".." parts before the two paths are compared. Failing
            // to resolve either path counts as different.
            path1 = new File(path1).getCanonicalPath();
            path2 = new File(path2).getCanonicalPath();
            if (path1.equals(path2)) {
                return true;
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    public static void copyDir(String path, String newPath) {
        File file = new File(path);
        File newFile = new File(newPath);
        newFile.mkdirs();
        for (File subFile : file.listFiles()) {
            // The entry whose path equals newFile is skipped. This keeps a copy into a
            // subdirectory of its own source from descending into the copy being made.
            if (subFile.equals(newFile)) {
                continue;
            }
            String newSubPath = newPath + File.separator + subFile.getName();
            if (subFile.isDirectory()) {
                copyDir(subFile.getAbsolutePath(), newSubPath);
            } else {
                copy(subFile.getAbsolutePath(), newSubPath);
            }
        }
    }

    public static void copy(String path, String newPath) {
        // Without this check, opening the output stream would truncate the source before it was
        // read.
        if (isSameFile(path, newPath)) {
            //不要复制自己
            return;
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(path);
            FileChannel in = fis.getChannel();// 得到对应的文件通道
            fos = new FileOutputStream(newPath);
            FileChannel out = fos.getChannel();// 得到对应的文件通道
            // 连接两个通道，并且从in通道读取，然后写入out通道；一次可能只传一部分
            for (long pos = 0, size = in.size(); pos < size; ) {
                pos += in.transferTo(pos, size - pos, out);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtil.close(fis);
            IOUtil.close(fos);
        }
    }

    /**
     * 创建到path新目录，若已经有了，则先删除之
     */
    public static void mkEmptyDir(String path) {
        File f = new File(path);
        if (f.exists()) {
            delete(path);
        }
        // mkdir creates only the last level, so the parent must already exist.
        f.mkdir();
    }

    /**
     * 把多层目录中的文件复制到dirPath下来
     * @param dirPath 目标文件夹名称
     */
    public static void copyToTheSameLevel(String dirPath) {
        if (!dirPath.endsWith("/") || !dirPath.endsWith("\\")) {
            dirPath += '/';
        }
        final File root = new File(dirPath);

        ArrayList<File> files = listFiles(root, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                try {
                    // Directories are accepted for descent. Files directly under root are skipped,
                    // and deeper files are copied up by bare name, so a later file with the same
                    // name overwrites an earlier one.
                    if (pathname.isDirectory() || !(pathname.getParentFile().getCanonicalPath().equals(root.getCanonicalPath()))) {
                        return true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        for (File file : files) {
            copy(file.getAbsolutePath(), dirPath + file.getName());
        }
    }

    public static String getExtension(String filePath) {
        // Uses the last dot: "x.tar.gz" gives "gz". With no dot the result is "".
        int index = filePath.lastIndexOf('.');
        if (index >= 0) {
            return filePath.substring(index + 1);
        }
        return "";
    }

    public static String getCanonicalPath(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Callers receive null when the path cannot be made canonical. getWindowStyleCanonicalPath
        // passes that null through.
        return null;
    }

    public static String getWindowStyleCanonicalPath(String path) {
        path = getCanonicalPath(path);
        if (path != null) {
            return path.replace('/', '\\');
        }
        return path;
    }

    public static boolean ifExistsThenBak(String path) {
        File srcFile = new File(path);
        if (srcFile.exists()) {
            // An existing .bak is deleted first so the rename has a free target. The method
            // returns true whenever the source existed, whether or not the rename succeeded.
            File dstFile = new File(path + ".bak");
            if (dstFile.exists()) {
                dstFile.delete();
            }
            srcFile.renameTo(dstFile);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The read buffer is allocated on first use and then kept for the life of the class. Both
     * file-digest overloads read through it.
     */
    private static byte[] input = null;

    public static String getDigest(String algorithm, ArrayList<File> srcFilelist) {
        if (input == null) {
            input = new byte[512 * 1024];
        }
        MessageDigest digest;
        FileInputStream fis = null;
        try {
            digest = MessageDigest.getInstance(algorithm);
            // All files are fed into one digest in list order, so the result covers their
            // concatenation. Reordering the list changes the value.
            for (File srcFile : srcFilelist) {
                fis = new FileInputStream(srcFile);
                int length = 0;
                while ((length = fis.read(input)) > 0) {
                    digest.update(input, 0, length);
                }
                fis.close();
            }
            // Signum 1 makes the digest bytes a non-negative number. toString(16) gives lowercase
            // hex without leading zeros, so a digest starting with byte 0x0a yields a string that
            // starts "a" and is one character short.
            BigInteger bi = new BigInteger(1, digest.digest());
            return bi.toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtil.close(fis);
        }
        // Any exception is printed and results in null rather than a digest.
        return null;
    }

    /**
     *
     * @param algorithm
     * @param srcFile
     * @param srcCache 用于做缓存的文件流，做完后可用于文件复制
     * @return
     */
    public static String getDigest(String algorithm, File srcFile, ByteArrayOutputStream srcCache) {
        if (input == null) {
            input = new byte[512 * 1024];
        }
        MessageDigest digest;
        FileInputStream fis = null;
        try {
            digest = MessageDigest.getInstance(algorithm);
            fis = new FileInputStream(srcFile);
            int length = 0;
            if (srcCache != null) {
                // The reset makes srcCache hold only this file, so after the call it contains
                // exactly the bytes that were hashed.
                srcCache.reset();
            }
            while ((length = fis.read(input)) > 0) {
                if (srcCache != null) {
                    srcCache.write(input, 0, length);
                }
                digest.update(input, 0, length);
            }
            fis.close();
            BigInteger bi = new BigInteger(1, digest.digest());
            return bi.toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtil.close(fis);
        }
        return null;
    }

    /**
     * 只用一个字节数组算摘要
     */
    public static String getDigest(String algorithm, byte[] input, int length) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
            // Only the first length bytes of input are hashed.
            digest.update(input, 0, length);
            BigInteger bi = new BigInteger(1, digest.digest());
            return bi.toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

	   /**
	    * Create a canonical path of a file that is relative to another.
	 *          1) relativeTo can be a file or a directory
	 *          2) windows path supported
	 *          3) fullPath is supported, and, if it is fullPath, just alter it to canonical path.
	    */
	   public static String getRelativePathFilename( String filename , String relativeTo )
	      throws IOException
	   {
	      // canonicalize
	      relativeTo = new File(relativeTo).getCanonicalPath();
		  filename = getFullPathFilename(filename, relativeTo);
	      // The separator is taken from the canonical relativeTo: '/' if it contains one,
	      // otherwise '\'.
	      final int slash_char = (relativeTo.indexOf('/') >= 0? '/' : '\\');
	      // Directories get a trailing separator so their last segment is counted. A file's own
	      // name is not, so the result is relative to the file's directory.
	      if (!(new File(relativeTo)).isFile())  relativeTo += (char)slash_char;
	      if (!(new File(filename)).isFile())  filename += (char)slash_char;

	      // skip any common mount/drive/root
	      int prev_slash_pos = 0, curr_slash_pos=0;
	      // This loop finds the longest case-insensitive run of whole leading segments that both
	      // paths share. For relativeTo "/a/b/" and filename "/a/c/d.txt", "/a/" matches but "/b/"
	      // does not, so the common prefix ends at 2.
	      while ((curr_slash_pos=relativeTo.indexOf(slash_char,prev_slash_pos+1)) > 0
	             && relativeTo.regionMatches(true,prev_slash_pos,filename,prev_slash_pos,
	                                         curr_slash_pos-prev_slash_pos+1))
	      {
	         prev_slash_pos = curr_slash_pos;
	      }
	      int common_path_length = prev_slash_pos;

	      // how many gap fillers we need?
	      int gen_gaps = 0;
	      // Each separator left in relativeTo is one level to climb. In the example one remains,
	      // so the result is "../" followed by "c/d.txt".
	      while ((curr_slash_pos=relativeTo.indexOf(slash_char,prev_slash_pos+1)) > 0) {
	         ++gen_gaps;
	         prev_slash_pos = curr_slash_pos;
	      }

	      // delta of the two paths
	      StringBuffer rel_path = new StringBuffer(100);
	      if (gen_gaps != 0 || common_path_length != filename.length()) {
	         // generate the gap fillers
	         while (--gen_gaps >= 0) {
	            rel_path.append('.'); rel_path.append('.'); rel_path.append((char)slash_char);
	         }
	         // forward the remaining of the filename
	         rel_path.append(filename.substring(common_path_length+1));
	      }
	      else {
	         // two paths are equal and reference the same node
	         rel_path.append('.'); rel_path.append((char)slash_char);
	      }
	      return rel_path.toString();
	   }
	   
	   /**
	    * check windows file path and not canonicalized FullPath
	    * @param filename, 
	    * @param relativeTo must be an absolute path and under canonical style
	    * @return return the canonicalized fullPathfilename
	    * @throws IOException
	    */
	   public static String getFullPathFilename( String filename , String relativeTo)
			   throws IOException{
		   // An absolute relativeTo is required. getRelativePathFilename makes relativeTo
		   // canonical first, which meets this.
		   if (!(new File(relativeTo)).isAbsolute()) throw new IOException("relativeTo is not absolute");

		   if ((new File(filename)).isAbsolute()) {
			   return (new File(filename).getCanonicalPath());
		   }
		   // A file used as the base is replaced by its parent directory, so "x.png" beside
		   // "/a/b/m.txt" resolves to "/a/b/x.png".
		   if ((new File(relativeTo)).isFile()) {
			   return (new File(FileUtil.getParentPath(relativeTo), filename).getCanonicalPath());
		   }
		   return ((new File(relativeTo, filename)).getCanonicalPath());
	   }
	   
	   public static String getParentPath(String path) {
		   File file = new File(path);
		   File parent = file.getParentFile();
		   // Returns null when the path has no parent segment, such as a bare "name" or a
		   // filesystem root.
		   if (parent != null) {
			   return parent.getAbsolutePath();
		   }
		   return null;
	   }
}
