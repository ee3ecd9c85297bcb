/*
 * Queues conversion jobs on a fixed pool of worker threads and lets large, slow ones finish in
 * background. run submits a job and either waits for its result or, once a timed wait runs out on
 * a large source, files the future under a random ticket in the shared tickets map. fetch later
 * reads that map and refreshes the ticket's access time and the output files' modification times.
 * A single scheduled thread runs clearCache every minute. It drops finished tickets and deletes
 * cache files not touched for cacheMinutes, so the map and the access times are shared between
 * request threads and that thread.
 */
package com.lv2000.rep2excel.html;

import com.lv2000.rep2excel.common.MyLoggerFactory;
import com.lv2000.rep2excel.core.context.AppConfig;
import com.lv2000.rep2excel.core.context.AppContext;
import com.lv2000.rep2excel.core.model.AppSettings;
import com.lv2000.rep2excel.core.model.result.ConversionResult;
import com.lv2000.rep2excel.core.model.result.ResultContent;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;

/**
 * Runs conversion jobs, at most maxConcurrentJobs at once and maxQueuingJobs waiting. A job on a
 * report larger than switchSizeMb that has not finished within backgroundWaitTime seconds goes on
 * in background under a ticket; a wait time of 10000 or more turns background running off.
 * Output kept in the cache directory is deleted cacheMinutes after its last access.
 */
public class ConversionServer {
    private static Log log = MyLoggerFactory.getLogger();

    /**
     * Any backgroundWaitTime at or above this makes run wait for the job with no timeout, so no
     * ticket is ever issued.
     */
    static final int NO_BACKGROUND_WAIT_TIME = 10000;

    int maxConcurrentJobs;
    int maxQueuingJobs;
    int backgroundWaitTime;
    /**
     * Threshold in bytes, compared with a job's sourceSize; the 1024L factors make the product
     * long, so a setting of 4096 MB gives 4294967296 rather than overflowing int.
     */
    long switchSize;
    int cacheMinutes;
    ThreadPoolExecutor executor;
    ScheduledExecutorService cleaner;
    /**
     * Written by run, read by fetch and getJob on request threads, and pruned by clearCache on the
     * cleaner thread, hence a concurrent map.
     */
    Map<String, Ticket> tickets = new ConcurrentHashMap<String, Ticket>();

    /**
     * A job that went on in background, and when its output was last asked for.
     */
    static class Ticket {
        ConversionJob job;
        Future<ConversionResult> future;
        /**
         * Volatile because fetch writes it on a request thread while clearCache reads it on the
         * cleaner thread to decide expiry.
         */
        volatile long lastAccess = System.currentTimeMillis();

        Ticket(ConversionJob job, Future<ConversionResult> future) {
            this.job = job;
            this.future = future;
        }
    }

    public ConversionServer() {
        AppSettings settings = AppContext.getInstance().getSettings();
        maxConcurrentJobs = settings.getMaxConcurrentJobs();
        maxQueuingJobs = settings.getMaxQueuingJobs();
        backgroundWaitTime = settings.getBackgroundWaitTime();
        switchSize = settings.getSwitchSizeMb() * 1024L * 1024L;
        cacheMinutes = settings.getCacheMinutes();

        BlockingQueue<Runnable> queue;
        // A bounded array queue holds up to maxQueuingJobs waiting jobs; with 0 or less a
        // SynchronousQueue holds none, so a job is refused as soon as all workers are busy.
        if (maxQueuingJobs > 0) {
            queue = new ArrayBlockingQueue<Runnable>(maxQueuingJobs);
        } else {
            queue = new SynchronousQueue<Runnable>();
        }
        // Core and maximum size are equal, so the pool never grows past maxConcurrentJobs and the
        // 60-second keep-alive never retires a thread; once the queue is full, submit throws
        // RejectedExecutionException.
        executor = new ThreadPoolExecutor(maxConcurrentJobs, maxConcurrentJobs, 60, TimeUnit.SECONDS, queue,
                r -> daemon(r, "rep2excel-job"));
        cleaner = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "rep2excel-cache"));
        // The first sweep runs one minute after construction, and each later one a minute after
        // the previous one ends.
        cleaner.scheduleWithFixedDelay(this::clearCache, 1, 1, TimeUnit.MINUTES);
    }

    /**
     * Daemon threads, so neither the job pool nor the cleaner keeps the JVM alive on exit.
     */
    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /**
     * Runs the job and waits for it, or hands back a ticket when it goes on in background.
     */
    ConversionResult run(ConversionJob job) {
        ConversionResult result = new ConversionResult();
        Future<ConversionResult> future;
        try {
            // Throws at once instead of blocking when every worker is busy and the queue is full;
            // with 4 workers and 10 queue slots, the 15th concurrent job is refused.
            future = executor.submit(job);
        } catch (RejectedExecutionException ex) {
            log.warn("Conversion refused, the queue is full: " + job.getFilepath());
            result.setErrorMessage("The conversion server is busy: " + maxConcurrentJobs + " jobs are running and "
                    + maxQueuingJobs + " are waiting. Please try again later.");
            return result;
        }
        try {
            if (backgroundWaitTime >= NO_BACKGROUND_WAIT_TIME) {
                return future.get();
            }
            // Waits in rounds of backgroundWaitTime seconds; a source no larger than switchSize
            // never goes to background, so its caller keeps waiting round after round until the
            // job ends.
            while (true) {
                try {
                    return future.get(backgroundWaitTime, TimeUnit.SECONDS);
                } catch (TimeoutException ex) {
                    if (job.sourceSize > switchSize) {
                        // The ticket is a random UUID with its dashes removed, 32 hex characters,
                        // used as the map key that fetch and getJob look up.
                        String ticket = UUID.randomUUID().toString().replace("-", "");
                        tickets.put(ticket, new Ticket(job, future));
                        log.info("Conversion goes on in background. Ticket: " + ticket + ", FilePath: " + job.getFilepath());
                        result.setQueued(ticket);
                        return result;
                    }
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that future.get cleared, so code further up the calling
            // thread can still see the interruption.
            Thread.currentThread().interrupt();
            result.setException(ex);
        } catch (ExecutionException ex) {
            // Reports the job's own exception rather than the ExecutionException wrapper; a cause
            // that is not an Exception, such as an Error, stays wrapped.
            result.setException(ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex);
        }
        return result;
    }

    /**
     * The result of a background job: still queued while it runs, null for an unknown or expired
     * ticket.
     */
    public ConversionResult fetch(String ticket) {
        Ticket t = tickets.get(ticket);
        if (t == null) {
            return null;
        }
        // Updated on every poll, even while the job still runs, so a client that keeps polling
        // pushes back the expiry in clearCache.
        t.lastAccess = System.currentTimeMillis();
        if (!t.future.isDone()) {
            ConversionResult result = new ConversionResult();
            result.setQueued(ticket);
            return result;
        }
        try {
            ConversionResult result = t.future.get();
            ResultContent content = result.getContent();
            if (content != null) {
                // Sets the output files' modification times to the access time, so the cache
                // directory sweep, which goes by lastModified, does not delete output that a live
                // ticket still serves.
                touch(content.getOutputFile(), t.lastAccess);
                touch(content.getZipFile(), t.lastAccess);
            }
            return result;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            ConversionResult result = new ConversionResult();
            result.setException(ex);
            return result;
        } catch (ExecutionException ex) {
            ConversionResult result = new ConversionResult();
            result.setException(ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex);
            return result;
        }
    }

    /**
     * The background job of a ticket, or null for an unknown ticket.
     */
    public ConversionJob getJob(String ticket) {
        Ticket t = tickets.get(ticket);
        return t == null ? null : t.job;
    }

    private static void touch(String path, long time) {
        if (path != null) {
            new File(path).setLastModified(time);
        }
    }

    /**
     * Drops background jobs whose output was not asked for in cacheMinutes, and deletes files of
     * the cache directory not touched for as long.
     */
    void clearCache() {
        // A cacheMinutes of zero or less turns cleanup off entirely: tickets are never dropped and
        // cache files are never deleted.
        if (cacheMinutes <= 0) {
            return;
        }
        try {
            // With cacheMinutes 30, limit is now minus 1800000 ms, and anything last used before
            // it has expired.
            long limit = System.currentTimeMillis() - cacheMinutes * 60000L;
            Iterator<Map.Entry<String, Ticket>> it = tickets.entrySet().iterator();
            while (it.hasNext()) {
                Ticket t = it.next().getValue();
                // Running jobs are never dropped, however old; a finished ticket expires by its
                // last fetch, or by its creation time if it was never fetched.
                if (t.future.isDone() && t.lastAccess < limit) {
                    it.remove();
                    // The future is done, so get returns at once; the ticket is already out of the
                    // map, so fetch answers null for it from here on.
                    ResultContent content = t.future.get().getContent();
                    if (content != null) {
                        delete(content.getOutputFile());
                        delete(content.getZipFile());
                    }
                }
            }
            String dir = AppConfig.getInstance().getCacheDir();
            // No cache directory configured, or a path that cannot be listed, skips the file
            // sweep.
            File[] files = dir == null ? null : new File(dir).listFiles();
            if (files != null) {
                for (File f : files) {
                    // Only regular files are deleted; subdirectories of the cache directory are
                    // left alone.
                    if (f.isFile() && f.lastModified() < limit) {
                        log.info("Cache file expired: " + f.getPath());
                        f.delete();
                    }
                }
            }
        } catch (Exception ex) {
            // Catching everything keeps the scheduled task alive, since a fixed-delay task that
            // throws would get no further runs.
            log.error("Failed to clear the cache", ex);
        }
    }

    private static void delete(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }
}
