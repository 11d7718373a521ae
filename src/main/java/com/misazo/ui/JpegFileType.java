package com.misazo.ui;

/**
 * File filter for Jpeg files
 */
class JpegFileType extends FileExtensionFilter
{
    JpegFileType()
    {
        // Accepts both .jpg and .jpeg under one description.
        super("JPEG images",".jpg",".jpeg");
    }
}
