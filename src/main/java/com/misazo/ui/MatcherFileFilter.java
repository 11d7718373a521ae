package com.misazo.ui;

import java.io.File;
import java.util.HashMap;

import javax.swing.filechooser.FileFilter;

import com.misazo.export.FileFilterFactory;
import com.misazo.export.FileFilterSpec;

/**
 * A file filter that delegates to a file name matcher.
 * @see MatcherFileFilter#get(String)
 */
class MatcherFileFilter extends FileFilter {
    
    /**
     * Shared by all callers and never emptied, so one filter instance exists per pattern string.
     */
    static HashMap<String,FileFilter> cache=new HashMap<String,FileFilter>();
    
    /**
     * Returns the cached file filter for a file name pattern, creating it
     * on first use.
     * 
     * @param format the export format name
     * @return the file filter
     */
    static FileFilter get(String format) {
        // The cast holds because only this method puts entries into the cache.
        MatcherFileFilter filter=(MatcherFileFilter)cache.get(format);
        if(filter==null) {
            filter=new MatcherFileFilter(FileFilterFactory.createExporter(format));
            // Not synchronized; concurrent first calls for one format may create two filters, one
            // of them kept.
            cache.put(format,filter);
        }
        return filter;
    }
    
    private FileFilterSpec matcher;        

    private MatcherFileFilter(FileFilterSpec matcher) {
        this.matcher=matcher;
    }
    
    @Override
    public boolean accept(File f) {
        return matcher.acceptsFile(f);
    }
    
    @Override
    public String getDescription() {
        return matcher.getDescription();
    }
    
    /**
     * Get the {@link FileFilterSpec} that performs the matching.
     * 
     * @return the matcher
     */
    public FileFilterSpec getMatcher() {
        return matcher;
    }

}
