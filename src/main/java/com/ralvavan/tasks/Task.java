package com.ralvavan.tasks;

import android.os.Handler;
import android.os.Looper;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * A job that runs process() once off the main thread. Its listeners are held weakly and are called
 * on the main thread: progress as it is published, then either complete (with the result),
 * exception or cancel.
 *
 * @param <Params>   what process() receives
 * @param <Progress> what publishProgress() sends to the progress listeners
 * @param <Result>   what process() returns
 */
public abstract class Task<Params, Progress, Result> {

    /**
     * In a cached pool each running task gets its own thread and idle threads are reused, so tasks
     * never wait behind one another.
     */
    private static final Executor sExecutor = Executors.newCachedThreadPool();

    private final String _id = UUID.randomUUID().toString();
    private Object _tag;
    protected boolean _isIndeterminateProgress;

    private final FutureTask<Result> _future;
    private Handler _handler;

    private final List<WeakReference<GenericEvent<Result>>> _completeListeners = new CopyOnWriteArrayList<WeakReference<GenericEvent<Result>>>();
    private final List<WeakReference<SimpleEvent>> _cancelListeners = new CopyOnWriteArrayList<WeakReference<SimpleEvent>>();
    private final List<WeakReference<GenericEvent<Progress>>> _progressListeners = new CopyOnWriteArrayList<WeakReference<GenericEvent<Progress>>>();
    private final List<WeakReference<GenericEvent<Exception>>> _exceptionListeners = new CopyOnWriteArrayList<WeakReference<GenericEvent<Exception>>>();

    public Task() {
        // The FutureTask supplies cancel, get and isDone, and lets the task run only once; a
        // second execute does not run process() again.
        _future = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                try {
                    // Params are never passed in, so process() always receives null.
                    Result result = process(null);
                    // A task cancelled while running still finishes process(), but its complete
                    // listeners are not called; the cancel listeners were called instead.
                    if (!isCancelled()) {
                        notifyComplete(result);
                    }
                    return result;
                } catch (Exception e) {
                    if (!isCancelled()) {
                        notifyException(e);
                    }
                    // The exception is rethrown so that get() reports it wrapped in an
                    // ExecutionException.
                    throw e;
                }
            }
        });
    }

    /**
     * The job itself, run off the main thread.
     */
    protected abstract Result process(Params params) throws Exception;

    /**
     * Starts the task on the shared task threads; process() gets no parameters (null).
     */
    public void execute() {
        executeOnExecutor(sExecutor);
    }

    void executeOnExecutor(Executor executor) {
        // Listener calls are posted to the main looper, whichever thread called execute.
        _handler = new Handler(Looper.getMainLooper());
        executor.execute(_future);
    }

    /**
     * Waits for the result.
     *
     * @throws CancellationException when the task was cancelled
     * @throws ExecutionException    wrapping what process() threw
     */
    public Result get() throws InterruptedException, ExecutionException {
        // This blocks until process() ends or the task is cancelled.
        return _future.get();
    }

    public boolean isCancelled() {
        return _future.isCancelled();
    }

    /**
     * Cancels the task; the cancel listeners are called if it had not ended yet.
     */
    public synchronized void cancel(boolean mayInterruptIfRunning) {
        // cancel returns false once the task has ended or was already cancelled, so the cancel
        // listeners are called at most once.
        if (_future.cancel(mayInterruptIfRunning)) {
            for (final WeakReference<SimpleEvent> reference : _cancelListeners) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        SimpleEvent listener = reference.get();
                        if (listener != null) {
                            listener.performed(Task.this);
                        }
                    }
                });
            }
        }
    }

    boolean isDone() {
        return _future.isDone();
    }

    public String getId() {
        return _id;
    }

    public Object getTag() {
        return _tag;
    }

    /**
     * This may be called from process(). Listeners receive the value later on the main thread, not
     * in step with the worker.
     */
    protected void publishProgress(Progress progress) {
        notify(_progressListeners, progress);
    }

    public void addWeakCompleteListener(GenericEvent<Result> listener) {
        _completeListeners.add(new WeakReference<GenericEvent<Result>>(listener));
    }

    public void addWeakCancelListener(SimpleEvent listener) {
        _cancelListeners.add(new WeakReference<SimpleEvent>(listener));
    }

    public void addWeakProgressListener(GenericEvent<Progress> listener) {
        _progressListeners.add(new WeakReference<GenericEvent<Progress>>(listener));
    }

    public void addWeakExceptionListener(GenericEvent<Exception> listener) {
        _exceptionListeners.add(new WeakReference<GenericEvent<Exception>>(listener));
    }

    private void notifyComplete(Result result) {
        notify(_completeListeners, result);
    }

    private void notifyException(Exception exception) {
        notify(_exceptionListeners, exception);
    }

    private <T> void notify(List<WeakReference<GenericEvent<T>>> listeners, T value) {
        // One EventArgs is shared by every listener of this notification.
        final EventArgs<T> args = new EventArgs<T>(value);
        // The copy-on-write lists let listeners be added from any thread while a notification is
        // iterating.
        for (final WeakReference<GenericEvent<T>> reference : listeners) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Listeners are held weakly, so one with no other strong reference may be
                    // collected and is then skipped silently. Callers must keep their listeners
                    // referenced.
                    GenericEvent<T> listener = reference.get();
                    if (listener != null) {
                        listener.performed(Task.this, args);
                    }
                }
            });
        }
    }

    private void post(Runnable runnable) {
        // The handler is created here when progress or a cancel comes before execute has run.
        if (_handler == null) {
            _handler = new Handler(Looper.getMainLooper());
        }
        _handler.post(runnable);
    }
}
