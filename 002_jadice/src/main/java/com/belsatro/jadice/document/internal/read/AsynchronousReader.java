package com.belsatro.jadice.document.internal.read;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.LogMessages;
import com.belsatro.jadice.document.read.Reader;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.log.LoggerFactory;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Base class for {@link Reader Readers} that execute read tasks
 * asynchronously.
 */
public abstract class AsynchronousReader extends Reader {
	/**
	 * Drains the queue without blocking. Afterwards readPerformerDone either relaunches, if tasks
	 * arrived in the meantime, or carries out a deferred complete().
	 */
	protected class ReadPerformer implements Runnable, Task<Object> {
		private boolean done;

		public Object call() throws Exception {
			try {
				ReadTask task;
				while ((task = taskQueue.poll()) != null)
					task.execute();
			} finally {
				// Runs even if a task throws, so that readPerformerAlive is cleared and waiters
				// are woken.
				done = true;
				readPerformerDone();
			}

			return null;
		}

    
    @Override
		public void run() {
      try {
        call();
      } catch (InterruptedException e) {
        handleFailure(e);
        
        // Restores the interrupt status that was swallowed by catching the exception.
        Thread.currentThread().interrupt();
      } catch (Exception e) {
        handleFailure(e);
      } catch (Error e) {
        handleFailure(e);
        
        // Errors are logged like other failures, but they still propagate.
        throw e;
      }
    }

    private void handleFailure(Throwable t) {
      LoggerFactory.getQualifiedLogger(AsynchronousReader.class).warn(LogMessages.FORMAT_READ_FAILED, t);

      if (!done)
        readPerformerDone();
    }
	}

	protected BlockingQueue<ReadTask> taskQueue = new LinkedBlockingQueue<ReadTask>();
	boolean readPerformerAlive = false;
	private boolean asyncComplete = false;

	/**
	 * Runs under the reader's lock. notifyAll wakes threads blocked in waitForCompletion.
	 */
	synchronized void readPerformerDone() {
		readPerformerAlive = false;

		if (!taskQueue.isEmpty())
			launchReadPerformer();
		else if (asyncComplete)
			// completion was requested while the performer was still running
			super.complete();

		notifyAll();
	}

	@Override
	protected synchronized void handleTask(ReadTask task) throws IOException, JadiceException {
		taskQueue.add(task);

		// Only one performer is launched at a time. Later tasks join the queue that the running
		// performer drains.
		if (!readPerformerAlive)
			launchReadPerformer();
	}

	private synchronized void launchReadPerformer() {
		launch(new ReadPerformer());
		// Both methods hold the reader's lock. A performer that finishes at once therefore blocks
		// in readPerformerDone until the flag has been set here.
		readPerformerAlive = true;
		notifyAll();
	}

	/**
	 * Hook for subclasses to launch the given {@link ReadPerformer} in the
	 * specific implementation-dependent way.
	 * 
	 * @param readPerformer
	 *          the {@link Runnable} to start
	 */
	protected abstract void launch(ReadPerformer readPerformer);

	/**
	 * Waits until no read performer is running anymore.
	 * 
	 * @throws InterruptedException
	 *           if the current thread is interrupted while waiting
	 */
	public synchronized void waitForCompletion() throws InterruptedException {
		while (readPerformerAlive)
			wait();
	}

	/**
	 * Completes this reader. If a read performer is still running, completion
	 * is deferred until it has finished all queued tasks. Otherwise the method
	 * does exactly what {@link Reader#complete()} does.
	 */
	@Override
	public synchronized void complete() {
		if (complete)
			return;

		if (!readPerformerAlive)
			super.complete();
		else
			asyncComplete = true;
	}
}
