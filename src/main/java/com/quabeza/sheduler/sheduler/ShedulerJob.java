/*
 * android-job factory hook that returns a new SyncJob for every tag, whatever its value.
 */
package com.quabeza.sheduler.sheduler;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class ShedulerJob implements JobCreator {

    @Override
    public Job create(String tag) {
        return new SyncJob();
    }
}
