/*
 * Builds a list of the files under a resource directory and raises a version number only when that
 * list changes. The old list and its version come from the digest file, whose first line is the
 * version. Each new line has the form "relative/path=40-character digest,length". The new list is
 * always written to sysDatPath and the version file is always rewritten. The digest file is
 * rewritten, with the new version in front, only when the list differs.
 */
package animationhelper;

import file.FileUtil;

import io.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 用法
 * 例：
 * DigestLister  MD5  E:\work\res  E:\work\apk\assets\sys.dat  e:/ddd/md5.dat  E:/ddd/sysver.dat
 *
 */
public class DigestLister {

    /**
     * @param digestAlgorithm 摘要算法名称，例：MD5
     * @param resPath         将要列出的目录名
     * @param sysDatPath      输出的列表文件名
     * @param digestPath      带版本号的列表文件名，例 md5.dat
     * @param verPath         版本号文件名
     */
    public void list(String digestAlgorithm, String resPath, String sysDatPath, String digestPath, String verPath) {
        //读入旧列表和ver值
        StringBuilder verSb = IOUtil.readText(digestPath);
        int end = verSb.indexOf("\r\n");
        // The digest file must start with the version and then CRLF. Without that, end is -1 and
        // substring throws, so a first run needs a file holding at least "0\r\n".
        int ver = Integer.parseInt(verSb.substring(0, end));
        // Removing the version line leaves only the old entries, so the comparison below is
        // between two lists of the same form.
        verSb.delete(0, end + 2);

        ArrayList<File> files = FileUtil.listFiles(new File(resPath), new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Directories must be accepted or the listing would not descend into them. A file
                // counts only when it has a '.' after its first character, so "a.png" is listed
                // but ".svn" and "README" are not.
                if (pathname.isDirectory() || pathname.getName().indexOf('.') > 0) {
                    return true;
                }
                return false;
            }
        });
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StringBuilder sb = new StringBuilder();
        // resPath is made canonical so that it prefixes the canonical file paths below. ensurePath
        // adds a trailing separator, so the cut name has no leading slash: "E:\work\res\img\a.png"
        // becomes "img/a.png".
        resPath = FileUtil.ensurePath(FileUtil.getCanonicalPath(resPath));
        for (File file : files) {
            String digest = FileUtil.getDigest(digestAlgorithm, file, baos);
            digest = digest.trim();
            // Hex digests drop leading zero digits. A 32-character MD5 gets 8 zeros in front, and
            // one that came back with 31 characters gets 9, so every entry is 40 characters long.
            int zeroCount = 40 - digest.length();
            try {
                String name = file.getCanonicalPath().substring(resPath.length()).replace('\\', '/');
                sb.append(name).append('=');
                for (; zeroCount > 0; zeroCount--) {
                    sb.append('0');
                }
                sb.append(digest).append(',').append(file.length()).append("\r\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        IOUtil.writeText(sysDatPath, sb);
        if (sb.toString().equals(verSb.toString())) {
            //文件列表相同，版本号不加一
            IOUtil.writeText(verPath, new StringBuilder().append(ver));
        } else {
            //列表有变化，ver加一
            ver = ver + 1;
            StringBuilder sbTxt = new StringBuilder().append(ver);
            IOUtil.writeText(verPath, sbTxt);
            //新列表前面加上版本号
            sb.insert(0, sbTxt.append("\r\n"));
            IOUtil.writeText(digestPath, sb);
        }
    }

    /**
     * res目录下文件列表生成器
     * 内容：每行为 文件相对路径=摘要值,文件长度
     * 摘要值共40个字符，不够在前面补0
     *
     * @param args 参数说明：
     *             1. 摘要的算法名，例："MD5"
     *             2. 将要列出的目录名
     *             3. 输出的列表文件名
     *             4. 带版本号的列表文件名，例 md5.dat
     *             5. 版本号文件名
     *             参数例子：
     *             "MD5"  e:/ddd   res/data  e:/ddd/md5.dat  e:/ddd/sysver.dat
     */
    public static void main(String[] args) {
        if (args.length >= 5) {
            new DigestLister().list(args[0], args[1], args[2], args[3], args[4]);
        }
    }
}
