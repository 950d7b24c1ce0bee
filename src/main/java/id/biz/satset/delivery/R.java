package id.biz.satset.delivery;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_app = 2130771968;
    }

    public static final class style {
        public static final int AppTheme = 2130837504;
    }
}
