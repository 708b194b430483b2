/*
 * Installs a process-wide uncaught exception handler when the application starts, chaining to
 * whatever handler was installed before. A SecurityException with the not-signed-in message
 * restarts the app through an alarm, whether it is thrown directly or is the immediate cause.
 * Exceptions on threads whose name starts with AdWorker are only logged, and everything else goes
 * to the previous handler.
 */
package pl.garnevio.literaxx;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import pl.garnevio.literaxx.activities.AdMobActivity;
import pl.garnevio.literaxx.activities.GameActivity;

public class LiteraxxApp extends Application {

    public GameActivity gameActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Captured before it is replaced so that cases not handled here still reach it.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Only one level of cause is checked; a null cause simply fails the instanceof
                // test.
                if (isNotSignedInException(ex) || isNotSignedInException(ex.getCause())) {
                    restartApp();
                } else if (thread.getName().startsWith("AdWorker")) {
                    Log.w("ADMOB", "AdWorker thread thrown an exception.", ex);
                } else if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                } else {
                    // No default handler
                    throw new RuntimeException("No default uncaught exception handler.", ex);
                }
            }

            private boolean isNotSignedInException(Throwable ex) {
                return ex instanceof SecurityException && "Not signed in when calling API".equals(ex.getMessage());
            }

            private void restartApp() {
                Intent intent = new Intent(LiteraxxApp.this, AdMobActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(LiteraxxApp.this, 0, intent, 0);
                AlarmManager mgr = (AlarmManager) LiteraxxApp.this.getSystemService(Context.ALARM_SERVICE);
                // Schedules AdMobActivity to open about 1000 ms from now on the wall clock, then
                // exits with status 2 so that the alarm launches it in a new process.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
                if (gameActivity != null) {
                    gameActivity.finish();
                }
                System.exit(2);
            }

        });
    }
}
