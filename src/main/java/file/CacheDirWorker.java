/*
 * Keeps a cache directory in step with a work directory. For each relative file name it remembers
 * a value "md5, <hex>" or "sha1, <hex>" in cache.properties inside the cache directory. load reads
 * that file and clears pending state. Each isFileCached call either reports a hit or records the
 * name and its fresh value in toUpdateMap. save copies those work files into the cache, merges
 * their values into digestMap and rewrites cache.properties. copy brings a cached file back into
 * the work directory.
 */
package file;

import io.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * 使工作目录与缓存目录同步
 * 避免文件因MD5值与上次不同而被重复复制
 * 缓存目录内保存有记录每个文件摘要值的cache.properties以供查询
 * cache.properties的key值是以work目录为底目录的文件相对路径名,value值是算法 + ", " + 摘要值
 * 例如：res/css/data.dat=md5, abc...
 * 这样算法与值合在一起只需查询和保存一个文件，方便查询个文件是否需要更新
 */
public class CacheDirWorker {
    protected String workDir;
    protected String cacheDir;

    //记录文件名和摘要
    protected HashMap<String, String> digestMap = new HashMap<String, String>();
    /**
     * Holds the names that isFileCached found stale, keyed like digestMap. updateCacheDir copies
     * each of them from workDir and moves its value into digestMap.
     */
    protected HashMap<String, String> toUpdateMap = new HashMap<String, String>();

    private static final String CACHE_PROPERTIES = "cache.properties";

    /**
     * 判断工作目录中的文件与缓存目录中的同一个文件是否一致，如不一致，记录下来待save时复制
     * @param dstFileName 相对于dstDir
     * @param srcFilelist 所有将用于计算的文件列表
     * @return true:直接使用cache就行了，false:需要更新cache文件
     */
    public boolean isFileCached(String dstFileName, ArrayList<File> srcFilelist) {
        String value = null;
        if (digestMap.containsKey(dstFileName)) {
            value = digestMap.get(dstFileName);
            // The prefix of the stored value picks the algorithm for the new digest, so the fresh
            // value can be compared with the stored one.
            if (value.startsWith("md5")) {
                value = "md5, " + FileUtil.getDigest("MD5", srcFilelist);
            } else {
                value = "sha1, " + FileUtil.getDigest("SHA-1", srcFilelist);
            }
            // A hit needs both an equal digest and the cached file present; otherwise value already
            // holds the fresh digest for reuse below.
            if (value.equals(digestMap.get(dstFileName))) {
                if (FileUtil.exists(cacheDir + dstFileName)) {
                    return true;
                }
            }
        }
        int length = 0;
        for (File srcFile : srcFilelist) {
            // The combined size of all sources decides the algorithm below. The digest is taken
            // over the files in list order, so the list order must stay the same between runs.
            length += srcFile.length();
        }
        
        // Because `>` binds before `^`, this recomputes when nothing was stored, or when the
        // algorithm used disagrees with the size rule: over 1 MiB (1048576 bytes) uses MD5,
        // otherwise SHA-1. For example, a stored "sha1, …" for 2 MiB of sources gives false ^
        // true, so MD5 is computed. A stored "md5, …" for the same size keeps the MD5 value just
        // computed.
        if (value == null || value.startsWith("md5") ^ length > (1024*1024)) {
            if (length > (1024*1024)) {
                value = "md5, " + FileUtil.getDigest("MD5", srcFilelist);
            } else {
                value = "sha1, " + FileUtil.getDigest("SHA-1", srcFilelist);
            }
        }
        toUpdateMap.put(dstFileName, value);
        return false;
    }

    /**
     * 计算文件摘要或直接采用摘要值
     *
     * @param dstFileName  保存到目录(work目录如dstDir=GLGame/river/rst/os_type，dstFileName=GLGame/art/a.bmp)
     * @param srcFile      原始文件
     * @param srcCache     文件摘要生成所用的内存流缓存
     * @return true:直接使用cache就行了，false:需要更新cache文件
     */
    public boolean isFileCached(String dstFileName, File srcFile, ByteArrayOutputStream srcCache) {
        String value = null;

        if (digestMap.containsKey(dstFileName)) {
            value = digestMap.get(dstFileName);
            if (value.startsWith("md5")) {
                value = "md5, " + FileUtil.getDigest("MD5", srcFile, srcCache);
            } else {
                value = "sha1, " + FileUtil.getDigest("SHA-1", srcFile, srcCache);
            }
            if (value.equals(digestMap.get(dstFileName))) {
                if (FileUtil.exists(cacheDir + dstFileName)) {
                    return true;
                }
            }
        }
        
        // Applies the same size rule to one file. srcCache ends up holding the file's bytes from
        // whichever digest ran last.
        if (value == null || value.startsWith("md5") ^ srcFile.length() > (1024*1024)) {
            if (srcFile.length() > (1024*1024)) {
                value = "md5, " + FileUtil.getDigest("MD5", srcFile, srcCache);
            } else {
                value = "sha1, " + FileUtil.getDigest("SHA-1", srcFile, srcCache);
            }
        }
        toUpdateMap.put(dstFileName, value);
        return false;
    }

    // dstFileName = GLGame/river/rst/os_type/art/a.bmp
    public void copy(String dstFileName) {
        // Copies in the opposite direction to updateCacheDir, from the cache into the work
        // directory.
        FileUtil.copy(cacheDir + dstFileName, workDir + dstFileName);
    }

    public void load(String workDir, String cacheDir) {
        // The directory is created before ensurePath runs, so it exists and gets the trailing '/'
        // that every cacheDir + name join relies on.
        new File(cacheDir).mkdirs();
        digestMap.clear();
        toUpdateMap.clear();

        this.workDir = FileUtil.ensurePath(workDir);
        this.cacheDir = FileUtil.ensurePath(cacheDir);

        File cacheProperties = new File(this.cacheDir + CACHE_PROPERTIES);
        // With no properties file, or when reading it fails, digestMap stays empty and every file
        // counts as a miss.
        if (!cacheProperties.exists()) {
            return;
        }

        Properties conf = new Properties();
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(cacheProperties);
            conf.load(fis);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            IOUtil.close(fis);
        }

        Iterator<Object> iter = conf.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            digestMap.put(key, conf.getProperty(key));
        }
    }

    public void save() {
        //从work复制文件到cache中去
        updateCacheDir();
        Properties conf = new Properties();

        Iterator<Map.Entry<String, String>> iter = digestMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            conf.setProperty(entry.getKey(), entry.getValue());
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cacheDir + CACHE_PROPERTIES);
            conf.store(fos, "");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            IOUtil.close(fos);
        }
    }

    protected void updateCacheDir() {
        //把toUpdateMap中记录的文件从work复制到cache中
        Iterator<Map.Entry<String, String>> iter = toUpdateMap.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String,String> entry = iter.next();
            String dstFileName = entry.getKey();
            //创建目录
            new File(FileUtil.getParent(cacheDir + dstFileName, 1)).mkdirs();
            FileUtil.copy(workDir + dstFileName, cacheDir + dstFileName);
            digestMap.put(dstFileName, entry.getValue());
        }
    }
}
