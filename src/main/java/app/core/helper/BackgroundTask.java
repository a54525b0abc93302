/*
 * Runs a one-shot job off the main thread and hands its outcome back on the main thread. execute
 * moves to RUNNING and calls onPreExecute, then submits a FutureTask whose done hook posts finish
 * to the main handler. finish chooses onCancelled or onPostExecute from the cancelled flag as it
 * stands then, and only afterwards sets FINISHED.
 */
package app.core.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * A one-shot task with AsyncTask's steps: onPreExecute on the caller's thread, doInBackground on a
 * shared background thread pool, then onPostExecute (or onCancelled when cancelled) on the main
 * thread. onProgressUpdate runs on the main thread for each publishProgress.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum Status {PENDING, RUNNING, FINISHED}

    /**
     * Daemon threads do not keep the process alive at exit; the cached pool reuses an idle thread
     * or starts a new one per task.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundTask");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Status status = Status.PENDING;
    private volatile boolean cancelled;
    private FutureTask<Result> future;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    public void onCancelled() {
    }

    public final Status getStatus() {
        return status;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    /**
     * Marks the task cancelled: onPostExecute will not run. With mayInterruptIfRunning the thread
     * running doInBackground is interrupted.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        // Before execute there is no future, so this reports success, and execute later cancels
        // the new future without running it.
        return future == null || future.cancel(mayInterruptIfRunning);
    }

    /**
     * Runs the task once; a task that is running or finished throws IllegalStateException.
     */
    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (status != Status.PENDING) {
            throw new IllegalStateException("Cannot execute task: the task is " + status);
        }
        status = Status.RUNNING;
        onPreExecute();
        // done runs once the future ends for any reason. A cancelled task skips get and posts a
        // null result; an exception from doInBackground is rethrown wrapped on the pool thread,
        // and no callback is posted.
        future = new FutureTask<Result>(() -> doInBackground(params)) {
            @Override
            protected void done() {
                Result result = null;
                try {
                    if (!cancelled) {
                        result = get();
                    }
                } catch (CancellationException | InterruptedException e) {
                    // cancelled: finish() calls onCancelled
                } catch (ExecutionException e) {
                    throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                }
                final Result posted = result;
                mainHandler.post(() -> finish(posted));
            }
        };
        // A task cancelled before execute never reaches the pool; cancelling here fires done on
        // this thread, which still posts finish, so onCancelled runs.
        if (cancelled) {
            future.cancel(false);
        } else {
            EXECUTOR.execute(future);
        }
        return this;
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (!cancelled) {
            mainHandler.post(() -> onProgressUpdate(values));
        }
    }

    /**
     * The flag is read at delivery, so a cancel after doInBackground returned but before this runs
     * still gives onCancelled.
     */
    private void finish(Result result) {
        if (cancelled) {
            onCancelled();
        } else {
            onPostExecute(result);
        }
        status = Status.FINISHED;
    }
}
