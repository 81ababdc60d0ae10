package co.priletor.crew;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        private layout() {}
    }

    public static final class id {
        public static int btnScanQr         = 0x7f09005c;
        public static int btnPasteOffer     = 0x7f09005a;
        public static int btnShowRecovery   = 0x7f09005d;
        public static int btnRefreshDevices = 0x7f09005b;
        public static int btnApproveSas     = 0x7f090058;
        public static int btnCancelSas      = 0x7f090059;
        public static int sasCard           = 0x7f090156;
        public static int tvSasCode         = 0x7f0901c3;
        public static int tvStatus          = 0x7f0901c4;
        public static int tvRootPub         = 0x7f0901c2;
        public static int tvAccountId       = 0x7f0901bf;
        public static int tvPendingDevice   = 0x7f0901c1;
        public static int tvDevicesList     = 0x7f0901c0;
        private id() {}
    }

    public static final class style {
        public static int Theme_CrewRoot = 0x7f110221;
        private style() {}
    }
}
