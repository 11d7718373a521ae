package com.misazo.ui;

/**
 * File filter for SVG images.
 */
class SvgFileType extends FileExtensionFilter
{
    public SvgFileType()
    {
        // Matches only files ending in .svg.
        super("SVG (Scalable Vector Graphics) files",".svg");
    }
}
