/*
 * Immutable value pairing a source file with a destination file and a flag saying whether to
 * replace.
 */
package app.actions;

import java.io.File;

public final class FilePair {
    public final File source;
    public final File destination;
    public final boolean replace;

    public FilePair(File source, File destination, boolean replace) {
        this.source = source;
        this.destination = destination;
        this.replace = replace;
    }
}
