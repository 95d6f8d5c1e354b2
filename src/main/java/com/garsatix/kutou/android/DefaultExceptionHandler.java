/*
 * Turns an uncaught exception into a restart: it logs the error with the thread's name, launches
 * the given activity, then kills its own process.
 */
package com.garsatix.kutou.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 未捕获的异常: 记录日志, 在新任务中重新打开指定页面, 然后结束进程
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Class<?> restartActivity;

    public DefaultExceptionHandler(Context context, Class<?> restartActivity) {
        this.context = context;
        this.restartActivity = restartActivity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("DefaultExceptionHandler", "uncaught exception in " + thread.getName(), ex);
        Intent intent = new Intent(context, restartActivity);
        // NEW_TASK lets startActivity work from a context that is not an Activity, and CLEAR_TASK
        // drops the crashed task's screens so the restart opens alone.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
