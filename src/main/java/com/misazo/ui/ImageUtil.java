package com.misazo.ui;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * This class provides utility functions to load images and icons
 * shared among several GUI components.
 */
class ImageUtil {

    /** Common insets for buttons. */
    static final Insets BUTTON_INSETS = new Insets(2,4,2,4);

    /** Path under which icons are stored. */
    private static final String IMAGE_PATH = "/com/misazo/resources/images/";
    
    /** Icon cache. Keys are icon file names, values are ImageIcons. */
    private final static HashMap<String,ImageIcon> iconCache = new HashMap<String,ImageIcon>();
    
    /** The MisaZo logo. */
    final static String LOGO_ICON = "logo.gif";

    /** Error icon. */
    final static String ERROR_ICON = "error.gif";

    /** Settings icon. */
    final static String SETTINGS_ICON = "settings.gif";

    /** Open icon. */
    final static String OPEN_ICON = "open.gif";

    /** Save icon. */
    final static String SAVE_ICON = "save.gif";

    /** Preferences icon. */
    final static String PREFS_ICON = "prefs.gif";

    /** Recalculate icon. */
    final static String RECALC_ICON = "recalc.gif";

    /** Check icon. */
    final static String CHECK_ICON = "check.gif";
    
    /** Table icon. */
    final static String TABLE_ICON = "table.gif";
    
    /** Save dataset icon. */
    final static String SAVE_DS_ICON = "saveds.gif";

    /** Filter icon. */
    final static String FILTER_ICON = "filter.gif";

    /** Help icon. */
    final static String HELP_ICON = "help.gif";    

    /** Previous icon. */
    final static String PREV_ICON = "prev.gif";
    
    /** Next icon. */
    final static String NEXT_ICON = "next.gif";

    /** First icon. */
    final static String FIRST_ICON = "first.gif";
    
    /** Last icon. */
    final static String LAST_ICON = "last.gif";
    
    /** Up icon. */
    final static String UP_ICON = "up.gif";
    
    /** Down icon. */
    final static String DOWN_ICON = "down.gif";
    
    /** Tree icon with closed nodes. */
    final static String TREE_CLOSED_ICON = "hcclose.gif";
    
    /** Tree Icon with opened nodes. */
    final static String TREE_OPEN_ICON = "hcopen.gif";
    
    /** Tree leaf icon. */
    final static String TREE_LEAF_ICON = "hleaf.gif";
    
    /** History back icon. */
    final static String HIST_BACK_ICON = "histback.gif";
    
    /** History forward icon. */
    final static String HIST_FORWARD_ICON = "histforw.gif";
    
    /** Mapping icon. */
    final static String MAPPING_ICON = "mapping.gif";
    
    /** Plus icon. */
    final static String PLUS_ICON = "plus.gif";

    /** Minus icon. */
    final static String MINUS_ICON = "minus.gif";
    
    /** Wider icon. */
    final static String WIDER_ICON = "wider.gif";

    /** Narrower icon. */
    final static String NARROW_ICON = "narrow.gif";

    /** Entity leaf icon. */
    final static String ELEAF_ICON = "eleaf.gif";

    /** Entity branch icon. */
    final static String EBRANCH_ICON = "ebranch.gif";

    /** Relation branch icon. */
    final static String RBRANCH_ICON = "rbranch.gif";

    /** Cyclic branch icon. */
    final static String CYCBRANCH_ICON = "ecycbranch.gif";

    /** Histogram icon. */
    final static String HISTOGRAM_ICON = "histogram.gif";

    /** Kiviat icon. */
    final static String KIVIAT_ICON = "kiviat.gif";

    /** Close view icon. */
    final static String CLOSE_VIEW_ICON = "closeview.gif";

    /** Splash screen image. */
    final static String SPLASH_IMAGE = "splash.jpg";

    /**
     * Return a URL pointing to the given resource.
     * 
     * @param path    The resource path. 
     * @return The URL or Null, if not found.
     */
    static URL getResource(String path) {
        // The path is resolved relative to this class, so a leading slash makes it absolute within
        // the classpath.
        return ImageUtil.class.getResource(path);
    }
    
    /**
     * Load the specified image and scale it to the preferred size.
     * 
     * @param iconFile    The file containing the image.
     * @param preferredSize  The preferred image size; sizes up to 16 keep the actual size.
     * @return The loaded image.
     */
    static Image loadImage(String iconFile, int preferredSize) {
        BufferedImage img;
        try {
            // A missing resource yields a null URL here; a read failure becomes an unchecked
            // exception carrying the file name.
            img = ImageIO.read(getResource(IMAGE_PATH + iconFile));
        } catch (IOException e) {
            throw new RuntimeException("Could not load image " + iconFile, e);
        }
        // Sizes up to 16 keep the image as stored; larger sizes scale by size/16, so 24 gives a
        // factor of 1.5 and a 16x16 icon becomes 24x24.
        if (preferredSize <= 16) {
            return img;
        } else {
            return scaleImage(img, preferredSize / 16.0f);
        }
    }
    
    /**
     * Return a cached icon with the given file name from the classpath.
     * If the icon is loaded for the first time, it is resized according
     * to the given preferred size.
     *  
     * @param iconFile    The icon's file name.
     * @param preferredSize    The preferred icon size.
     * @return The cached icon.
     */
    static ImageIcon getCachedIcon(String iconFile, int preferredSize) {
        // The cache is keyed by file name only, so the size of the first request wins; later calls
        // with another size get the cached icon until clearIconCache runs.
        ImageIcon icon = iconCache.get(iconFile);
        if (icon == null) {
            icon = new ImageIcon(loadImage(iconFile, preferredSize));
            iconCache.put(iconFile, icon);
        }
        return icon;
    }

    /**
     * Return a cached icon with the given file name from the classpath.
     * If the icon is loaded for the first time, it is resized according
     * to the saved font size.
     *  
     * @param iconFile    The icon's file name.
     * @return The cached icon.
     */
    static ImageIcon getIcon(String iconFile) {
        // The icon size follows the saved font size, so icons scale with the user's chosen font.
        return getCachedIcon(iconFile, UiUtils.savedIconSize()); 
    }

    /**
     * Flush the icon cache.
     */
    final static void clearIconCache() {
        // Clearing lets icons be reloaded at a new size, for example after the font size changes.
        iconCache.clear();
    }
    
    /**
     * Create a new image by scaling the old one. The image width
     * is scaled by the given factor, the image height is scaled
     * by the same factor in proportion to the image width.
     * 
     * @param img    The original image.
     * @param scale    The scale factor.
     * @return The scaled image instance.
     */
    private static BufferedImage scaleImage(BufferedImage img, float scale) {
        // Both dimensions use the same factor, so a 16x12
        // image at 1.5 becomes 24x18.
        int w = img.getWidth();
        int scaledH = Math.round(img.getHeight() * scale);
        int scaledW = Math.round(w * scale);
        int transp = img.getTransparency();
        // Opaque images get an RGB buffer, all others ARGB, so transparency survives scaling.
        int type = (transp == Transparency.OPAQUE) ?
                BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        BufferedImage scaled = new BufferedImage(scaledW, scaledH, type);
        Graphics2D g = scaled.createGraphics();
        // Bicubic interpolation keeps enlarged icons smooth rather than blocky.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(img, 0, 0, scaledW, scaledH, null);
        g.dispose();
        return scaled;
    }    
    
}
