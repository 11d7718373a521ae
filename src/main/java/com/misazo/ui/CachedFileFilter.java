package com.misazo.ui;

import java.io.File;
import java.util.HashMap;

import javax.swing.filechooser.FileFilter;

import com.misazo.export.FileFilterFactory;
import com.misazo.export.FileFilterSpec;

/**
 * File filter that is cached for multiple uses with the same specification.
 *
 */
class CachedFileFilter extends FileFilter {

    /** Current file filters, organized by file types. */
    static HashMap<String, FileFilter> cache = new HashMap<String, FileFilter>();

    /**
     * Create an instance of the cached filter specification for the specified
     * file types.
     * @param format    file type specification.
     */
    static CachedFileFilter getInstance(String format) {
        // Filters are shared per exact specification string, so repeated requests return the same
        // instance and a file chooser can match it against its current filter.
        CachedFileFilter filter = (CachedFileFilter)cache.get(format);
        if (filter == null) {
            // The cache only grows; entries are never removed.
            filter = new CachedFileFilter(FileFilterFactory.createExporter(format));
            cache.put(format, filter);
        }
        return filter;
    }
    
    private FileFilterSpec filter;
    
    /**
     * Create new file filter for the given filter specification. 
     */
    private CachedFileFilter(FileFilterSpec filterSpec) {
        this.filter = filterSpec;
    }
    
    /**
     * Check if a directory or file is accepted.
     *
     * @param f     the file to check.
     */
    @Override
    public boolean accept(File f) {
        return filter.acceptsFile(f);
    }

    /**
     * Return a description of the accepted file types.
     */
    @Override
    public String getDescription() {
        return filter.getDescription();
    }
    
    /**
     * Return the underlying filter specification.
     * @return  filter specification.
     */
    public FileFilterSpec getFilter() {
        return filter;
    }
}
