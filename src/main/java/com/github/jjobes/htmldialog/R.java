package com.github.jjobes.htmldialog;

public final class R {
    public static final class id {
        /** Value is 0x7f0d00d9. */
        public static final int progressBar = 0x7f0d00d9;
        /** Value is 0x7f0d00d8. */
        public static final int webView = 0x7f0d00d8;
    }
    public static final class layout {
        /** Value is 0x7f04002f. */
        public static final int html_fragment = 0x7f04002f;
    }
    public static final class style {
        /** Value is 0x7f0a000b. */
        public static final int AppBaseTheme = 0x7f0a000b;
        /** Value is 0x7f0a000c. */
        public static final int AppTheme = 0x7f0a000c;
    }
}
