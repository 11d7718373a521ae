package com.misazo.ui;

/**
 * File filter for XMI files.
 */
class DefaultFileFilter extends ExtensionFileFilter
{
    DefaultFileFilter()
    {
        super("XMI files",".xmi");
    }
}
