package ru.prinoto.stickman.editor2;

/**
 * Paths the application writes here once at start-up for code that can't reach StickmanApp.
 */
public class AppStatic {

    /**
     * Each field stays null until the application assigns it.
     */
    public static String APP_DIR;

    public static String INTERNAL_UTIL_DIR;

    public static String EXTERNAL_UTIL_DIR;

    public static String TEMPLATES_DIR;

    public static String CUSTOM_ITEMS_DIR;

    public static String CUSTOM_ITEMS_DIR_RO;
}
