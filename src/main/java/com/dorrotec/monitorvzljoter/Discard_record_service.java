/*
 * Deletes report files on one worker thread: a single file for task DISCARD_RECORD, or every
 * checked row of the reports list for DISCARD_RECORDS. onStartCommand copies the path and task
 * from the intent, and each Run snapshots them when it is created. Both branches send
 * BROADCAST_DISCARD intents with STATUS_START before the deletion and STATUS_FINISH after it. bRun
 * goes true on each start and false when a run ends.
 */
package com.dorrotec.monitorvzljoter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorrotec.fragments.ReportsScreenFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Discard_record_service extends Service {
    /**
     * Task of the latest start command; each run keeps its own copy, as it does of the path.
     */
    public static int task = 0;
    /**
     * Reflects the latest start and the latest finished run, not how many runs are still queued.
     */
    private static boolean bRun = false;
    private ExecutorService es;
    private String path = "";
    private Intent intent;
    public static int id;

    public Discard_record_service() {
    }

    public static boolean getServiceState() {
        return bRun;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One thread, so queued runs delete files one after another in the order they were
        // submitted.
        es = Executors.newFixedThreadPool(1);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service after killing it; the catches
        // then fall back to an empty path and task 0, which matches no case.
        try {
            this.path = intent.getStringExtra("id");
        } catch (NullPointerException e) {
            this.path = "";
        }
        try {
            task = intent.getIntExtra("task",0);
        } catch (NullPointerException e) {
            task = 0;
        }
        bRun = true;
        es.execute(new Run());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        es.shutdown();
    }

    class Run implements Runnable {
        private final String path = Discard_record_service.this.path;
        private final int task = Discard_record_service.task;

        public Run() {
        }

        @Override
        public void run() {

            switch (task){

                case Constants.DISCARD_RECORD:

                    intent = new Intent(Constants.BROADCAST_DISCARD)
                            .putExtra(Constants.STATUSKEY,Constants.STATUS_START)
                            .putExtra("task", task);
                    sendBroadcast(intent);
                    // File.delete reports failure by returning false rather than throwing, so
                    // STATUS_FINISH is sent whether or not a file was removed.
                    new File(path).delete();
                    // Reuses the start intent; putExtra overwrites STATUSKEY, so receivers see the
                    // same action and task with the new status.
                    intent.putExtra(Constants.STATUSKEY,Constants.STATUS_FINISH)
                            .putExtra("task", task);
                    sendBroadcast(intent);

                    break;
                case Constants.DISCARD_RECORDS:

                    intent = new Intent(Constants.BROADCAST_DISCARD)
                            .putExtra(Constants.STATUSKEY,Constants.STATUS_START)
                            .putExtra("task", task);
                    sendBroadcast(intent);
                    ArrayList<HashMap<String, Object>> sourceArray=ReportsScreenFragment.getListArray();
                    // The check array and the list array are read at the same index, so they must
                    // line up row for row and the list must be at least as long as the check
                    // array.
                    for (int i=0;i< ReportsScreenFragment.getCheckArray().size();i++){
                        String projectPath = (String) sourceArray.get(i).get("project path");
                        if ((boolean) ReportsScreenFragment.getCheckArray().get(i)) {
                            new File(projectPath).delete();
                        }
                    }
                    intent.putExtra(Constants.STATUSKEY,Constants.STATUS_FINISH)
                            .putExtra("task", task);
                    sendBroadcast(intent);
                    break;
            }
            // Runs after either branch and also when no case matches, so bRun goes false even for
            // task 0.
            stop();

        }

        void stop(){
            bRun = false;
        }
    }
}
