final class CounterPanel {
    int index = 0;
    int secondIndex = 0;
    int thirdIndex = 0;
    int fourthIndex = 0;
    int selectedId = 0;
    int tileCount = 0;
    ConfigFlags host;
    int[] firstRow;
    int[] secondRow;
    int[] thirdRow;
    int[] fourthRow;
    public static int phase;


    CounterPanel(ConfigFlags host) {
        this.host = host;
        // phase is static, so every new panel starts again from the builder (phase 0).
        phase = 0;
    }
}
