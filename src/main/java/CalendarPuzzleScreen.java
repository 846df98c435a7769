/*
 * Shows a scrollable line graph of the per-day values held in the shared dayStates array, either
 * day by day within one Monday-to-Sunday week or as weekly averages across all recorded weeks. The
 * constructor finds the last recorded day, lines it up with today's weekday from the system
 * calendar, builds the weekly averages and picks a starting state. After that, update advances the
 * state machine and the rise and fade counters, paint draws the view for the current state, and
 * handleKey switches views or moves a cursor. The daily position lives in selectedDay, rangeStart,
 * rangeEnd, markOffset, lastColumn and weekdayPos, and the weekly position in cursorIndex,
 * cursorColumn, viewOffset, viewStart, viewEnd and viewLast; the step and move methods keep each
 * group consistent. dayStates must hold at least one entry before construction, and
 * releaseResources frees the images and fonts the constructor loads.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

public final class CalendarPuzzleScreen {

    /**
     * Screen size is read from Config once, when the class is initialised. Every layout formula
     * below uses these copies and keeps the bottom 17 pixels out of the graph area.
     */
    private static int screenWidth = Config.screenWidth;
    private static int screenHeight = Config.screenHeight;
    /**
     * Countdown for state 4, starting at 3000 and reduced by each update's delta. The message in
     * paint shows only while it is not negative.
     */
    private long messageTime;
    /**
     * Starts at 100 and loses 5 per update in states 5 and 6, so those states last 20 updates;
     * update tests for exactly 0. drawMarks also reads it to grow the newest line segment in state
     * 5.
     */
    private int transitionTimer;
    /**
     * Copy of the constructor flag; only the constructor reads it, to choose between the graph
     * states and the new-entry states.
     */
    private boolean animateNewEntry;
    /**
     * Days per month for a common year; getWeekOfYear adds the leap day itself.
     */
    private static int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * Week number shown under the daily view. stepBackward and stepForward change it by one when
     * paging and wrap it within 1..52.
     */
    private int currentWeek;
    /**
     * Base for the weekly view's column labels. moveBackward and moveForward shift it by 7 per
     * page and wrap it by 52.
     */
    private int weekLabelOffset;
    /**
     * One average per calendar week, oldest first, from the week holding day 0 up to the week
     * holding the last recorded day. It is empty when day 0 is unrecorded.
     */
    private byte[] weekAverages = new byte[0];
    /**
     * Weekly view column (0..6) of the highlighted week.
     */
    private int cursorColumn;
    /**
     * Index into weekAverages of the highlighted week; paint prints its value on the large mark.
     */
    private int cursorIndex;
    /**
     * First and last used columns of the weekly view. A page that ends at column 6 with fewer than
     * 7 weeks pushes viewStart right, and a page that starts at column 0 with fewer weeks pulls
     * viewEnd left.
     */
    private int viewStart;
    private int viewEnd;
    /**
     * Index of the week drawn in column viewStart, so column c shows weekAverages[viewOffset + c -
     * viewStart].
     */
    private int viewOffset;
    /**
     * Index of the week drawn in column viewEnd. Reaching it with the cursor makes moveForward
     * turn the page, as reaching viewOffset does in moveBackward.
     */
    private int viewLast;
    /**
     * Index into dayStates of the highlighted day in the daily view.
     */
    private int selectedDay;
    /**
     * Column (0 = Monday .. 6 = Sunday) of selectedDay; drawMarks puts the large mark where the
     * column equals it.
     */
    private int weekdayPos;
    /**
     * Last used column of the daily page; it is below 6 only for a page cut short at todayIndex.
     */
    private int lastColumn;
    /**
     * First used column of the daily page; it is above 0 only on the earliest page, when day 0 is
     * not a Monday. Column c shows day rangeStart + c - markOffset.
     */
    private int markOffset;
    /**
     * First and last dayStates indices on the current daily page; stepping past either one turns
     * to another week.
     */
    private int rangeStart;
    private int rangeEnd;
    /**
     * Index of the last recorded day, which is taken as today; the daily view never steps past it.
     */
    private int todayIndex;
    /**
     * animStep climbs to animTarget, the percentage of each background image that has risen into
     * view. fadeStep then climbs to fadeTarget, the percentage of decoration sprites drawn. Both
     * advance by one per update in states 1 and 2.
     */
    private int animStep;
    private int animTarget;
    private int fadeStep;
    private int fadeTarget;
    /**
     * True when there is nothing to plot. The plot is then left out and the cursor keys do
     * nothing.
     */
    private boolean noMarks;
    /**
     * Per-day values shared with the rest of the program, index 0 being the earliest day.
     * findLastMarkedDay treats the first -1 as the end of the recorded days. A recorded 0 gets no
     * point and does not count in averages. A value v is plotted v tenths of the graph height
     * above the graph's bottom.
     */
    public static int[] dayStates;
    /**
     * String ids of the seven weekday labels, one per column from Monday, drawn under the daily
     * view.
     */
    private final int[] weekdayChars;
    /**
     * Pairs of {Calendar.DAY_OF_WEEK value, column}. Calendar counts from Sunday = 1, and the
     * table moves Sunday to column 6 so weeks run Monday to Sunday.
     */
    private final int[][] weekdayMap;
    /**
     * Lookup curves read by interpolate for animTarget; the static block fills them.
     */
    private static int[] earlyRiseCurve;
    private static int[] lateRiseCurve;
    /**
     * Counts paints. Arrows show while blinkCounter % 30 is below 15, so they blink on and off
     * every 15 frames.
     */
    private int blinkCounter;
    /**
     * Source rectangles are {x, y, width, height} inside their images. frameRects holds four
     * corners, then the top edge, bottom edge and side tiles. ornamentRects has one title ornament
     * per view, footerRects and headerRects are left cap, tiling middle and right cap, arrowRects
     * are the left and right page arrows, and markRects are the small point mark and the large
     * highlighted mark.
     */
    private final int[][] frameRects;
    private final int[][] ornamentRects;
    private final int[][] footerRects;
    private final int[][] arrowRects;
    private final int[][] markRects;
    private final int[][] headerRects;
    /**
     * Frames for the corner and right decoration groups; the third field of a coordinate triple
     * picks the row.
     */
    private final int[][] cornerSpriteRects;
    private final int[][] rightSpriteRects;
    /**
     * Frames for the left and middle decoration groups, which both draw from image 54.
     */
    private final int[][] spriteRects = {
        {0, 6, 5, 4},
        {5, 4, 7, 6},
        {13, 2, 8, 8},
        {22, 0, 12, 10}
    };;
    /**
     * Decoration positions as {x, y, frame}. x and y are relative to the image each group rides
     * on, so the sprites rise or slide with it.
     */
    private int[][] leftSpriteCoords;
    private int[][] middleSpriteCoords;
    private int[][] rightSpriteCoords;
    private int[][] cornerSpriteCoords;
    /**
     * Static, so it is shared by every instance. 0 draws the weekly layout with no updates or
     * keys, 1 is the weekly view, 2 the daily view, 3 leaves for screen 26, 4 shows a message over
     * the daily graph, 5 grows the newest line, 6 pauses before the weekly view and 7 runs a page
     * through MainGame.
     */
    private static int currentState;
    /**
     * State to return to when state 7 ends on key 8192.
     */
    private int pendingState;

    /**
     * Integer square root of |n| by Newton's step x = (a/x + x)/2, starting from a/2. The loop
     * keeps stepping until the counter i catches up with the shrinking estimate. For 810000 the
     * estimate settles at 900 and stays there.
     */
    private static int sqrt(int n) {
        int a = Math.abs(n);
        int x = a >> 1;
        for (int i = 0; i < x;) {
            x = (a / x + x) >> 1;
            i++;
        }

        return x;
    }

    /**
     * Piecewise-linear lookup: the range lower..upper is spread evenly over the entries of arr,
     * and x is blended between the two neighbouring entries. Example with earlyRiseCurve (16
     * entries, range 0..30) and x = 15: i = 15*15/30 = 7, r1 = 225 - 210 = 15, r2 = 15, so the
     * result is (15*68 + 15*70)/30 = 69.
     */
    private static int interpolate(int x, int[] arr, int lower, int upper) {
        // Index of the entry at or below x; with 16 entries over 0..30, each entry covers 2 units
        // of x.
        int i = (x - lower) * (arr.length - 1) / (upper - lower);
        int next = i + 1;
        if (i < 0) {
            return arr[0];
        }
        // Near the top of the range this clamps to the second-to-last entry rather than the last.
        // For earlyRiseCurve that gives 78 once x reaches 28. For lateRiseCurve the last two entries
        // are both 100, so the top is 100 either way.
        if (next >= arr.length - 1) {
            return arr[arr.length - 2];
        }
        // r1 is the distance past entry i scaled by (upper - lower), and r2 the rest of the way to
        // entry next, so the two weights always add up to upper - lower.
        int r1 = (x - lower) * (arr.length - 1) - i * (upper - lower);
        int r2 = (upper - lower) - r1;
        return ((r2 * arr[i]) + (r1 * arr[next])) / (r1 + r2);
    }

    /**
     * Counts the calendar weeks that days 0..selectedDay touch. It walks back one day at a time
     * from weekdayPos and starts a new week each time the column wraps past Monday. Example:
     * selectedDay 10 on a Wednesday (column 2) wraps after 3 and after 10 steps, giving 3 weeks:
     * day 0 is a Sunday, days 1..7 form one week and days 8..10 the next.
     */
    private int countWeeks() {
        int weeks = 1;
        int weekday = weekdayPos;
        for (int day = selectedDay; day != 0;) {
            weekday--;
            day--;
            if (weekday == -1) {
                weekday = 6;
                weeks++;
            }
        }

        return weeks;
    }

    /**
     * Clips to the graph area above the bottom 17-pixel strip and paints it white. The clip stays
     * in force for the drawing that follows until a later resetClip.
     */
    private static void clearGraphArea(Graphics g) {
        GameScreen3.setClip(g, 0, 0, screenWidth, screenHeight - 17);
        g.setColor(255, 255, 255);
        GameScreen3.fillRect(g, 0, 0, screenWidth, screenHeight - 17);
    }

    /**
     * Rough week of the year from the system calendar: the days in earlier months, plus a leap day
     * after February, plus the day of the month, divided by 7 and counted from 1. Example: 10
     * March of a leap year gives 31 + 28 + 1 + 10 = 70, so week 11.
     */
    private static int getWeekOfYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.get(5);
        // Calendar field 2 is MONTH, counted from 0 for January; field 1 is YEAR and field 5 is
        // DAY_OF_MONTH.
        int month = calendar.get(2);
        int dayOfYear = 0;
        // Adds the lengths of the months before the current one.
        for (int k = 0; k < month; dayOfYear += daysInMonth[k++]);
        int year = calendar.get(1);
        // Gregorian rule: divisible by 400, or by 4 but not by 100.
        int leapYear = ((year % 400) == 0) | (((year % 4) == 0) & ((year % 100) != 0)) ? 1 : 0;
        if (leapYear != 0 && month > 1) {
            dayOfYear++;
        }
        dayOfYear += calendar.get(5);
        int week = dayOfYear / 7;
        return ++week;
    }

    /**
     * Returns the index just before the first -1, which is the last recorded day. It returns 0
     * when even day 0 is unrecorded, and 89 (the last index of fillDays' 90-entry array) when no
     * entry is -1.
     */
    private static int findLastMarkedDay() {
        for (int i = 0; i < dayStates.length; i++) {
            if (dayStates[i] == -1) {
                if (i == 0) {
                    return i;
                }
                return i - 1;
            }
        }

        return 89;
    }

    private int getWeekdayIndex() {
        Calendar calendar = Calendar.getInstance();
        // Field 7 is Calendar.DAY_OF_WEEK; the table turns today's value into this screen's
        // Monday-first column.
        int dayOfWeek = calendar.get(7);
        for (int j = 0; j < 7; j++) {
            if (dayOfWeek == weekdayMap[j][0]) {
                return weekdayMap[j][1];
            }
        }

        return -1;
    }

    /**
     * newEntry selects the opening state. When false, the screen opens directly on a graph. When
     * true, it first runs the new-entry animation or message states 4, 5 or 6.
     */
    public CalendarPuzzleScreen(boolean newEntry) {
        // The rise and fade animations start from nothing; their targets are set at the end of the
        // constructor.
        animStep = 0;
        animTarget = 0;
        fadeStep = 0;
        fadeTarget = 0;
        noMarks = false;
        weekdayChars = (new int[]{
            293, 294, 295, 296, 297, 298, 299
        });
        weekdayMap = (new int[][]{
            {
                2, 0
            }, {
                3, 1
            }, {
                4, 2
            }, {
                5, 3
            }, {
                6, 4
            }, {
                7, 5
            }, {
                1, 6
            }
        });
        blinkCounter = 0;
        frameRects = (new int[][]{
            {
                0, 0, 13, 11
            }, {
                16, 0, 14, 11
            }, {
                0, 16, 13, 20
            }, {
                16, 16, 14, 20
            }, {
                31, 0, 13, 3
            }, {
                31, 23, 13, 13
            }, {
                46, 0, 5, 36
            }
        });
        ornamentRects = (new int[][]{
            {
                0, 0, 8, 7
            }, {
                8, 0, 8, 7
            }
        });
        footerRects = (new int[][]{
            {
                0, 0, 5, 12
            }, {
                6, 0, 26, 12
            }, {
                33, 0, 6, 12
            }
        });
        arrowRects = (new int[][]{
            {
                0, 0, 9, 13
            }, {
                9, 0, 9, 13
            }
        });
        markRects = (new int[][]{
            {
                0, 4, 13, 13
            }, {
                13, 0, 21, 22
            }
        });
        headerRects = (new int[][]{
            {
                0, 0, 13, 13
            }, {
                14, 0, 10, 13
            }, {
                25, 0, 13, 13
            }
        });
        cornerSpriteRects = (new int[][]{
            {
                0, 2, 5, 5
            }, {
                5, 1, 7, 6
            }, {
                13, 0, 8, 8
            }
        });
        rightSpriteRects = (new int[][]{
            {
                0, 2, 4, 4
            }, {
                5, 1, 5, 6
            }, {
                11, 0, 9, 8
            }
        });
        leftSpriteCoords = (new int[][]{
            {
                17, 25, 0
            }, {
                21, 46, 0
            }, {
                21, 63, 1
            }, {
                41, 52, 2
            }, {
                48, 43, 1
            }, {
                49, 55, 2
            }, {
                40, 61, 0
            }, {
                41, 75, 0
            }, {
                33, 78, 1
            }, {
                38, 92, 2
            }, {
                29, 92, 1
            }, {
                49, 95, 0
            }, {
                40, 109, 1
            }, {
                44, 121, 2
            }, {
                34, 132, 1
            }, {
                51, 135, 1
            }, {
                24, 146, 2
            }, {
                40, 143, 2
            }, {
                20, 156, 2
            }, {
                10, 126, 0
            }, {
                10, 103, 0
            }, {
                2, 92, 2
            }, {
                7, 72, 1
            }, {
                9, 57, 1
            }, {
                40, 61, 2
            }, {
                10, 126, 2
            }, {
                49, 95, 2
            }
        });
        middleSpriteCoords = (new int[][]{
            {
                61, 19, 2
            }, {
                72, 19, 1
            }, {
                70, 32, 0
            }, {
                47, 19, 0
            }, {
                30, 8, 2
            }, {
                44, 1, 1
            }, {
                23, 1, 1
            }, {
                9, 56, 2
            }, {
                5, 26, 2
            }, {
                13, 29, 2
            }, {
                0, 14, 1
            }, {
                0, 38, 0
            }, {
                44, 59, 0
            }, {
                20, 23, 0
            }, {
                33, 19, 2
            }, {
                20, 38, 2
            }, {
                26, 47, 2
            }, {
                37, 35, 1
            }, {
                9, 62, 1
            }, {
                47, 19, 2
            }, {
                44, 59, 2
            }
        });
        rightSpriteCoords = (new int[][]{
            {
                18, 13, 0
            }, {
                27, 2, 2
            }, {
                37, 19, 1
            }, {
                10, 16, 1
            }, {
                14, 33, 0
            }, {
                0, 32, 0
            }, {
                12, 0, 2
            }, {
                0, 19, 1
            }
        });
        cornerSpriteCoords = (new int[][]{
            {
                51, 18, 0
            }, {
                40, 68, 1
            }, {
                33, 65, 0
            }, {
                24, 62, 2
            }, {
                33, 56, 1
            }, {
                51, 45, 1
            }, {
                63, 51, 2
            }, {
                58, 36, 1
            }, {
                51, 31, 2
            }, {
                51, 21, 0
            }, {
                31, 23, 0
            }, {
                14, 20, 1
            }, {
                10, 23, 1
            }, {
                0, 26, 1
            }, {
                0, 14, 2
            }, {
                0, 7, 2
            }, {
                24, 10, 1
            }, {
                63, 0, 1
            }, {
                0, 48, 0
            }, {
                0, 36, 1
            }, {
                4, 0, 2
            }
        });
        pendingState = 0;
        // releaseResources frees the same image ids and fonts again.
        Sprites.ensureImage(46);
        Sprites.ensureImage(48);
        Sprites.ensureImage(49);
        Sprites.ensureImage(51);
        Sprites.ensureImage(52);
        Sprites.ensureImage(53);
        Sprites.ensureImage(56);
        Sprites.ensureImage(58);
        Sprites.ensureImage(57);
        Sprites.ensureImage(59);
        Sprites.ensureImage(60);
        Sprites.ensureImage(61);
        Sprites.ensureImage(97);
        Sprites.ensureImage(45);
        Config.prepareFonts();
        Config.loadFont(5, -1);
        Config.loadFont(1, 0);
        Config.loadFont(1, -1);
        // Both timers start fresh for each screen: messageTime serves state 4, and transitionTimer
        // serves states 5 and 6.
        messageTime = 3000L;
        transitionTimer = 100;
        animateNewEntry = newEntry;
        // The last recorded day is taken to be today. It becomes the selected day, the limit for
        // forward steps and the end of the first daily page.
        selectedDay = findLastMarkedDay();
        todayIndex = selectedDay;
        rangeEnd = selectedDay;
        // Today's weekday column, so the last recorded day sits under today's weekday; every other
        // day's column is counted back from it.
        weekdayPos = getWeekdayIndex();

        // Only the earliest page can start after column 0. With 7 or more days, the current page
        // begins on a Monday; with fewer, day 0 lands in column weekdayPos - selectedDay. Example:
        // selectedDay 3 on a Saturday (column 5) puts day 0 in column 2.
        if (selectedDay > 6) {
            markOffset = 0;
        } else {
            markOffset = weekdayPos - selectedDay;
            if (markOffset < 0) {
                markOffset = 0;
            }
        }

        // lastColumn equals weekdayPos here, because the page holding today ends at today's
        // column.
        lastColumn = getWeekdayIndex();
        // rangeStart is the day in column 0 of today's week, or day 0 when that week began before
        // recording did. Example: selectedDay 10 on a Wednesday (column 2) gives rangeStart 8.
        if (selectedDay >= 6) {
            rangeStart = selectedDay - lastColumn;
        } else {
            rangeStart = selectedDay - weekdayPos;
            if (rangeStart < 0) {
                rangeStart = 0;
            }
        }

        // The footer's week number starts at the current week of the year.
        currentWeek = getWeekOfYear();

        // weekAverages stays empty unless at least one day is recorded. Every weekly-view routine
        // checks its length before indexing it.
        if (dayStates[0] != -1) {
            weekAverages = new byte[countWeeks()];
        }

        // This must follow the allocation above, because computeWeekAverages fills weekAverages by its
        // length.
        computeWeekAverages();
        // The weekly view opens on the newest week in column 6, with older weeks to its left.
        cursorColumn = 6;
        cursorIndex = weekAverages.length - 1;
        viewLast = cursorIndex;
        viewEnd = 6;
        // With fewer than 7 weeks, the oldest week sits in column 6 - cursorIndex. Example: 3
        // weeks give cursorIndex 2 and viewStart 4, so columns 4..6 show weeks 0..2.
        viewStart = viewEnd - cursorIndex;
        if (viewStart < 0) {
            viewStart = 0;
        }

        // viewOffset is the week in column viewStart. With 10 weeks it is 9 - 6 = 3, so column 0
        // shows week 3 and column 6 shows week 9; with 3 weeks it clamps to 0.
        viewOffset = viewLast - cursorColumn;
        if (viewOffset < 0) {
            viewOffset = 0;
        }

        // The weekly view's column labels are week numbers. Column 6 shows the current week, so
        // column 0 starts 7 weeks earlier; drawWeekdays adds column+1.
        weekLabelOffset = getWeekOfYear() - 7;
        // Also no marks when every recorded day (0..todayIndex) is zero and the rest unrecorded.
        noMarks = allDaysZero() || totalScore() == 0 && dayStates[todayIndex] == 0;
        // If today has no point, the daily cursor moves back to the nearest earlier day that has
        // one.
        if (!noMarks && dayStates[selectedDay] == 0) {
            stepBackward();
        }
        // The same applies to the weekly cursor when the newest week averages 0.
        if (!noMarks && weekAverages.length != 0 && weekAverages[cursorIndex] == 0) {
            moveBackward();
        }

        // Without animation the screen opens on a graph. With animation, a first-ever entry
        // (todayIndex 0) shows the state 4 message, a page with more than one counted point runs
        // the state 5 line animation, and any other case pauses in state 6 before the weekly view.
        if (!animateNewEntry) {
            if (countWeeks() == 0) {
                currentState = 2;
            } else {
                currentState = 1;
            }
        } else {
            if (todayIndex == 0) {
                currentState = 4;
            } else if (countMarks() > 1) {
                currentState = 5;
            } else {
                currentState = 6;
            }
        }

        // animTarget is the percentage the background images rise to. It is taken from the two
        // lookup curves: days 0..29 use earlyRiseCurve and later days use lateRiseCurve.
        animTarget = todayIndex < 30 ? interpolate(todayIndex, earlyRiseCurve, 0, 30)
                : interpolate(todayIndex, lateRiseCurve, 30, 100);
        animStep = 0;
        // fadeTarget is a square root scaled so that a total of 810 before today (810000 after the
        // factor of 1000 in totalScore) reaches 100. Example: a total of 81 gives sqrt(81000) =
        // 284, so 284 * 100 / 900 = 31.
        fadeTarget = sqrt(totalScore()) * 100 / sqrt(810000);
        fadeStep = 0;
    }

    /**
     * True only when every entry is exactly 0. Any -1 makes it false, so a freshly filled array
     * does not count; an empty array returns true.
     */
    public static boolean allDaysZero() {
        for (int i = 0; i < dayStates.length; i++) {
            if (dayStates[i] != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Leaves an empty array. The constructor reads dayStates[0], so fillDays or another filled
     * array must be in place before a screen is built.
     */
    public static void clearDays() {
        dayStates = new int[0];
    }

    /**
     * 90 days, each -1, meaning nothing is recorded yet.
     */
    public static void fillDays() {
        dayStates = new int[90];
        for (int i = 0; i < dayStates.length; i++) {
            dayStates[i] = -1;
        }
    }

    /**
     * Walks back from selectedDay in weekdayPos's column, adding each day to sum and counting the
     * days that are not 0. When the walk passes Monday or day 0, the week's integer average is
     * stored, the totals reset, and filling goes on from the last slot down. Zero days add nothing
     * and are not counted, so 4, 0, 6 average to 10 / 2 = 5. The loop relies on weekAverages
     * having exactly countWeeks() slots for the same selectedDay and weekdayPos.
     */
    private void computeWeekAverages() {
        byte counted = 0;
        byte sum = 0;
        int weekday = weekdayPos;
        int day = selectedDay;
        for (int week = weekAverages.length - 1; week != -1;) {
            sum += (byte) dayStates[day];
            if (dayStates[day] != 0) {
                counted++;
            }
            --weekday;
            --day;
            if (weekday == -1 || day < 0) {
                if (counted != 0) {
                    weekAverages[week] = (byte) (sum / counted);
                } else {
                    weekAverages[week] = 0;
                }
                counted = 0;
                sum = 0;
                weekday = 6;
                week--;
            }
        }

    }

    /**
     * Moves the weekly cursor one week earlier. Inside a page it shifts one column. At the page's
     * first week it turns the page: a full 7 weeks ending at column 6 when at least 7 weeks lie
     * before, otherwise weeks 0..cursorIndex in columns viewStart..6. Example: with 10 weeks and
     * week 3 in column 0, stepping left gives cursorIndex 2 and viewStart 4, so weeks 0..2 fill
     * columns 4..6. At week 0 nothing moves.
     */
    private void moveBackward() {
        if (weekAverages.length == 0) {
            return;
        }
        if (cursorIndex == viewOffset) {
            if (cursorIndex != 0) {
                // The week labels shift back a page; values below 1 wrap by 52.
                weekLabelOffset -= 7;
                if (weekLabelOffset < 1) {
                    weekLabelOffset += 52;
                }
                if (cursorIndex / 7 != 0) {
                    viewStart = 0;
                    viewOffset -= 7;
                    cursorIndex--;
                    viewLast = cursorIndex;
                    cursorColumn = 6;
                    if (viewEnd != 6) {
                        viewEnd = 6;
                    }
                } else {
                    viewOffset = 0;
                    viewEnd = 6;
                    cursorIndex--;
                    viewLast = cursorIndex;
                    viewStart = viewEnd - cursorIndex;
                    cursorColumn = 6;
                }
            }
        } else {
            --cursorIndex;
            --cursorColumn;
        }

        // Weeks averaging 0 are skipped by recursing. If week 0 is reached on such a week, the
        // cursor turns around and moves forward instead.
        if (weekAverages[cursorIndex] == 0) {
            if (cursorIndex == 0) {
                moveForward();
                return;
            }

            moveBackward();
        }
    }

    /**
     * Moves the weekly cursor one week later and turns the page at viewLast. When at least 7 weeks
     * follow, the next page is full and the cursor is in column 0; otherwise the page holds the
     * remaining weeks in columns 0..viewEnd. Example: with 10 weeks and weeks 0..2 in columns
     * 4..6, stepping right from week 2 leaves 7 weeks, so weeks 3..9 fill columns 0..6. At the
     * last week nothing moves.
     */
    private void moveForward() {
        if (weekAverages.length == 0) {
            return;
        }
        if (cursorIndex == viewLast) {
            if (cursorIndex != weekAverages.length - 1) {
                weekLabelOffset += 7;
                if (weekLabelOffset > 52) {
                    weekLabelOffset = (0 + (weekLabelOffset - 52));
                }
                if (weekAverages.length - 1 - cursorIndex >= 7) {
                    viewStart = 0;
                    viewEnd = 6;
                    cursorIndex++;
                    viewOffset = cursorIndex;
                    viewLast = viewOffset + 6;
                    cursorColumn = 0;
                } else {
                    cursorIndex++;
                    viewStart = 0;
                    viewOffset = cursorIndex;
                    viewLast = weekAverages.length - 1;
                    viewEnd = weekAverages.length - 1 - viewOffset;
                    cursorColumn = 0;
                }
            }
        } else {
            cursorIndex++;
            cursorColumn++;
        }

        // Zero-average weeks are skipped the same way; on the last week the cursor turns back
        // instead.
        if (weekAverages[cursorIndex] == 0) {
            if (cursorIndex == weekAverages.length - 1) {
                moveBackward();
                return;
            }

            moveForward();
        }
    }

    /**
     * Advances the state machine once per frame. delta is used only by state 4 and by MainGame's
     * page in state 7.
     */
    public final void update(long delta) {

        switch (currentState) {
            case 1:
            case 2:
                // The background rise finishes before the sprite fade begins, one step per update.
                if (animStep < animTarget) {
                    animStep++;
                } else if (fadeStep < fadeTarget) {
                    fadeStep++;
                }
                break;
            case 4:
                // State 4 shows its message until messageTime (3000, in the units of delta) runs
                // out, then changes to the daily view.
                if (messageTime >= 0L) {
                    messageTime -= delta;
                } else {
                    currentState = 2;
                }
                break;
            case 0:
                break;
            case 5:
                transitionTimer -= 5;
                if (transitionTimer == 0) {

                    // When the line animation ends, the newest value is compared with the latest
                    // earlier day on the same page that is neither 0 nor -1. A rise leads to the
                    // state 4 message; anything else, including no earlier day, leads to the daily
                    // view.
                    int newest = dayStates[rangeEnd];
                    boolean rose = false;
                    for (int day = rangeEnd - 1; day >= rangeStart;) {
                        if (dayStates[day] != 0 && dayStates[day] != -1) {
                            rose = newest > dayStates[day];
                            break;
                        }
                        day--;
                    }

                    if (rose) {
                        currentState = 4;
                    } else {
                        currentState = 2;
                    }
                }
                break;
            case 6:
                // State 6 is a pause of the same 20 updates before the weekly view.
                transitionTimer -= 5;
                if (transitionTimer == 0) {
                    currentState = 1;
                }
                break;
            case 7:
                MainGame.updatePage(delta);
                break;
            case 3:
                // Key 8192 sets state 3 in the graph views, and the next update hands control to
                // screen 26.
                MainGame.setScreen(26);
                break;
        }
    }

    /**
     * Draws the current state. The graph states draw from back to front: the fill, the rising
     * images and sprites, the grid, the plot, the labels, the title, the frame, the footer and the
     * column labels, then the soft keys. GameScreen3's offsets are zeroed for drawing and restored
     * at the end; states 6 and 7 and unknown states return before the restore and do not change
     * them here.
     */
    public final void paint(Graphics g) {
        int oldOffsetY = GameScreen3.offsetY;
        int oldOffsetX = GameScreen3.offsetX;

        switch (currentState) {
            case 2:
            case 1:
            case 0:

                GameScreen3.offsetY = 0;
                GameScreen3.offsetX = 0;
                GameScreen3.resetClip(g);

                // The dark fill is drawn before clearGraphArea narrows the clip. That covers the whole
                // graph area even when clearGraphArea's clip is offset.
                g.setColor(57, 51, 64);
                g.fillRect(0, 0, Config.screenWidth, Config.screenHeight - 17);
                clearGraphArea(g);
                drawLeftImage(g);
                drawRightImage(g);
                drawTopCorner(g);
                drawMiddleImage(g);
                drawSprites(g);

                drawBackgroundGrid(g);
                // The plot is left out when day 0 is unrecorded or when there is nothing to plot.
                if (dayStates[0] != -1 && !noMarks) {
                    if (currentState == 2) {
                        drawMarks(g);
                        // The page arrows sit 17 pixels above the graph's bottom edge and blink
                        // with blinkCounter. The left arrow appears when an earlier page exists,
                        // and the right arrow when a later day up to index 89 has a positive
                        // value.
                        int arrowX = 7;
                        int arrowY = screenHeight - 17 - 17;
                        int arrowAnchor = Graphics.BOTTOM | Graphics.LEFT;
                        blinkCounter++;
                        if (blinkCounter % 30 < 15) {
                            if (rangeStart != 0) {
                                GameScreen3.drawRegion(g, Sprites.getImage(60), arrowRects[0][0], arrowRects[0][1], arrowRects[0][2], arrowRects[0][3], 0, arrowX, arrowY, arrowAnchor);
                            }
                            arrowX = screenWidth - 7;
                            arrowAnchor = Graphics.BOTTOM | Graphics.RIGHT;
                            boolean laterDayRated;
                            laterDaySearch:
                            {
                                for (int day = rangeEnd + 1; day < 90; day++) {
                                    if (dayStates[day] > 0) {
                                        laterDayRated = true;
                                        break laterDaySearch;
                                    }
                                }

                                laterDayRated = false;
                            }
                            if (laterDayRated) {
                                GameScreen3.drawRegion(g, Sprites.getImage(60), arrowRects[1][0], arrowRects[1][1], arrowRects[1][2], arrowRects[1][3], 0, arrowX, arrowY, arrowAnchor);
                            }
                        }
                    } else {

                        GameScreen3.selectFontDefaultColor(5);
                        g.setColor(255, 133, 0);
                        // Weekly plot: column c shows weekAverages[viewOffset + c - viewStart] at
                        // y = graph height minus average × height / 10, plus 17. Columns are
                        // visited from right to left, and each nonzero week is joined to the
                        // previous nonzero one; the leftmost used column has no line to its left.
                        for (int column = viewEnd; column >= viewStart; column--) {
                            if (weekAverages[viewOffset + column - viewStart] != 0 && column != viewStart) {
                                if (weekAverages[viewOffset + (column - 1) - viewStart] != 0) {
                                    // Three parallel lines at y offsets -1, 0 and +1 ((lineOffset*130)/100
                                    // truncates to those) give a 3-pixel-thick line.
                                    for (int lineOffset = -1; lineOffset < 2; lineOffset++) {
                                        GameScreen3.drawLine(g, 15 + column * screenWidth / 7, (screenHeight - 17) - (weekAverages[viewOffset + (column - viewStart)] * (screenHeight - 17)) / 10 + (lineOffset * 130) / 100 + 15 + 2, 15 + ((column - 1) * screenWidth) / 7, (screenHeight - 17) - (weekAverages[viewOffset + ((column - viewStart) - 1)] * (screenHeight - 17)) / 10 + (lineOffset * 130) / 100 + 15 + 2);
                                    }

                                } else {
                                    // The week just before is 0, so gap grows from 2 until a
                                    // nonzero week is found. The line is drawn only if that week's
                                    // index is not negative and column - gap is not below 0.
                                    int gap = 2;
                                    for (; column + viewOffset - gap - viewStart >= 0 && weekAverages[column + viewOffset - gap - viewStart] == 0; gap++);
                                    int inView = 1;
                                    if ((column + viewOffset - gap - viewStart < 0) | (column + viewOffset - gap < viewOffset)) {
                                        inView = 0;
                                    }
                                    for (int lineOffset = -1; lineOffset < 2 && inView != 0; lineOffset++) {
                                        GameScreen3.drawLine(g, 15 + column * screenWidth / 7, (screenHeight - 17) - (weekAverages[viewOffset + (column - viewStart)] * (screenHeight - 17)) / 10 + (lineOffset * 130) / 100 + 15 + 2, 15 + ((column - gap) * screenWidth) / 7, (screenHeight - 17) - (weekAverages[viewOffset + ((column - viewStart) - gap)] * (screenHeight - 17)) / 10 + (lineOffset * 130) / 100 + 15 + 2);
                                    }

                                }
                            }
                            // The cursor week gets the large mark with its average printed on it;
                            // continue skips the small mark so only one mark is drawn.
                            if (column == cursorColumn) {
                                GameScreen3.drawRegion(g, Sprites.getImage(57), markRects[1][0], markRects[1][1], markRects[1][2], markRects[1][3], 0, 15 + column * screenWidth / 7, (screenHeight - 17) - (weekAverages[viewOffset + (column - viewStart)] * (screenHeight - 17)) / 10 + 15 + 2, Graphics.HCENTER | Graphics.VCENTER);
                                GameScreen3.drawNumber(g, weekAverages[cursorIndex], 15 + column * screenWidth / 7, (screenHeight - 17) - (weekAverages[viewOffset + (column - viewStart)] * (screenHeight - 17)) / 10 + 15 + 2, Graphics.HCENTER | Graphics.VCENTER);
                                continue;
                            }

                            // Weeks averaging 0 get no mark.
                            if (weekAverages[viewOffset + (column - viewStart)] == 0) {
                                continue;
                            }

                            GameScreen3.drawRegion(g, Sprites.getImage(57), markRects[0][0], markRects[0][1], markRects[0][2], markRects[0][3], 0, 15 + column * screenWidth / 7, (screenHeight - 17) - (weekAverages[viewOffset + (column - viewStart)] * (screenHeight - 17)) / 10 + 15 + 2, Graphics.HCENTER | Graphics.VCENTER);
                        }

                        int rightArrowX = screenWidth - 7;
                        int arrowY = screenHeight - 17 - 17;
                        blinkCounter++;
                        if (blinkCounter % 30 < 15) {
                            if (viewOffset > 0) {
                                GameScreen3.drawRegion(g, Sprites.getImage(60), arrowRects[0][0], arrowRects[0][1], arrowRects[0][2], arrowRects[0][3], 0, 7, arrowY, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            if (viewLast < weekAverages.length - 1) {
                                GameScreen3.drawRegion(g, Sprites.getImage(60), arrowRects[1][0], arrowRects[1][1], arrowRects[1][2], arrowRects[1][3], 0, rightArrowX, arrowY, Graphics.BOTTOM | Graphics.RIGHT);
                            }
                        }
                    }
                }
                drawValueLabels(g);
                drawTitleBar(g);
                drawFrame(g);
                // Only the daily view gets the footer plate behind its week number.
                if (currentState == 2) {
                    drawFooter(g);
                }
                drawWeekdays(g);
                GameScreen3.resetClip(g);
                GameScreen3.drawSoftKeys(g, (byte) -1, (byte) 4);
                break;
            case 6:
                return;
            case 4:
            case 5:
                GameScreen3.offsetY = 0;
                GameScreen3.offsetX = 0;
                // States 4 and 5 draw the daily graph without the dark fill, and state 4 then adds
                // the message.
                clearGraphArea(g);

                drawLeftImage(g);
                drawMiddleImage(g);
                drawRightImage(g);
                drawTopCorner(g);
                drawSprites(g);

                drawBackgroundGrid(g);
                drawMarks(g);

                drawValueLabels(g);

                drawFrame(g);
                drawTitleBar(g);
                GameScreen3.resetClip(g);
                drawFooter(g);
                drawWeekdays(g);
                GameScreen3.resetClip(g);
                GameScreen3.drawSoftKeys(g, (byte) -1, (byte) 4);
                if (currentState == 4) {
                    // The message (string 300) shows while messageTime is not negative and today's
                    // value beats the latest earlier nonzero day, looking back across all pages.
                    // If no earlier day is nonzero, previous stays -1, so any value of 0 or more
                    // counts as higher.
                    int newest = dayStates[rangeEnd];
                    int previous = -1;
                    for (int day = rangeEnd - 1; day >= 0;) {
                        if (dayStates[day] == 0) {
                            day--;
                        } else {
                            previous = dayStates[day];
                            break;
                        }
                    }

                    if (newest > previous && messageTime >= 0L) {
                        GameScreen3.drawButton(g, 300, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                break;
            case 7:
                MainGame.drawPage(g);
                return;
            default:
                return;
        }
        GameScreen3.offsetY = oldOffsetY;
        GameScreen3.offsetX = oldOffsetX;
    }

    /**
     * Counts rangeEnd as 1 and adds each earlier day on the page that passes the value test below.
     * The constructor needs a count above 1 to run the line animation.
     */
    private int countMarks() {
        int count = 1;
        for (int day = rangeStart; day < rangeEnd; day++) {
            if (dayStates[day] != 0 && dayStates[day] != 1) {
                count++;
            }
        }

        return count;
    }

    /**
     * Draws row numbers at the left edge. Row v, counted from 1 at the bottom, sits v tenths of
     * the graph height above the bottom; only rows 3..9 get a label.
     */
    private void drawValueLabels(Graphics g) {
        int value = 1;
        int step = 1;

        GameScreen3.selectFont(1, -1, -2);

        for (int y = (screenHeight - 17) - (screenHeight - 17) / 10; y > 0; y -= (screenHeight - 17) / 10) {
            if ((value >= 3) && (value <= 9)) {
                if ((currentState == 2) || (currentState == 5) || (currentState == 4)) {
                    // A label is left out when column 0 holds a point on its row, because that
                    // point would cover it. In the daily views that point is the page's first day,
                    // and in the weekly view it is the page's first week.
                    if ((markOffset != 0) || (dayStates[rangeStart] != value)) {
                        GameScreen3.drawImage(Sprites.getImage(62), 6, y + 15, Graphics.VCENTER | Graphics.LEFT, g);
                        GameScreen3.drawNumber(g, value, 13, y + 15, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

                if (currentState == 1) {
                    if ((viewStart != 0) || (weekAverages[viewOffset] != value)) {
                        GameScreen3.drawImage(Sprites.getImage(62), 6, y + 15, Graphics.VCENTER | Graphics.LEFT, g);
                        GameScreen3.drawNumber(g, value, 13, y + 15, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }

            value += step;
        }
    }

    /**
     * Copies dayStates narrowed to bytes, one byte per day; -1 stays -1.
     */
    public static byte[] toByteArray() {
        byte[] data = new byte[dayStates.length];

        for (int i = 0; i < dayStates.length; i++) {
            data[i] = (byte) dayStates[i];
        }

        return data;
    }

    /**
     * Sum of the days before todayIndex, not counting today, times 1000. The constructor takes its
     * square root for fadeTarget and also tests it against 0 for noMarks.
     */
    private int totalScore() {
        int sum = 0;

        for (int i = 0; i < todayIndex; i++) {
            sum += dayStates[i];
        }

        return sum * 1000;
    }

    /**
     * Sizes a three-part plate to the width of the week caption that drawWeekdays draws, with a
     * minimum of 40 pixels. The left cap ends at the plate's left edge, the middle tiles across it
     * and the right cap starts at its right edge.
     */
    private void drawFooter(Graphics g) {
        GameScreen3.selectFont(1, 0, -2);

        int width = Config.textWidth(Config.prepareText(Config.getString(292) + " " + currentWeek));
        if (width < 40) {
            width = 40;
        }

        GameScreen3.drawRegion(g, Sprites.getImage(61), footerRects[0][0], footerRects[0][1], footerRects[0][2], footerRects[0][3], 0,
                screenWidth / 2 - width / 2, Config.screenHeight - 8 - GameScreen3.offsetY, Graphics.VCENTER | Graphics.RIGHT);
        GameScreen3.tileHorizontal(g, Sprites.getImage(61), footerRects[1][0], footerRects[1][1], footerRects[1][2], footerRects[1][3],
                screenWidth / 2 - width / 2, Config.screenHeight - 8 - GameScreen3.offsetY, width, Graphics.VCENTER | Graphics.LEFT);
        GameScreen3.drawRegion(g, Sprites.getImage(61), footerRects[2][0], footerRects[2][1], footerRects[2][2], footerRects[2][3], 0,
                screenWidth / 2 + width / 2, Config.screenHeight - 8 - GameScreen3.offsetY, Graphics.VCENTER | Graphics.LEFT);
    }

    /**
     * Key codes are matched as exact values. In both graph views, one group of codes switches
     * between the daily and weekly views, and two pairs step the cursor forward or back (ignored
     * when noMarks is set). 8192 leaves through state 3, and 2048 opens page 301 in state 7 and
     * records which view to return to.
     */
    public final void handleKey(int key) {

        switch (currentState) {
            case 2:
                switch (key) {
                    case 131072:
                    case 262144:
                    case 4:
                    case 256:
                        currentState = 1;
                        break;
                    case 64: // '@'
                    case 65536:
                        if (!noMarks) {
                            stepForward();
                        }
                        break;
                    case 16:
                    case 32768:
                        if (!noMarks) {
                            stepBackward();
                        }
                        break;
                    case 8192:
                        currentState = 3;
                        break;
                    case 2048:
                        MainGame.showPage(301, true);
                        currentState = 7;
                        pendingState = 2;
                        break;
                }
                break;
            case 0:
                break;
            case 1:
                switch (key) {
                    case 131072:
                    case 262144:
                    case 4:
                    case 256:
                        currentState = 2;
                        break;
                    case 64: // '@'
                    case 65536:
                        if (!noMarks) {
                            moveForward();
                        }
                        break;
                    case 16:
                    case 32768:
                        if (!noMarks) {
                            moveBackward();
                        }
                        break;
                    case 8192:
                        currentState = 3;
                        break;
                    case 2048:
                        MainGame.showPage(301, true);
                        currentState = 7;
                        pendingState = 1;
                        break;
                }
                break;

            case 7:
                MainGame.handlePageKey(key);
                // MainGame sees the key first; 8192 then also closes the page and restores the
                // saved view.
                if (key == 8192) {
                    currentState = pendingState;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the daily cursor one day back. Inside a page it shifts one column left. At the page's
     * first day it turns to the previous week with the cursor on that week's last day in column 6:
     * a full 7-day week when selectedDay is at least 7, otherwise days 0..selectedDay-1 filling
     * the right of the page. At day 0 nothing moves.
     */
    private void stepBackward() {
        if (selectedDay == rangeStart) {
            if (selectedDay != 0) {
                currentWeek--;
                if (currentWeek < 1) {
                    currentWeek = 52;
                }
                if (selectedDay / 7 != 0) {
                    markOffset = 0;
                    rangeStart -= 7;
                    selectedDay--;
                    rangeEnd = selectedDay;
                    weekdayPos = 6;
                    if (lastColumn != 6) {
                        lastColumn = 6;
                    }
                } else {
                    // Earliest page: days 0..selectedDay end at column 6, so day 0 lands in column
                    // 6 - selectedDay. Example: stepping back from day 4 selects day 3 with
                    // markOffset 3.
                    rangeStart = 0;
                    lastColumn = 6;
                    selectedDay--;
                    rangeEnd = selectedDay;
                    markOffset = lastColumn - selectedDay;
                    weekdayPos = 6;
                }
            }
        } else {
            --selectedDay;
            --weekdayPos;
        }

        // Days worth 0 are passed over by recursing. If day 0 is also 0, the cursor turns forward
        // to the next day with a point.
        if (dayStates[selectedDay] == 0) {
            if (selectedDay > 0) {
                stepBackward();
                return;
            } else if (selectedDay == 0) {
                stepForward();
            }
        }
    }

    /**
     * Moves one day forward. Paging forward always starts the week at column 0. The week
     * containing todayIndex is cut short, so lastColumn becomes its last used column.
     */
    private void stepForward() {
        if (selectedDay == rangeEnd) {
            if (selectedDay != todayIndex) {
                currentWeek++;
                if (currentWeek > 52) {
                    currentWeek = 1;
                }

                // A full week follows when at least 7 days remain up to todayIndex. Example:
                // todayIndex 20 and selectedDay 13 give the page 14..20.
                if (todayIndex - selectedDay >= 7) {
                    markOffset = 0;
                    lastColumn = 6;
                    selectedDay++;
                    rangeStart = selectedDay;
                    rangeEnd = rangeStart + 6;
                    weekdayPos = 0;
                } else {
                    selectedDay++;
                    markOffset = 0;
                    rangeStart = selectedDay;
                    rangeEnd = todayIndex;
                    // Example: todayIndex 17 and rangeStart 14 give lastColumn 3.
                    lastColumn = todayIndex - rangeStart;
                    weekdayPos = 0;
                }
            }
        } else {
            selectedDay++;
            weekdayPos++;
        }

        // Zero days are skipped forward. If today itself is 0, the cursor goes back to the latest
        // earlier day with a point.
        if (dayStates[selectedDay] == 0 && selectedDay != todayIndex) {
            stepForward();
        }
        if (dayStates[selectedDay] == 0 && selectedDay == todayIndex) {
            stepBackward();
        }
    }

    /**
     * Plots the daily page. Column c shows day rangeStart + c - markOffset at x = 15 + c ×
     * screenWidth / 7 and y = graph height minus value × height / 10, plus 17. Lines are drawn
     * first and marks second, so the marks cover the line ends. Example with a 303-pixel graph:
     * value 5 plots at 303 - 151 + 17 = 169.
     */
    private void drawMarks(Graphics g) {
        int color_r = 255;
        int color_g = 133;
        int color_b = 0;

        GameScreen3.selectFontDefaultColor(5);
        g.setColor(color_r, color_g, color_b);
        for (int column = markOffset; column <= lastColumn; column++) {
            if (dayStates[rangeStart + column - markOffset] != 0) {
                // The page's first used column has no line leading into it.
                if (column == markOffset) {
                    continue;
                }
                if (dayStates[rangeStart + (column - 1) - markOffset] != 0) { // рисуем линию
                    if (currentState == 5) { // анимация линии
                        if (column == lastColumn) {
                            // In state 5 the newest segment grows from the previous point: the
                            // shortening shortenX shrinks to 0 as transitionTimer counts down to 0. At
                            // 100 the segment has zero length.
                            int shortenX = ((15) + (column * screenWidth) / 7 - ((15) + ((column - 1) * screenWidth) / 7)) * transitionTimer / 100;
                            for (int lineOffset = -1; lineOffset < 2; lineOffset++) {
                                int shortenY = ((screenHeight - 17) - (dayStates[rangeStart + (column - markOffset)] * (screenHeight - 17)) / 10 + (lineOffset * 130) / 100 + 15 + 2
                                        - ((screenHeight - 17) - (dayStates[rangeStart + ((column - markOffset) - 1)] * (screenHeight - 17)) / 10 + (lineOffset * 130) / 100 + 15 + 2))
                                        * transitionTimer / 100;
                                GameScreen3.drawLine(g, 15 + ((column - 1) * screenWidth) / 7, (screenHeight - 17) - (dayStates[rangeStart + ((column - markOffset) - 1)] * (screenHeight - 17)) / 10 + (lineOffset * 130) / 100 + 15 + 2, 15 + (column * screenWidth) / 7 - shortenX, (screenHeight - 17) - (dayStates[rangeStart + (column - markOffset)] * (screenHeight - 17)) / 10 + (lineOffset * 130) / 100 + 15 + 2 - shortenY);
                            }

                        } else {
                            for (int lineOffset = -1; lineOffset < 2; lineOffset++) {
                                GameScreen3.drawLine(g, 15 + column * screenWidth / 7, (screenHeight - 17) - (dayStates[rangeStart + (column - markOffset)] * (screenHeight - 17)) / 10 + (lineOffset * 130) / 100 + 15 + 2, 15 + ((column - 1) * screenWidth) / 7, (screenHeight - 17) - (dayStates[rangeStart + ((column - markOffset) - 1)] * (screenHeight - 17)) / 10 + (lineOffset * 130) / 100 + 15 + 2);
                            }

                        }
                    } else {
                        for (int lineOffset = -1; lineOffset < 2; lineOffset++) {
                            GameScreen3.drawLine(g, 15 + column * screenWidth / 7, (screenHeight - 17) - (dayStates[rangeStart + (column - markOffset)] * (screenHeight - 17)) / 10 + (lineOffset * 130) / 100 + 15 + 2, 15 + ((column - 1) * screenWidth) / 7, (screenHeight - 17) - (dayStates[rangeStart + ((column - markOffset) - 1)] * (screenHeight - 17)) / 10 + (lineOffset * 130) / 100 + 15 + 2);
                        }
                    }

                } else { // ищем предыдущую ненулевую точку
                    // gap starts at 2 because the day one column back is already known to be 0.
                    // The search can run into earlier pages, so a segment is drawn only when the
                    // point found is at or to the right of column 0.
                    int gap = 2;
                    while (column + rangeStart - gap - markOffset >= 0 && dayStates[column + rangeStart - gap - markOffset] == 0) {
                        gap++;
                    }
                    int inView = 1;
                    if ((column + rangeStart - gap - markOffset < 0) | (column + rangeStart - gap < rangeStart)) {
                        inView = 0;
                    }
                    for (int lineOffset = -1; lineOffset < 2 && inView != 0; lineOffset++) {
                        GameScreen3.drawLine(g, 15 + column * screenWidth / 7, (screenHeight - 17) - (dayStates[rangeStart + (column - markOffset)] * (screenHeight - 17)) / 10 + (lineOffset * 130) / 100 + 15 + 2, 15 + ((column - gap) * screenWidth) / 7, (screenHeight - 17) - (dayStates[rangeStart + ((column - markOffset) - gap)] * (screenHeight - 17)) / 10 + (lineOffset * 130) / 100 + 15 + 2);
                    }

                }
            }
        }

        // The cursor column gets the large mark with selectedDay's value printed on it, except
        // during the state 5 animation; other days with a point get the small mark.
        for (int column = markOffset; column <= lastColumn; column++) {
            if (column == weekdayPos && (currentState != 5)) {
                GameScreen3.drawRegion(g, Sprites.getImage(57), markRects[1][0], markRects[1][1], markRects[1][2], markRects[1][3], 0, (15) + (column * screenWidth) / 7, (screenHeight - 17) - (dayStates[rangeStart + (column - markOffset)] * (screenHeight - 17)) / 10 + 15 + 2, Graphics.HCENTER | Graphics.VCENTER);

                GameScreen3.drawNumber(g, dayStates[selectedDay], 15 + column * screenWidth / 7, (screenHeight - 17) - (dayStates[rangeStart + (column - markOffset)] * (screenHeight - 17)) / 10 + 15 + 2, Graphics.HCENTER | Graphics.VCENTER);
                continue;
            } else if (dayStates[rangeStart + (column - markOffset)] == 0) {
                continue;
            }

            GameScreen3.drawRegion(g, Sprites.getImage(57), markRects[0][0], markRects[0][1], markRects[0][2], markRects[0][3], 0, (15) + (column * screenWidth) / 7, (screenHeight - 17) - (dayStates[rangeStart + (column - markOffset)] * (screenHeight - 17)) / 10 + 15 + 2, Graphics.HCENTER | Graphics.VCENTER);

        }

    }

    /**
     * Draws the grid over the full screen height, with vertical lines every screenWidth / 7 pixels
     * starting at x = 15, the x of column 0's points.
     */
    private static void drawBackgroundGrid(Graphics g) {
        int color_r = 233;
        int color_g = 171;
        int color_b = 193;
        g.setColor(color_r, color_g, color_b);

        for (int x = 15; x < screenWidth; x += screenWidth / 7) {
            GameScreen3.drawLine(g, x, 0, x, screenHeight);
        }

        GameScreen3.selectFont(1, -1, -2);

        // Horizontal lines sit one tenth of the graph height apart, matching the value rows used
        // by drawValueLabels and the plots. They are offset by 15 like the points.
        for (int y = (screenHeight - 17) - (screenHeight - 17) / 10; y > 0; y -= (screenHeight - 17) / 10) {
            GameScreen3.drawLine(g, 0, 15 + y, screenWidth, 15 + y);
        }

    }

    /**
     * Draws the title text and the column labels under the graph, and in states 2 and 5 also the
     * week caption. The daily states label columns with weekday strings; other states use week
     * numbers wrapped into 1..52. Example: weekLabelOffset 48 gives column 5 the label 54 % 52 =
     * 2.
     */
    private void drawWeekdays(Graphics g) {
        GameScreen3.selectFont(1, -1, -2);

        if ((currentState == 2) || (currentState == 5) || (currentState == 4)) {
            GameScreen3.drawText(g, 289, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        } else {
            GameScreen3.drawText(g, 288, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }

        int firstColumnX = 15;
        byte columnCount = 7;

        if ((currentState != 2) && (currentState != 5) && (currentState != 4)) {
            for (int column = 0; column < weekdayChars.length; column++) {
                int week = weekLabelOffset + column + 1;
                if (week > 52) {
                    week %= 52;
                }
                if (week < 0) {
                    week += 52;
                }
                if (week == 0) {
                    week = 52;
                }

                // Labels sit 2 pixels below the graph area, bottom-anchored at each column's x.
                GameScreen3.drawNumber(g, week, firstColumnX + (column * screenWidth) / columnCount, screenHeight - 17 + 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else {
            for (int column = 0; column < weekdayChars.length; column++) {
                GameScreen3.drawText(g, weekdayChars[column], firstColumnX + (column * screenWidth) / columnCount, screenHeight - 17 + 2, Graphics.BOTTOM | Graphics.HCENTER);
            }

        }

        if ((currentState == 2) || (currentState == 5)) {
            GameScreen3.selectFont(1, 0, -2);
            // It uses the same y expression as drawFooter's plate, so the caption sits centred on
            // it.
            GameScreen3.drawString(g, Config.getString(292) + " " + currentWeek, screenWidth / 2, (Config.screenHeight - 8) - GameScreen3.offsetY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws the title plate sized to the title string, at least 40 pixels wide, with a cap on each
     * side and an ornament just outside each cap. The daily view uses the second ornament frame
     * and other states use the first.
     */
    private void drawTitleBar(Graphics g) {
        GameScreen3.selectFont(1, -1, -2);
        int plateWidth = 0;
        if (currentState == 2) {
            plateWidth = Config.getItemWidth(289);
        } else {
            plateWidth = Config.getItemWidth(288);
        }
        if (plateWidth < 40) {
            plateWidth = 40;
        }

        int x = screenWidth / 2 - plateWidth / 2;
        int y = 3;
        GameScreen3.drawRegion(g, Sprites.getImage(58), headerRects[0][0], headerRects[0][1], headerRects[0][2], headerRects[0][3], 0, x, y, Graphics.TOP | Graphics.RIGHT);

        GameScreen3.tileHorizontal(g, Sprites.getImage(58), headerRects[1][0], headerRects[1][1], headerRects[1][2], headerRects[1][3], x, y, plateWidth, Graphics.TOP | Graphics.LEFT);

        x = screenWidth / 2 + plateWidth / 2;
        GameScreen3.drawRegion(g, Sprites.getImage(58), headerRects[2][0], headerRects[2][1], headerRects[2][2], headerRects[2][3], 0, x, y, Graphics.TOP | Graphics.LEFT);

        if (currentState == 2) {
            x = screenWidth / 2 - plateWidth / 2 - 1;
            GameScreen3.drawRegion(g, Sprites.getImage(45), ornamentRects[1][0], ornamentRects[1][1], ornamentRects[1][2], ornamentRects[1][3], 0, x, 3, Graphics.TOP | Graphics.RIGHT);

            int rightX = screenWidth / 2 + plateWidth / 2 + 1;
            GameScreen3.drawRegion(g, Sprites.getImage(45), ornamentRects[1][0], ornamentRects[1][1], ornamentRects[1][2], ornamentRects[1][3], 0, rightX, 3, Graphics.TOP | Graphics.LEFT);
            return;
        }

        int leftX = screenWidth / 2 - plateWidth / 2 - 1;
        GameScreen3.drawRegion(g, Sprites.getImage(45), ornamentRects[0][0], ornamentRects[0][1], ornamentRects[0][2], ornamentRects[0][3], 0, leftX, 3, Graphics.TOP | Graphics.RIGHT);

        int rightX = screenWidth / 2 + plateWidth / 2 + 1;
        GameScreen3.drawRegion(g, Sprites.getImage(45), ornamentRects[0][0], ornamentRects[0][1], ornamentRects[0][2], ornamentRects[0][3], 0, rightX, 3, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the border of the graph area. The four corners go in first, then the edges are tiled
     * between them, so each edge's length is the screen size minus the two corners at its ends
     * (and, for the sides, minus the 17-pixel strip).
     */
    private void drawFrame(Graphics g) {
        int x = 0;
        int y = 0;
        int anchor = Graphics.TOP | Graphics.LEFT;

        GameScreen3.drawRegion(g, Sprites.getImage(59), frameRects[0][0], frameRects[0][1], frameRects[0][2], frameRects[0][3], 0, x, y, anchor);

        x = screenWidth;
        y = 0;
        anchor = Graphics.TOP | Graphics.RIGHT;
        GameScreen3.drawRegion(g, Sprites.getImage(59), frameRects[1][0], frameRects[1][1], frameRects[1][2], frameRects[1][3], 0, x, y, anchor);

        x = 0;
        y = screenHeight - 17;
        anchor = Graphics.BOTTOM | Graphics.LEFT;
        GameScreen3.drawRegion(g, Sprites.getImage(59), frameRects[2][0], frameRects[2][1], frameRects[2][2], frameRects[2][3], 0, x, y, anchor);

        x = screenWidth;
        y = screenHeight - 17;
        anchor = Graphics.BOTTOM | Graphics.RIGHT;
        GameScreen3.drawRegion(g, Sprites.getImage(59), frameRects[3][0], frameRects[3][1], frameRects[3][2], frameRects[3][3], 0, x, y, anchor);

        x = frameRects[0][2];
        y = 0;
        anchor = Graphics.TOP | Graphics.LEFT;

        int topLength = screenWidth - frameRects[1][2] - frameRects[0][2];
        GameScreen3.tileHorizontal(g, Sprites.getImage(59), frameRects[4][0], frameRects[4][1], frameRects[4][2], frameRects[4][3], x, y, topLength, anchor);

        x = frameRects[2][2];
        y = screenHeight - 17;
        anchor = Graphics.BOTTOM | Graphics.LEFT;

        int bottomLength = screenWidth - frameRects[3][2] - frameRects[2][2];
        GameScreen3.tileHorizontal(g, Sprites.getImage(59), frameRects[5][0], frameRects[5][1], frameRects[5][2], frameRects[5][3], x, y, bottomLength, anchor);

        x = 0;
        y = frameRects[0][3];
        anchor = Graphics.TOP | Graphics.LEFT;

        int leftLength = screenHeight - frameRects[0][3] - frameRects[2][3] - 17;
        GameScreen3.tileVertical(g, Sprites.getImage(59), frameRects[6][0], frameRects[6][1], frameRects[6][2], frameRects[6][3], x, y, leftLength, anchor);

        x = screenWidth;
        y = frameRects[1][3];
        anchor = Graphics.TOP | Graphics.RIGHT;

        int rightLength = screenHeight - frameRects[1][3] - frameRects[3][3] - 17;
        GameScreen3.tileVertical(g, Sprites.getImage(59), frameRects[6][0], frameRects[6][1], frameRects[6][2], frameRects[6][3], x, y, rightLength, anchor);
    }

    /**
     * Draws the four decoration groups. Each group shows its first length × fadeStep / 100
     * sprites, so they appear one at a time as fadeStep rises; for example, 27 left sprites at
     * fadeStep 50 show 13. Each sprite is placed relative to the image its group rides on, using
     * the same animStep rise or slide as that image. It is shifted by half the size of one fixed
     * frame from its table.
     */
    private void drawSprites(Graphics g) {

        int spriteCount;
        spriteCount = leftSpriteCoords.length * fadeStep / 100;
        for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
            int offsetX = (spriteRects[0][2] / 2);
            int offsetY = (spriteRects[0][3] / 2);
            GameScreen3.drawRegion(g, Sprites.getImage(54), spriteRects[leftSpriteCoords[spriteIndex][2]][0], spriteRects[leftSpriteCoords[spriteIndex][2]][1], spriteRects[leftSpriteCoords[spriteIndex][2]][2], spriteRects[leftSpriteCoords[spriteIndex][2]][3], 0, leftSpriteCoords[spriteIndex][0] + 2 - offsetX, leftSpriteCoords[spriteIndex][1] + (screenHeight - 17) - (Sprites.getImageHeight(46) * animStep / 100) - offsetY, Graphics.TOP | Graphics.LEFT);
        }

        spriteCount = rightSpriteCoords.length * fadeStep / 100;
        for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
            int offsetX = (rightSpriteRects[0][2] / 2);
            int offsetY = (rightSpriteRects[0][3] / 2);
            GameScreen3.drawRegion(g, Sprites.getImage(53), rightSpriteRects[rightSpriteCoords[spriteIndex][2]][0], rightSpriteRects[rightSpriteCoords[spriteIndex][2]][1], rightSpriteRects[rightSpriteCoords[spriteIndex][2]][2], rightSpriteRects[rightSpriteCoords[spriteIndex][2]][3], 0, (screenWidth) - (Sprites.getImageWidth(48)) + rightSpriteCoords[spriteIndex][0] - offsetX, (screenHeight - 17) - (Sprites.getImageHeight(48) * animStep / 100) + rightSpriteCoords[spriteIndex][1] - offsetY, Graphics.TOP | Graphics.LEFT);
        }

        spriteCount = cornerSpriteCoords.length * fadeStep / 100;
        for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
            int offsetX = (cornerSpriteRects[2][2] / 2);
            int offsetY = (cornerSpriteRects[2][3] / 2);
            GameScreen3.drawRegion(g, Sprites.getImage(52), cornerSpriteRects[cornerSpriteCoords[spriteIndex][2]][0], cornerSpriteRects[cornerSpriteCoords[spriteIndex][2]][1], cornerSpriteRects[cornerSpriteCoords[spriteIndex][2]][2], cornerSpriteRects[cornerSpriteCoords[spriteIndex][2]][3], 0, screenWidth - (Sprites.getImageWidth(49) * animStep / 100) + cornerSpriteCoords[spriteIndex][0] - offsetX, 0 + cornerSpriteCoords[spriteIndex][1] - offsetY, Graphics.TOP | Graphics.LEFT);
        }

        spriteCount = middleSpriteCoords.length * fadeStep / 100;
        for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
            int offsetX = (spriteRects[0][2] / 2);
            int offsetY = (spriteRects[0][3] / 2);
            GameScreen3.drawRegion(g, Sprites.getImage(54), spriteRects[middleSpriteCoords[spriteIndex][2]][0], spriteRects[middleSpriteCoords[spriteIndex][2]][1], spriteRects[middleSpriteCoords[spriteIndex][2]][2], spriteRects[middleSpriteCoords[spriteIndex][2]][3], 0, middleSpriteCoords[spriteIndex][0] + (screenWidth / 3) - offsetX, middleSpriteCoords[spriteIndex][1] + (screenHeight - 17) - (Sprites.getImageHeight(47) * animStep / 100) - offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawLeftImage(Graphics g) {
        // The image's top is at the graph bottom minus animStep percent of its height, so it is
        // hidden at 0 and fully risen at 100. The right and middle images follow the same rule,
        // and the top corner slides in from the right edge instead.
        GameScreen3.drawImage(Sprites.getImage(46), 2, (screenHeight - 17) - (Sprites.getImageHeight(46) * animStep / 100), Graphics.TOP | Graphics.LEFT, g);
    }

    private void drawRightImage(Graphics g) {
        GameScreen3.drawImage(Sprites.getImage(48), screenWidth - Sprites.getImageWidth(48), (screenHeight - 17) - (Sprites.getImageHeight(48) * animStep / 100), Graphics.TOP | Graphics.LEFT, g);
    }

    private void drawTopCorner(Graphics g) {
        GameScreen3.drawImage(Sprites.getImage(49), screenWidth - (Sprites.getImageWidth(49) * animStep / 100), 0, Graphics.TOP | Graphics.LEFT, g);
    }

    private void drawMiddleImage(Graphics g) {
        GameScreen3.drawImage(Sprites.getImage(47), screenWidth / 3, (screenHeight - 17) - (Sprites.getImageHeight(47) * animStep / 100), Graphics.TOP | Graphics.LEFT, g);
    }

    /**
     * Frees the same image ids and fonts that the constructor loads.
     */
    public static void releaseResources() {
        Sprites.releaseImage(46);
        Sprites.releaseImage(48);
        Sprites.releaseImage(49);
        Sprites.releaseImage(51);
        Sprites.releaseImage(52);
        Sprites.releaseImage(53);
        Sprites.releaseImage(56);
        Sprites.releaseImage(58);
        Sprites.releaseImage(57);
        Sprites.releaseImage(59);
        Sprites.releaseImage(60);
        Sprites.releaseImage(61);
        Sprites.releaseImage(97);
        Sprites.releaseImage(45);
        Config.unloadFont(5, -1);
        Config.unloadFont(1, 0);
        Config.unloadFont(1, -1);
    }

    static {
        // Empty until fillDays or another assignment replaces it.
        dayStates = new int[0];
        // 16 entries spread over days 0..30 and 8 entries over days 30..100, as read by
        // interpolate.
        earlyRiseCurve = new int[]{
            0, 46, 53, 57, 61, 64, 66, 68, 70, 72, 73, 75, 76, 77, 78, 80
        };
        lateRiseCurve = new int[]{
            80, 84, 88, 92, 95, 97, 100, 100
        };
    }
}
