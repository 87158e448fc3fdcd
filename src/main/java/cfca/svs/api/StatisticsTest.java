/*
 * Static counters shared across threads: three atomic longs starting at zero and an int preset to
 * 100.
 */
package cfca.svs.api;

import java.util.concurrent.atomic.AtomicLong;

public class StatisticsTest {
    public static AtomicLong passNum = new AtomicLong();

    public static AtomicLong tryNum = new AtomicLong();

    public static AtomicLong failNum = new AtomicLong();

    public static int testNum = 100;
}
