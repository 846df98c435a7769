final class CounterPanel {
    int topCursor = 0;
    int exerciseCursor = 0;
    int testCursor = 0;
    int gameCursor = 0;
    int selectedId = 0;
    int gameCount = 0;
    ConfigFlags host;
    int[] topItems;
    int[] exerciseItems;
    int[] testItems;
    int[] gameItems;
    /**
     * Static, so every panel shares it.
     */
    public static int phase;


    CounterPanel(ConfigFlags host) {
        this.host = host;
        // phase is static, so every new panel starts again from the builder (phase 0).
        phase = 0;
    }
}
