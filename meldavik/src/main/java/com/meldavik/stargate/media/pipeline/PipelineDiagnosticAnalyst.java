/*
 * Forwards every buffer downstream unchanged and, when diagnostics are on for this instance or
 * globally, records how long each hop took and the gap between receptions. Each diagnostic frame
 * on a buffer gives one duration sample, grouped by its (current, next) pair, so the report has
 * one row per hop plus a final "Reception deltas" row. start registers the instance in a static
 * registry under a random key and stop unregisters it, so getAllReports and clearStats only reach
 * analysts that have been started and not yet stopped. Writes, report building and clearing all
 * lock the analyst instance.
 */
package com.meldavik.stargate.media.pipeline;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.meldavik.vms.util.MonotonicInstant;
import com.meldavik.vms.util.collections.StdDeviationCollector;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.debug.OutputTable;

import java.util.Collection;
import java.util.LinkedList;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyst for stargate pipeline. Hookable via {@link Pipeline.Builder#source(Source, String)}.
 * <p></p>
 * Collects the diagnostic frames of the buffers passing through it and the time between
 * receptions, and builds a performance report from them.
 *
 */
public class PipelineDiagnosticAnalyst extends AbstractTransform {

    private static final String SYS_PROP_ENABLE = "pipeline.diagnostics";
    /**
     * Read once at class load; Boolean.getBoolean is true only when the property's value is
     * "true", ignoring case, and this sets only the starting value of the global switch.
     */
    private static final boolean IS_ENABLED_BY_SYS_PROP = Boolean.getBoolean(SYS_PROP_ENABLE);
    private static final AtomicBoolean diagEnabled = new AtomicBoolean(IS_ENABLED_BY_SYS_PROP);
    private static final Map<UUID, PipelineDiagnosticAnalyst> analysts = new ConcurrentHashMap<>();

    private static final Logger LOG = LoggerFactory.getLogger(PipelineDiagnosticAnalyst.class);

    private MonotonicInstant lastRecv = MonotonicInstant.now();
    /**
     * LinkedListMultimap keeps duplicates, so each frame on each buffer adds its own sample under
     * its hop key.
     */
    private Multimap<Pair<Object, Object>, Long> collation = LinkedListMultimap.create();
    /**
     * Nanoseconds from the end of the previous recorded write, or from start, to the next
     * reception.
     */
    private Collection<Long> inBetweenTimes = new LinkedList<>();
    private String id;

    private UUID key = UUID.randomUUID();
    private final boolean alwaysRunDiags;

    /**
     * Construct a pipeline diagnostic analyst
     * @param id the name to report stats with
     * @param alwaysRunDiags if true always runs diagnostics, otherwise only when globally enabled
     */
    public PipelineDiagnosticAnalyst(String id, boolean alwaysRunDiags) {
        this.id = id;
        this.alwaysRunDiags = alwaysRunDiags;
    }

    @Override
    public synchronized boolean writeBuffer(WrappedBuffer buf) {
        if (alwaysRunDiags || globalDiagnosticsEnabled()) {
            MonotonicInstant recv = MonotonicInstant.now();
            // Pushing before reading the frames means any frames added to this buffer's chain
            // during the downstream push are counted too.
            boolean ret = pushBuffer(buf);
            // Example: if the previous write finished at 10 ms and this buffer arrives at 15 ms, a
            // 5 ms sample is stored.
            inBetweenTimes.add(recv.nanosSince(lastRecv));
            // Every frame in the chain is recorded, including frames pushed by upstream elements
            // before this analyst.
            buf.getDiagnosticFrames().forEach(pdf -> collation.put(Pair.of(pdf.getCurrent(), pdf.getNext()), pdf.getEnd().nanosSince(pdf.getStart())));
            // Taken after the bookkeeping so the next delta leaves out the time spent in this
            // write.
            lastRecv = MonotonicInstant.now();
            return ret;
        }
        return pushBuffer(buf);
    }

    @Override
    public void start() {
        lastRecv = MonotonicInstant.now();
        analysts.put(key, this);
    }

    @Override
    public void stop() {
        // Only the global switch triggers the logged report; alwaysRunDiags alone collects data
        // but logs nothing here.
        if (globalDiagnosticsEnabled()) {
            OutputTable table = buildReport();
            StringBuilder sb = new StringBuilder();
            table.print(str -> sb.append(str).append('\n'));
            LOG.info("Diagnostic report: \n" + sb.toString());
        }
        analysts.remove(key);
    }

    public synchronized OutputTable buildReport() {
        OutputTable table = new OutputTable.Builder()
                .header("Pipeline diagnostic report for: " + id)
                .column("Context").column("Average").column("StdDev").column("Min").column("Max").column("Count").column("Total").build();
        // Statistics are computed once per hop and carried in the Triple so the sort and the row
        // share them.
        collation.asMap().entrySet().stream().map(e -> {
            Collection<Long> c = e.getValue();
            LongSummaryStatistics s = c.stream().mapToLong(Long::longValue).summaryStatistics();
            return Triple.of(e.getKey(), e.getValue(), s);
        })
                .sorted((e1, e2) -> Long.compare(e1.getRight().getSum(), e2.getRight().getSum()))
                .forEach(e -> {
                    LongSummaryStatistics s = e.getRight();
                    Collection<Long> c = e.getMiddle();
                    // Rows are labelled by the class of the frame's next element, so two hops into
                    // the same class show the same name.
                    String name = e.getLeft().getRight().getClass().getSimpleName();
                    // The collector is given the mean computed above, so it needs only one pass
                    // over the samples.
                    double stddev = c.stream().collect(new StdDeviationCollector(s.getAverage()));
                    table.addRow(
                            name,
                            AutoScale.duration(s.getAverage(), TimeUnit.NANOSECONDS),
                            AutoScale.duration(stddev, TimeUnit.NANOSECONDS),
                            AutoScale.duration(s.getMin(), TimeUnit.NANOSECONDS),
                            AutoScale.duration(s.getMax(), TimeUnit.NANOSECONDS),
                            s.getCount(),
                            AutoScale.duration(s.getSum(), TimeUnit.NANOSECONDS)
                    );
                });
        // With no samples, LongSummaryStatistics reports count 0, average 0, min Long.MAX_VALUE
        // and max Long.MIN_VALUE.
        LongSummaryStatistics s = inBetweenTimes.stream().mapToLong(Long::longValue).summaryStatistics();
        double stddev = inBetweenTimes.stream().collect(new StdDeviationCollector(s.getAverage()));
        table.addRow("Reception deltas",
                AutoScale.duration(s.getAverage(), TimeUnit.NANOSECONDS),
                AutoScale.duration(stddev, TimeUnit.NANOSECONDS),
                AutoScale.duration(s.getMin(), TimeUnit.NANOSECONDS),
                AutoScale.duration(s.getMax(), TimeUnit.NANOSECONDS),
                s.getCount(),
                AutoScale.duration(s.getSum(), TimeUnit.NANOSECONDS)
        );
        return table;
    }

    public static Stream<Pair<String, OutputTable>> getAllReports() {
        // Each report is built under that analyst's lock, so a concurrent write cannot change it
        // mid-build.
        return analysts.values().stream().map(pda -> Pair.of(pda.id, pda.buildReport()));
    }

    /**
     * Returns true if diagnostic frame collection is globally enabled.
     * If true any active or new pipeline diagnostic analysts will collect data into the
     * report.
     * @return the true if enabled
     */
    public static boolean globalDiagnosticsEnabled() {
        return diagEnabled.get();
    }

    /**
     * Global enable disable of pipline diagnostics
     * @param enabled true to enable false to disable immediately
     */
    public static void setGlobalDianosticEnabled(boolean enabled) {
        diagEnabled.set(enabled);
    }

    public static void clearStats() {
        analysts.values().forEach(pda -> {
            // Locks the same monitor as writeBuffer so a clear cannot interleave with a write
            // being recorded.
            synchronized (pda) {
                pda.collation.clear();
                pda.inBetweenTimes.clear();
                // Resetting the time keeps the first delta after a clear from spanning the time
                // before it.
                pda.lastRecv = MonotonicInstant.now();
            }
        });
    }
}
