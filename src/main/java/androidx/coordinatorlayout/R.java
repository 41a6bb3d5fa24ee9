package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class id {
        public static int bottom = 0x7f080044;
        public static int end    = 0x7f08005f;
        public static int left   = 0x7f080072;
        public static int none   = 0x7f08007c;
        public static int right  = 0x7f080088;
        public static int start  = 0x7f0800ac;
        public static int top    = 0x7f0800c8;

        private id() {}
    }

    public static final class attr {
        public static int coordinatorLayoutStyle  = 0x7f030067;
        public static int keylines                 = 0x7f0300a3;
        public static int layout_anchor            = 0x7f0300a7;
        public static int layout_anchorGravity     = 0x7f0300a8;
        public static int layout_behavior          = 0x7f0300a9;
        public static int layout_dodgeInsetEdges   = 0x7f0300aa;
        public static int layout_insetEdge         = 0x7f0300ab;
        public static int layout_keyline           = 0x7f0300ac;
        public static int statusBarBackground      = 0x7f0300f2;

        private attr() {}
    }

    public static final class styleable {

        public static int[] CoordinatorLayout = {
            0x7f0300a3,
            0x7f0300f2
        };
        public static int CoordinatorLayout_keylines         = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;

        public static int[] CoordinatorLayout_Layout = {
            0x010100b3,
            0x7f0300a7,
            0x7f0300a8,
            0x7f0300a9,
            0x7f0300aa,
            0x7f0300ab,
            0x7f0300ac
        };
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor           = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity    = 2;
        public static int CoordinatorLayout_Layout_layout_behavior         = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges  = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge        = 5;
        public static int CoordinatorLayout_Layout_layout_keyline          = 6;

        private styleable() {}
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 0x7f0f016b;

        private style() {}
    }
}
