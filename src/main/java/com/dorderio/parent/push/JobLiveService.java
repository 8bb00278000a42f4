/*
 * Job that, whenever the scheduler runs it, logs a debug line and starts the core service through
 * ServiceHelper.
 */
package com.dorderio.parent.push;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import com.dorderio.parent.util.ServiceHelper;
import com.dorderio.parent.util.Utility;

@TargetApi(21)
public class JobLiveService extends JobService{

    @Override
    public boolean onStartJob(JobParameters params) {
        Utility.DebugMsg("JobService JobLiveService is running......");
        ServiceHelper.StartCoreService(this);
        // Returning false tells the scheduler that the work finished inside this call.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
