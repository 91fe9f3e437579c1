/*
 * Compares two files by last-modified time, newest first, and then by name. A null file counts as
 * time 0 with an empty name.
 */
package common;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files newest first (by last modification), then by name. Mode 3 sorts the download list,
 * 4 and 5 the emoji files.
 */
public final class SortComparator implements Comparator<File> {
    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(File first, File second) {
        long firstTime = first == null ? 0L : first.lastModified();
        long secondTime = second == null ? 0L : second.lastModified();
        if (firstTime != secondTime) {
            // A file changed at 2000 against one changed at 1000 gives -1, so the newer one comes
            // first; null files sort after every file with a positive time.
            return secondTime > firstTime ? 1 : -1;
        }
        String firstName = first == null ? "" : first.getName();
        String secondName = second == null ? "" : second.getName();
        // String.compareTo is case-sensitive, so with equal times "B.txt" comes before "a.txt".
        return firstName.compareTo(secondName);
    }
}
