// Stand-in for the Facebook SDK (com.facebook.internal): the theme of Facebook's web dialogs.
package com.facebook.internal;

public class WebDialog {
    private static int webDialogTheme;

    public static void setWebDialogTheme(int theme) {
        webDialogTheme = theme;
    }

    public static int getWebDialogTheme() {
        return webDialogTheme;
    }
}
