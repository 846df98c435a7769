final class TimerPanel {
    int countX = 0;
    int countY = 0;
    int frame = 0;
    int tick = 0;
    int index = 0;
    int phase = 0;
    int offset = 0;
    ConfigFlags host;
    int[] pixels;

    int[] xs;
    int[] ys;
    int[] widths;
    int[] heights;
    public static int counter;
    int[][] frameRects = {{0, 0, 21, 21}, {0, 21, 21, 21}, {0, 42, 21, 21}, {21, 0, 21, 21}};


    TimerPanel(ConfigFlags host) {
        this.host = host;
        // counter is static, so constructing any panel restarts it for every instance.
        counter = 0;
    }
}
