/*
 * Measures this process's CPU usage by running the top command once and reading its output.
 * getCpuUsage returns at once with an unfinished future, and the work runs on the background
 * executor. There, runTopCommand collects the output lines, findCpuUsage locates the CPU% and PID
 * header columns and picks the row for the current process id, and parseCpuPercentage turns the
 * percentage into a fraction. An IO or number-parsing error completes the future exceptionally
 * instead of with a value.
 */
package co.prisalor.app.activecall.stat;

import co.prisalor.app.activecall.RingoExecutors;
import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DeviceMetrics {
    private static final ILogger logger = LogFactoryWrapper.getLogger(DeviceMetrics.class.getSimpleName());
    private static final String TOP_COMMAND_ATTRIBUTE_PID = "PID";
    private static final String TOP_COMMAND_ATTRIBUTE_CPU_PERCENTAGE = "CPU%";
    /**
     * The delay is appended as-is, so a sample time of 0 runs "top -n 1 -d 0".
     */
    private static final String COMMAND_TOP = "top -n 1 -d ";
    private static final double FRACTION_TO_PERCENTAGE_MULTIPLIER = 100.0;
    private static final String ERROR_MESSAGE_DATA_NOT_FOUND = "Not found";
    private static final String PERCENTAGE = "%";
    private static final String REGEX_ONE_OR_MORE_SPACE = " +";

    /**
     * Used only to launch the top process.
     */
    private final Runtime runtime;

    public DeviceMetrics(Runtime runtime) {
        this.runtime = runtime;
    }

    /**
     * The returned future completes later on the background thread, either with the CPU share as a
     * fraction or with the IO or parse exception.
     */
    public ListenableFuture<Double> getCpuUsage(final long sampleTimeInMillis) {
        final SettableFuture<Double> settableFuture = SettableFuture.create();

        runInBackground(() -> measureCpuUsage(sampleTimeInMillis, settableFuture));
        return settableFuture;
    }

    private void measureCpuUsage(long sampleTimeInMillis, SettableFuture<Double> settableFuture) {
        try {
            final List<String> topCommandResultList = runTopCommand(sampleTimeInMillis);
            String cpuUsage = findCpuUsage(topCommandResultList);
            logger.logFormatted(LOG_LEVEL.VERBOSE, "cpu usage: {}", cpuUsage);
            settableFuture.set(parseCpuPercentage(cpuUsage));
        } catch (IOException | NumberFormatException e) {
            logger.logWithThrowable(LOG_LEVEL.ERROR, "exception during getcpuusage ", e);
            settableFuture.setException(e);
        }
    }

    private void runInBackground(Runnable runnable) {
        // Zero delay, so the measurement starts as soon as the static background executor in
        // RingoExecutors has a free thread.
        RingoExecutors.background.schedule(runnable, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Strips a trailing percent sign and divides by 100, so "12.5%" becomes 12.5 and then 0.125.
     * The "Not found" marker from findCpuUsage makes Double.valueOf throw NumberFormatException,
     * which measureCpuUsage turns into a failed future.
     */
    private double parseCpuPercentage(String cpuPercentageString) {
        if (cpuPercentageString.endsWith(PERCENTAGE)) {
            cpuPercentageString = cpuPercentageString.split(PERCENTAGE)[0];
        }

        Double cpuPercentage = Double.valueOf(cpuPercentageString.trim());
        return cpuPercentage / FRACTION_TO_PERCENTAGE_MULTIPLIER;
    }

    /**
     * The first line with a CPU% header fixes both column indexes for all later lines, and lines
     * before it are skipped. Each later row with enough columns is matched by its PID column
     * against this process id, so the header row itself never matches.
     */
    private String findCpuUsage(List<String> topCommandResultList) {
        int loc = -1;
        int cpi = -1;
        for (String strLine : topCommandResultList) {
            strLine = strLine.trim();
            if(cpi == -1) {
                cpi = indexOfColumn(strLine, TOP_COMMAND_ATTRIBUTE_CPU_PERCENTAGE);
                loc = indexOfColumn(strLine, TOP_COMMAND_ATTRIBUTE_PID);
            }
            if (cpi == -1)
                continue;
            logger.logFormatted(LOG_LEVEL.VERBOSE, "loc, pid: {} cpi: {}", loc, cpi);
            String[] columns = strLine.split(REGEX_ONE_OR_MORE_SPACE);
            // Both indexes must exist in this row; shorter rows are passed over.
            if (columns.length > 2 && columns.length > Math.max(loc, cpi)) {
                if (isCurrentPid(columns[loc])) {
                    return columns[cpi];
                }
            }
        }

        return ERROR_MESSAGE_DATA_NOT_FOUND;
    }

    private boolean isCurrentPid(String pid) {
        // The comparison is on strings, so the PID column must match the decimal process id
        // exactly.
        return pid.equals(String.valueOf(android.os.Process.myPid()));
    }

    /**
     * Returns the zero-based position of a header among the space-separated tokens. The contains
     * check is only a quick filter: an exact token match is required, so a token like "CPU%x" does
     * not count.
     */
    private int indexOfColumn(String strLine, String topCommandAttribute) {
        int location = 0;
        if (strLine.contains(topCommandAttribute)) {
            String[] headers = strLine.split(REGEX_ONE_OR_MORE_SPACE);
            for (String header : headers) {
                if (header.equals(topCommandAttribute)) {
                    return location;
                }
                location++;
            }
        }
        return -1;
    }

    private List<String> runTopCommand(long delayMS) throws IOException {
        List<String> topCommandResultList = new ArrayList<>();

        String pid = buildTopCommand(delayMS);
        logger.logFormatted(LOG_LEVEL.VERBOSE, "will run command: {}", pid);

        Process p = runtime.exec(pid);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
            int i = 1;
            String strLine = in.readLine();

            // Each pass logs the current line and then reads the next one, keeping only non-empty
            // lines. The first line read is therefore logged but never kept.
            while (strLine != null) {
                logger.logFormatted(LOG_LEVEL.VERBOSE, "line no: {}, content: {}", i, strLine);
                strLine = in.readLine();

                if (strLine != null && !strLine.isEmpty()) {
                    topCommandResultList.add(strLine);
                }

                i++;
            }
        } finally {
            // destroy runs even when reading throws, so the top process is not left running.
            p.destroy();
        }
        return topCommandResultList;
    }

    private String buildTopCommand(long delayMS) {
        return COMMAND_TOP + delayMS;
    }
}
