package com.misazo.ui;

/**
 * File filter for XML files.
 */
class XmiFileFilter extends FileExtensionFilter
{
    XmiFileFilter()
    {
        // Matches only files ending in .xml.
        super("XML files",".xml");
    }
}
