/*
 * Wraps one Android AsyncTask per instance and forwards its callbacks to the overridable hooks,
 * setting status along the way. status becomes RUNNING on execute and FINISHED just before
 * onPostExecute or onCancelled runs. The inner AsyncTask can be executed only once, so a second
 * execute on the same instance throws IllegalStateException; start a new task instead.
 */
package com.wellaren.task;

import android.os.AsyncTask;

/**
 * A background task: doInBackground() runs off the UI thread, the other steps on it. Tasks run
 * one after another, in the order they were started.
 */
public abstract class BaseAsyncTask {
    public enum Status { PENDING, RUNNING, FINISHED }

    public Status status = Status.PENDING;

    private final AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
        @Override
        protected void onPreExecute() {
            BaseAsyncTask.this.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            return BaseAsyncTask.this.doInBackground();
        }

        @Override
        protected void onPostExecute(Object result) {
            status = BaseAsyncTask.Status.FINISHED;
            BaseAsyncTask.this.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            status = BaseAsyncTask.Status.FINISHED;
            BaseAsyncTask.this.onCancelled();
        }
    };

    public final void execute(Void... params) {
        status = Status.RUNNING;
        task.execute(params);
    }

    protected void onPreExecute() {
    }

    protected abstract Object doInBackground();

    protected void onPostExecute(Object result) {
    }

    protected void onCancelled() {
    }
}
