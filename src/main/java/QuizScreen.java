/**
 * The statistics table. MainGame fills, draws and drives it; state 0 builds the table, 1 shows
 * it and 2 closes it.
 */
final class QuizScreen {
    /**
     * Static, so it is shared across tables; each new table resets it.
     */
    public static int state;
    ConfigFlags host;
    int[] labelIds;
    int[] scoreTotals;
    int[] levelValues;
    int arrowWidth;
    boolean showTotals = false;

    QuizScreen(ConfigFlags host) {
        this.host = host;
        // The previous visit left state at 2.
        state = 0;
    }

    /**
     * Sum of all best scores; an empty array gives 0.
     */
    static int totalOf(int[] bestScores) {
        int total = 0;
        for (int i = 0; i < bestScores.length; ++i) {
            total += bestScores[i];
        }
        return total;
    }

    /** The level column shows the number of levels cleared. */
    static int levelOf(int unlockedLevel) {
        return unlockedLevel;
    }
}
