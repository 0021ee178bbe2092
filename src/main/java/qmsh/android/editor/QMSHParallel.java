/*
 * An Android service that runs one native mesh assembly at a time on its own large-stack thread.
 * When the assembly ends, it passes the element id and the returned trace to QMSHPostService
 * through a startService intent. Each start request carries an element id. A non-negative id
 * starts work if no worker is running, and a negative id marks the service for shutdown, which
 * ends the whole process in onDestroy. The worker field is the only state the main thread and the
 * worker share, and the worker clears it before the hand-off. The service moves itself to the
 * foreground on every start request.
 */
package qmsh.android.editor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/*------------------------------------------------------------------------------------*
 *   FOREGROUND SERVICE THAT RUNS THE NATIVE MESH ASSEMBLER ON A WORKER THREAD AND    *
 *          HANDS THE RESULTING TRACE OVER TO THE POST-EXECUTION-SERVICE...           *
 *------------------------------------------------------------------------------------*/

//---------------------------------------------------------------------------------------//
public class QMSHParallel extends Service
                          //-----------------------//
{
    private boolean unbindResult;
    private IBinder binder;
    /**
     * Set only when a request carries a negative element id. onDestroy then calls System.exit,
     * which ends the whole process, not just this service.
     */
    private boolean stopRequested = false;

    //---------------------------------------------------------------------------------------//
    static {
        // Runs once, when the class loads. A load failure is only logged, so the class still
        // loads. The first native call then throws an Error, which the worker catches, and the
        // trace stays null.
        try {
            System.loadLibrary("qmsh-ndk-lib");
        }
        catch(Error er) {
            er.printStackTrace();
            System.out.println("!!! CRITICAL-ERROR !!! : NDK-JNI BINDING FAILURE -> THE APP WILL NOT FUNCTION CORRECTLY!");
        }
        catch(Exception ex) {
            ex.printStackTrace();
            System.out.println("!!! CRITICAL-ERROR !!! : NDK-JNI BINDING FAILURE -> THE APP WILL NOT FUNCTION CORRECTLY!");
        }
    }

    //---------------------------------------------------------------------------------------//
    final native String QMSHKernelAssemble(String iopath, String meshpath, boolean checkCCW, boolean checkAuto);
    /**
     * Non-null while an assembly runs. The worker clears it before the post-service hand-off, so
     * the slot takes a new request as soon as KERNEL frees it; a request before then is refused.
     */
    volatile Thread
            worker;

    //---------------------------------------------------------------------------------------//
    static Thread startThread(Runnable runnable, String name) {
        try {
            // STACK-SIZE : 4096 * 1024 = 4194304 !!!
            ThreadGroup thgrp = new ThreadGroup("QMSH_parallel");
            // Each call creates a new ThreadGroup named QMSH_parallel. The stack size is a request
            // that the runtime may adjust or ignore.
            Thread thr = new Thread(thgrp, runnable, name, (4096 * 1024));
            thr.start();
            return thr;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        // Returns null when creating or starting the thread threw an Exception. The caller then
        // stores null in worker, so a later request can try again.
        return null;
    }

    //---------------------------------------------------------------------------------------//
    public IBinder onBind(final Intent intent)
    {
        System.out.println("BINDING QMSH-PARALLEL-ASSEMBLER-SERVICE...");
        return(binder);
    }

    //---------------------------------------------------------------------------------------//
    public void onCreate()
    {
        System.out.println("CREATING QMSH-PARALLEL-ASSEMBLER-SERVICE...");
    }

    //---------------------------------------------------------------------------------------//
    public void onDestroy()
    {
        System.out.println("DESTROYING QMSH-PARALLEL-ASSEMBLER-SERVICE...");

        // stopRequested is true only after a negative elemid, so an ordinary destroy leaves the
        // process running.
        if(stopRequested) {
            System.exit(0);
        }
    }

    //---------------------------------------------------------------------------------------//
    public void onRebind(final Intent intent)
    {
        System.out.println("RE-BINDING QMSH-PARALLEL-ASSEMBLER-SERVICE...");
    }

    //---------------------------------------------------------------------------------------//
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        System.out.println("START QMSH-PARALLEL-ASSEMBLER-SERVICE...");

        // This one path is later passed as both the iopath and the meshpath argument of the native
        // call.
        final String
                stringExtra = intent.getStringExtra("iopath");
        // Defaults to -1 when the extra is missing, which takes the stop branch below.
        final int
                intExtra = intent.getIntExtra("elemid", -1);
        // Passed as the checkAuto argument of the native call. checkCCW is always false here.
        final boolean
                booleanExtra = intent.getBooleanExtra("profile", false);

        // NOTIFICATION-CHANNEL + NOTIFICATION-CALL
        String
                notichannelname = "QMSH::Parallel", notiText = "QMSH Editor";
        String
                notiUserText = "QMSH Executor";
        String
                notiContentText0= "Assembling Mesh...", notiContentText1= "Stopping Parallel Executor...";
        Notification.Builder
                notiBuilder = null;
        // From API 26 a notification must belong to a channel, so the channel is created first.
        // Creating a channel with an existing id does not add a second channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel
                    notificationChannel = new NotificationChannel(notichannelname, notiUserText, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Quick-Mesh Editor Parallel-Executor Notifications");
            NotificationManager
                    notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
            // The text reads "Stopping Parallel Executor..." for a negative elemid and "Assembling
            // Mesh..." otherwise.
            notiBuilder = new Notification.Builder(this, notichannelname)
                    .setContentTitle(notiText)
                    .setContentText(intExtra<0? notiContentText1 : notiContentText0)
                    .setSmallIcon(R.drawable.notification)
                    .setPriority(Notification.PRIORITY_HIGH);
        }
        else
        {
            notiBuilder = new Notification.Builder(this)
                    .setContentTitle(notiText)
                    .setContentText(intExtra<0? notiContentText1 : notiContentText0)
                    .setSmallIcon(R.drawable.notification)
                    .setPriority(Notification.PRIORITY_HIGH);
        }
        final Notification
                notification = notiBuilder.build();
        // Called on every request, before the branch, so the stop path also posts the
        // notification. Id 1 is reused each time, so each call replaces the previous notification.
        startForeground(1, notification);

        //NOTE : INTENT VERBOSE PRINTING::
        String
                intentString = intent.toString();
        String
                progmsg = "INTENT: " + intentString;
        System.out.println(progmsg);

        // A non-negative element id means assembly work, and anything else is a stop request.
        if(intExtra >= 0) {
            // A request that arrives while worker is set is only logged and dropped. The sender
            // has to send it again after the running element finishes.
            if(worker == null) {

                synchronized(this) {
                // The thread is named after the element, for example parallel_42.
                worker = QMSHParallel.startThread(new Runnable() {
                    @Override public void run()
                    {
                        // Stays {null} if the native call throws, and then the post intent carries
                        // no trace.
                        String[] op_reply = {null};

                        try {
                            // Passes the same path twice, checkCCW false, and the profile flag as
                            // checkAuto.
                            op_reply[0] = QMSHKernelAssemble(stringExtra, stringExtra, false, booleanExtra);
                        }
                        catch(Error er) {
                            er.printStackTrace();
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }

                        // Cleared before the hand-off, from the worker thread: the post service frees
                        // this slot in KERNEL, which may send the next element here at once.
                        synchronized(QMSHParallel.this) {
                            worker = null;
                        }

                        //NOTE : TO COMMENCE POST-PROCESSING CALL POST-EXECUTION-SERVICE...::
                        try {
                            // An explicit intent that names the package and class, so it reaches
                            // that component directly without intent resolution.
                            Intent intent4POST = new Intent();
                            intent4POST.setClassName("k.qmsh.android.editor", "qmsh.android.editor.QMSHPostService");
                            intent4POST.putExtra("elemid", intExtra);
                            // Without a trace extra, the post service still gets the element id
                            // and reports the worker as finished.
                            if(op_reply[0] != null) intent4POST.putExtra("trace", op_reply[0]);
                            // startService returns null when the target service cannot be found.
                            // Other failures throw and are caught below.
                            ComponentName esrv = startService(intent4POST);
                            if(esrv == null) {
                                System.out.println("FAILED TO START POST-EXECUTION SERVICE");
                            }
                            else {
                                System.out.println("SUCCESSFULLY LOCATED + LAUNCHED POST-EXECUTION-SERVICE");
                            }
                        }
                        catch(Error er) {
                            System.out.println("ERROR IN QMSH-PARALLEL-ASSEMBLER-SERVICE POST-EXECUTION-SERVICE RESOLUTION!");
                            er.printStackTrace();
                        }
                        catch(Exception ex) {
                            System.out.println("EXCEPTION IN QMSH-PARALLEL-ASSEMBLER-SERVICE POST-EXECUTION-SERVICE RESOLUTION!");
                            ex.printStackTrace();
                        }
                    }
                }, "parallel_" + intExtra);
                }
            }
            else {
                System.out.println("ERROR -> PARALLEL IS ALREADY ENGAGED IN A TASK -> EITHER ABORT OR RETRY WHEN THE CURRENT TASK IS COMPLETE... RETURNING.");
            }
        }
        else {
            stopRequested = true;
            // stopSelf leads to onDestroy, which ends the process because stopRequested is now
            // true.
            stopSelf();
        }

        //------------------------------------------------
        return(Service.START_NOT_STICKY);
    }

    //---------------------------------------------------------------------------------------//
    public boolean onUnbind(final Intent intent)
    {
        System.out.println("UN-BINDING QMSH-PARALLEL-ASSEMBLER-SERVICE...");
        return(unbindResult);
    }
}
