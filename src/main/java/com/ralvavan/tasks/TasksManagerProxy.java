package com.ralvavan.tasks;

import android.content.Context;

import java.util.Iterator;

/**
 * The application's tasks manager, reached from anywhere by context.
 */
public class TasksManagerProxy {

    public interface SearchTaskRequestListener {
        /**
         * @param task the task found, or null
         */
        void onTaskRequestReturned(Task<?, ?, ?> task);
    }

    /**
     * There is one instance per process, created on first use, and every caller shares its single
     * TasksManager.
     */
    private static TasksManagerProxy sInstance;

    private final TasksManager _tasksManager = new TasksManager();

    public static synchronized TasksManagerProxy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TasksManagerProxy();
        }
        return sInstance;
    }

    /**
     * Runs the task after the ones posted before it.
     */
    public void post(Task<?, ?, ?> task) {
        _tasksManager.post(task);
    }

    /**
     * The tasks that have not ended yet.
     */
    public Iterator<Task<?, ?, ?>> getTasks() {
        return _tasksManager.getTasks();
    }

    /**
     * Gives the listener the task of that id that has not ended yet, or null.
     */
    public void find(String id, SearchTaskRequestListener listener) {
        Task<?, ?, ?> found = null;
        Iterator<Task<?, ?, ?>> tasks = getTasks();
        // The search stops at the first match in posting order, so among tasks with equal ids the
        // earliest posted one is returned.
        while (found == null && tasks.hasNext()) {
            Task<?, ?, ?> task = tasks.next();
            if (task.getId().equals(id)) {
                found = task;
            }
        }
        // The listener is called synchronously, on the caller's thread, before find returns.
        listener.onTaskRequestReturned(found);
    }
}
