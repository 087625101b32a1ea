/*
 * Process-wide singleton that runs HttpTask objects on a thread pool, tracks live tasks by id for
 * lookup and cancellation, and posts results to the main thread. A task is registered in dispatch,
 * runs on the pool, and removes itself by id when done. It also exposes one shared OkHttpClient
 * using the InternalUtils timeouts.
 */
package com.sky.clientcommon;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class TaskDispatcher {

    private static final String TAG = TaskDispatcher.class.getSimpleName();

    private static TaskDispatcher   mInstance    = null;

    private                        Handler          handler             = null;
    private                        OkHttpClient     okHttpClient        = null;
    protected ThreadPoolExecutor threadPool = null;
    private                      SparseArray<HttpTask> taskMap = null;

    public static TaskDispatcher getInstance(){
        synchronized (TaskDispatcher.class){
            if(mInstance != null)
                return mInstance;
            else if(mInstance == null)
                mInstance = new TaskDispatcher();
            return mInstance;
        }
    }

    /**
     * The handler is bound to the main looper, so posted runnables run on the UI thread whichever
     * thread calls postToHandler.
     */
    private TaskDispatcher() {
        handler = new Handler(Looper.getMainLooper());
        taskMap = new SparseArray<>();
        // With an unbounded queue, a ThreadPoolExecutor adds threads beyond the 10 core ones only
        // when an offer to the queue fails. So extra tasks wait in the queue.
        threadPool = new ThreadPoolExecutor(10, 64, 12, TimeUnit.SECONDS,
                                            new LinkedBlockingQueue<Runnable>());

        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(InternalUtils.DEFAULT_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(InternalUtils.DEFAULT_READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();
    }

    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }

    public OkHttpClient httpClient() {
        return okHttpClient;
    }

    public void dispatch(HttpTask task) {
        synchronized (taskMap) {
            // The dispatcher must be set and the task registered before execute, because run
            // removes the task through the dispatcher. A repeated id replaces the earlier entry.
            task.setDispatcher(this);
            taskMap.put(task.id, task);
        }
        threadPool.execute(task);
    }

    public void postToHandler(Runnable runnable) {
        handler.post(runnable);
    }

    public void cancel(int taskId) {
        HttpTask task = get(taskId);
        if (task != null)
            task.cancel();
    }

    protected void remove(int id) {
        synchronized (taskMap) {
            taskMap.remove(id);
        }
    }

    public HttpTask get(int id) {
        synchronized (taskMap) {
            return taskMap.get(id);
        }
    }

    public void dump(){
        MLog.d(TAG, "taskMap size: " + taskMap.size());
    }
}
