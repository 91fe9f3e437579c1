/*
 * Maps a content Uri of the form /tag/relative-path to a file under the directory registered for
 * that tag in rootDirs, and rejects results that resolve outside that directory. Roots must be put
 * into rootDirs before resolve is called; the constructor only stores rootName.
 */
package app.chat;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * 文件根目录解析工具类
 *
 */
public final class FileRootResolver {

    public final String rootName;

    public final HashMap rootDirs = new HashMap();

    public FileRootResolver(String rootName) {
        this.rootName = rootName;
    }

    /**
     * 解析Uri对应的文件路径
     *
     * @param uri 文件Uri
     * @return 文件路径
     */
    public final File resolve(Uri uri) {
        String encodedPath = uri.getEncodedPath();
        int firstSlash = encodedPath.indexOf('/', 1);
        String rootTag = Uri.decode(encodedPath.substring(1, firstSlash));
        String filePath = Uri.decode(encodedPath.substring(firstSlash + 1));

        File rootDir = (File) this.rootDirs.get(rootTag);
        if (rootDir == null) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }

        File resolved = new File(rootDir, filePath);
        try {
            // Canonicalizing first collapses .. segments, so the prefix check below compares the
            // real location.
            resolved = resolved.getCanonicalFile();

        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + resolved);
        }

        if (resolved.getPath().startsWith(rootDir.getPath())) {
            return resolved;
        } else {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
    }

}
