package com.ralvavan.tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the tasks posted to it one after the other, on its own thread.
 */
public class TasksManager {

    /**
     * With a single thread, the background work of the tasks runs one at a time, in posting order.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
    private final List<Task<?, ?, ?>> _tasks = new ArrayList<Task<?, ?, ?>>();

    public synchronized void post(Task<?, ?, ?> task) {
        _tasks.add(task);
        task.executeOnExecutor(_executor);
    }

    /**
     * The tasks posted that have not ended yet, in posting order.
     */
    synchronized Iterator<Task<?, ?, ?>> getTasks() {
        List<Task<?, ?, ?>> pending = new ArrayList<Task<?, ?, ?>>();
        for (Task<?, ?, ?> task : _tasks) {
            if (!task.isDone()) {
                pending.add(task);
            }
        }
        // Ended tasks are dropped from the list only here, so the list keeps growing while nobody
        // asks for the tasks.
        _tasks.retainAll(pending);
        return pending.iterator();
    }
}
