/*
 * A short-lived service that takes the intent QMSHParallel sends after an assembly and reports to
 * KERNEL. It first reports that the element's worker is done, then, if a trace is present, stores
 * it as that element's pending result. It stops itself after each request and keeps nothing
 * between requests.
 */
package qmsh.android.editor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/*----------------------------------------------------------------------------*
 *   RECEIVES THE RESULT OF A PARALLEL ASSEMBLY AND PASSES IT ON TO THE KERNEL *
 *----------------------------------------------------------------------------*/

//---------------------------------------------------------------------------------------//
public class QMSHPostService extends Service
                             //-----------------------//
{
    private boolean unbindResult;
    private IBinder binder;

    //---------------------------------------------------------------------------------------//
    public IBinder onBind(final Intent intent)
    {
        System.out.println("BINDING QMSH-EDITOR-POST-SERVICE...");
        return(binder);
    }

    //---------------------------------------------------------------------------------------//
    public void onCreate()
    {
        System.out.println("CREATING QMSH-EDITOR-POST-SERVICE...");
    }

    //---------------------------------------------------------------------------------------//
    public void onDestroy()
    {
        System.out.println("DESTROYING QMSH-EDITOR-POST-SERVICE...");
    }

    //---------------------------------------------------------------------------------------//
    public void onRebind(final Intent intent)
    {
        System.out.println("RE-BINDING QMSH-EDITOR-POST-SERVICE...");
    }

    //---------------------------------------------------------------------------------------//
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        System.out.println("STARTING QMSH-EDITOR-POST-SERVICE...");
        // A missing elemid gives -1, and the request then does nothing except stop the service
        // below.
        final int
                intExtra = intent.getIntExtra("elemid", -1);

        if(intExtra >= 0) {
            // Called before the trace check, so KERNEL hears that the worker finished even when
            // the assembly failed or returned no trace.
            KERNEL.onWorkerFinished(intExtra);
            final String
                    trace = intent.getStringExtra("trace");
            //NOTE : ENSURE THE INTENT CONTAINING THE POST-PROCESSING STRING-TRACE VALUE IS WELL-FORMED::
            if(trace != null && trace.length() > 0) {
                // Only a non-empty trace is stored. A null or empty trace leaves no pending result
                // for this element.
                KERNEL.setPendingResult(intExtra, trace);
            }
        }

        /*-----------------------------------------------------------------------------*
         * startId = A unique integer representing this specific request to start[INFO] *
         *-----------------------------------------------------------------------------*/

        stopSelfResult(startId);
        // stopSelfResult(startId) above stops the service only when startId is the latest start
        // request, so a newer request that arrives meanwhile keeps the service alive.
        // START_NOT_STICKY means the service is not recreated after being killed.
        return(Service.START_NOT_STICKY);
    }

    //---------------------------------------------------------------------------------------//
    public boolean onUnbind(final Intent intent)
    {
        System.out.println("UN-BINDING QMSH-EDITOR-POST-SERVICE...");
        return(unbindResult);
    }
}
