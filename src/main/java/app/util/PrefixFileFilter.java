package app.util;

import java.io.File;
import java.io.FileFilter;

/**
 * A file filter to filter files that
 * begin with a specified prefix.
 *
 */
public final class PrefixFileFilter implements FileFilter {

    /** the prefix. */
    private final String prefix;

    /**
     * Instantiates a new prefix file filter.
     *
     * @param prefix the prefix
     */
    public PrefixFileFilter(final String prefix) {
        this.prefix = prefix;
    }

    /* (non-Javadoc)
     * @see java.io.FileFilter#accept(java.io.File)
     */
    @Override
    public final boolean accept(final File pathname) {
        // Directories are always rejected, even when the name matches; the match is
        // case-sensitive, and an empty prefix accepts every file.
        return pathname.isFile() ? pathname.getName().startsWith(prefix) : false;
    }
}
