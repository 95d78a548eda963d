package com.belsatro.jadice.printer.internal;

import com.belsatro.jadice.printer.AbstractPrinter;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.util.LinkedList;

/**
 * A queue for print jobs.
 * So print jobs can not be started simultaneously.
 */
public final class PrintQueue {

    /** Logger for this class */
    private static final Logger log = LoggerFactory.getLogger(PrintQueue.class);

    /** PrintQueue lock */
    private static final Object lock = new Object();
    /** PrintQueue singleton instance */
    private static PrintQueue singletonInstance;

    /** Actual print job queue */
    private volatile PrintJobQueue printJobQueue;

    /**
     * The PrintJobQueue keeps all print jobs and controls the printing. All jobs are processed as they arrive.
     */
    private final class PrintJobQueue extends Thread {
        /** The actual print queue */
        private final LinkedList<AbstractPrinter> printQueue = new LinkedList<>();

        /**
         * Creates a new PrintJobQueue
         */
        private PrintJobQueue() {
            // A single worker thread runs the jobs in arrival order, one at a time.
            super("PrintJobQueue");
        }

        /**
         * Main thread loop
         * Starts the actual printing process on an arrived print job
         */
        public void run() {
            if (log.isDebugEnabled()) {
                log.debug("PrintJobQueue: running");
            }

            try {
                // One job is taken per pass, and printing happens outside the monitor so addJob
                // callers never wait on a running print.
                while (!Thread.currentThread().isInterrupted()) {
                    if (log.isDebugEnabled()) {
                        log.debug("PrintJobQueue: looping...");
                    }

                    AbstractPrinter printer = null;

                    /* Wait for arrival of print job
                     * as long as no job arrived the thread sleeps
                     */

                    synchronized (this) {
                        // Waiting and taking the first job share one monitor with addJob, so no
                        // job can be added between the size check and the removal.
                        waitForPrinterArrival();
                        // get the first printer
                        printer = printQueue.getFirst();
                        // remove it from the list of awaiting printers
                        printQueue.removeFirst();
                        if (log.isDebugEnabled()) {
                            log.debug("PrintJobQueue: got job: " + printer);
                        }
                    }

                    // A null job is removed from the queue but never printed.
                    if (printer != null) {
                        try {
                            doPrint(printer);
                        } catch (RuntimeException re) {
                            if (log.isErrorEnabled()) {
                                log.error("PrintJobQueue: printer failed: " + printer + ": " + re);
                            }
                        }
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("PrintJobQueue: printer done: " + printer);
                    }
                }
            } catch (ThreadDeath td) {
                /*
                 * This block is entered if the print thread gets stopped via Thread.stop(). The queue
                 * reference is reset so that a new thread gets created on the next validation.
                 */
                if (log.isDebugEnabled()) {
                    log.debug("PrintJobQueue catched thread death, stop working and restart next time.");
                }
                // Clearing the reference lets the next instanceValidation start a fresh worker.
                // The error is rethrown so this thread still terminates.
                printJobQueue = null;
                throw td;
            } catch (OutOfMemoryError oome) {
                /*
                 * An OutOfMemoryError message is written on the log output and the error
                 * is rethrown.
                 */
                if (log.isErrorEnabled()) {
                    log.error("OutOfMemoryError occurred, may be some elements could not be printed. Check Java heap space and restart.");
                }
                // Rethrown, so the worker dies. A new one starts on the next validation because
                // isAlive is false.
                throw oome;
            }
        }

        /**
         * Slave part method which start the print job
         * @param p printer which holds the print job
         */
        private void doPrint(AbstractPrinter p) {
            if (log.isDebugEnabled()) {
                log.debug("PrintJobQueue: start printer: " + p);
            }
            // Runs on the worker thread, so a long or blocking print delays every later job.
            p.doPrint();
        }

        /**
         * This method will wait until a print job has arrived
         */
        private synchronized void waitForPrinterArrival() {
            // The loop, not a single check, guards against spurious wakeups.
            while (printQueue.size() == 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    break; // exit quietly
                }
            }
        }

        /**
         * This method adds a print job to the list of awaiting jobs.
         *
         * @param job
         *            The printer job which should be printed as soon as possible.
         */
        synchronized void addJob(AbstractPrinter job) {
            // add job to the end of the list
            printQueue.addLast(job);
            // let waiting threads know about the new job.
            notify();
        }
    }

    /**
     * @return Return the singleton instance of PrintQueue
     */
    public static PrintQueue getInstance() {
        // Lazy creation is guarded by the static lock, so concurrent first calls create only one
        // instance.
        synchronized (lock) {
            if (null == singletonInstance) {
                singletonInstance = new PrintQueue();
            }
        }
        // Validation runs on every call, not just on creation, so a dead worker is replaced before
        // the instance is handed out.
        singletonInstance.instanceValidation();
        return singletonInstance;
    }

    /**
     * Creates a new PrintQueue
     */
    private PrintQueue() {
        // The worker thread starts as soon as the instance exists.
        instanceValidation();
    }


    private void instanceValidation() {
        /*
        If the internal thread died, create a new one. Can be used to reset thread to initial step.
        */
        synchronized (lock) {
            // The reference is null after ThreadDeath, and the thread is not alive after any other
            // error that ends run.
            if (null == printJobQueue || !printJobQueue.isAlive()) {
                createPrintJobQueue();
            }
        }
    }

    /**
     * This method creates the thread and start it.
     */
    private void createPrintJobQueue() {
        printJobQueue = new PrintJobQueue();
        // Minimum priority keeps printing from competing with the UI and other threads.
        printJobQueue.setPriority(Thread.MIN_PRIORITY);
        // this ensures that this thread will die after
        // the application terminates
        printJobQueue.setDaemon(true);
        // Daemon status must be set before start, because Thread rejects changes on a started
        // thread.
        printJobQueue.start();
    }

    /**
     * Add a print job to the list of awaiting jobs.
     *
     * @param printer The printer which should be printed as soon as possible.
     */
    public void enqueue(AbstractPrinter printer) {
        // Revalidating here means a job is never handed to a worker that has already died.
        instanceValidation();
        printJobQueue.addJob(printer);
    }
}
