/*
 * Stand-in for Tasker's client class, which no registry serves: just the members that
 * SideActionsHybrid.runTasker calls. Tasker itself, the app that runs the tasks, is not part of
 * this project.
 */
package com.talvovex.sidekeybuttonremap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class TaskerIntent extends Intent {

    public static final String TASKER_PACKAGE = "net.dinglisch.android.taskerm";
    public static final String PERMISSION_RUN_TASKS = "net.dinglisch.android.tasker.PERMISSION_RUN_TASKS";
    public static final String ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
    public static final String EXTRA_TASK_NAME = "task_name";

    public enum TaskerState {
        OK, NotInstalled, AccessBlocked
    }

    /**
     * The broadcast that asks Tasker to run the named task.
     */
    public TaskerIntent(String taskName) {
        super(ACTION_TASK);
        setPackage(TASKER_PACKAGE);
        putExtra(EXTRA_TASK_NAME, taskName);
    }

    /**
     * NotInstalled without Tasker's package, AccessBlocked while this app may not run its tasks,
     * otherwise OK.
     */
    public static TaskerState getState(Context context) {
        try {
            context.getPackageManager().getPackageInfo(TASKER_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return TaskerState.NotInstalled;
        }
        if (context.checkCallingOrSelfPermission(PERMISSION_RUN_TASKS) != PackageManager.PERMISSION_GRANTED) {
            return TaskerState.AccessBlocked;
        }
        return TaskerState.OK;
    }

    /**
     * Opens Tasker, where the user allows other apps to run its tasks.
     */
    public static Intent createAccessIntent() {
        return new Intent(ACTION_MAIN).addCategory(CATEGORY_LAUNCHER).setPackage(TASKER_PACKAGE).addFlags(FLAG_ACTIVITY_NEW_TASK);
    }
}
