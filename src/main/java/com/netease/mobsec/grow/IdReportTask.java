/*
 * A Runnable that calls IdentityClient.fetchIdentity and drops the result; an exception reaches
 * whatever thread runs the task.
 */
package com.netease.mobsec.grow;

import android.content.Context;

// Refreshes the vendor's id in the background after it was read from the settings
public class IdReportTask implements Runnable {
    public final Context context;

    public IdReportTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        IdentityClient.fetchIdentity(context);
    }
}
