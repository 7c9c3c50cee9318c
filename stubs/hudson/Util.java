/*
 * Stand-in for Jenkins core: text helpers. Only the time span text is needed.
 */
package hudson;

/** Text helpers. */
public final class Util {

    private Util() {
    }

    /** A span as its two largest units, such as "3 min 5 sec", "2 hr 10 min" or "4 days 1 hr". */
    public static String getTimeSpanString(long duration) {
        long[] sizes = {86_400_000L, 3_600_000L, 60_000L, 1000L};
        String[] units = {" day", " hr", " min", " sec"};
        StringBuilder text = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < sizes.length && shown < 2; i++) {
            long count = duration / sizes[i];
            duration %= sizes[i];
            // Once the largest unit is found, the next one is shown even when it is zero.
            if (count > 0 || shown > 0) {
                text.append(shown > 0 ? " " : "").append(count).append(units[i]).append(i == 0 && count != 1 ? "s" : "");
                shown++;
            }
        }
        return shown > 0 ? text.toString() : duration + " ms";
    }
}
