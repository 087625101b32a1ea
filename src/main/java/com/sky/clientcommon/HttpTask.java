/*
 * Runs one request on a worker thread and reports its outcome on the main thread. TaskDispatcher
 * registers the task, sets itself as dispatcher and executes it. run sends the request, posts a
 * result runnable through the dispatcher's main-thread handler, then removes the task from the
 * dispatcher by id. The callback is held weakly, so a collected callback simply receives nothing.
 */
package com.sky.clientcommon;

import android.content.Context;

import java.lang.ref.WeakReference;

public class HttpTask implements Runnable {

    private static final String TAG = HttpTask.class.getSimpleName();

    private Context                             context   = null;
    protected BaseRequest                       request   = null;
    protected WeakReference<HttpCallback> callbackRef = null;
    protected int                               id        = 0;
    protected TaskDispatcher dispatcher = null;
    protected boolean requestResult = false;//请求本身的返回结果

    public HttpTask(Context context, final BaseRequest request, HttpCallback callback, int id) {
        // The application context outlives any single screen, so the task never keeps a
        // shorter-lived context reachable.
        this.context = context.getApplicationContext();
        this.request = request;
        this.id = id;
        if (callback != null)
            this.callbackRef = new WeakReference<>(callback);
    }

    public BaseRequest getRequest() {
        return request;
    }

    public void setDispatcher(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setCallback(HttpCallback callback) {
        if (callback == null)
            throw new NullPointerException("mCallback should not be null !!!");

        this.callbackRef = new WeakReference<>(callback);
    }

    public void cancel(){
        request.cancel();
    }

    public boolean isAlive(){
        return request.isAlive();
    }

    @Override
    public void run() {
        requestResult = request.send();
        // Publishing must come before cleanRef, because cleanRef nulls the dispatcher that
        // publishResult posts through.
        publishResult();
        cleanRef();//请求完成，从调度器中移除任务并释放引用
    }

    private void cleanRef() {
        dispatcher.remove(id);
        dispatcher = null;
    }

    //回调仍存在时，在主线程分发结果：取消、失败或成功
    private void publishResult(){
        if (callbackRef != null && callbackRef.get() != null) {
            dispatcher.postToHandler(mRunnable);
        }
    }

    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            // This runs on the main thread after send returned. A request cancelled before this
            // check reports isAlive false and gets onRequestCancel instead of success or failure.
            HttpCallback callback = callbackRef.get();
            if (callback == null)
                return;
            if (isAlive()) {
                if (requestResult)
                    callback.onRequestSuccess(id, request.getResult());
                else
                    callback.onRequestFail(id, request.getResult());
            } else {
                callback.onRequestCancel(id);
            }
        }
    };
}
