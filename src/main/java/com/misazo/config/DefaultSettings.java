package com.misazo.config;

/**
 * Default values of the application settings.
 */
public class DefaultSettings {

    /**
     * Names of the properties files of previous versions, newest first.
     */
    public static final String[] PREVIOUS_PROPS_FILES = { ".MisaZo2.3.props" };
}
