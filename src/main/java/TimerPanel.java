final class TimerPanel {
    int testCursor = 0;
    int skillCursor = 0;
    int gameCursor = 0;
    int gameCount = 0;
    int selectedId = 0;
    int page = 0;
    int topCursor = 0;
    ConfigFlags host;
    int[] topItems;

    int[] testItems;
    int[] skillItems;
    int[] gameItems;
    int[] howItWorksPages;
    public static int phase;
    int[][] frameRects = {{0, 0, 21, 21}, {0, 21, 21, 21}, {0, 42, 21, 21}, {21, 0, 21, 21}};


    TimerPanel(ConfigFlags host) {
        this.host = host;
        // phase is static, so constructing any panel restarts it for every instance.
        phase = 0;
    }
}
