package com.misazo.ui;

/**
 * File filter for XMI files.
 */
class DefaultFileFilter extends FileExtensionFilter
{
    DefaultFileFilter()
    {
        super("XMI files",".xmi");
    }
}
