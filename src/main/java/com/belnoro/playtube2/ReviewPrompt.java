/*
 * Asks the user to review the app. Each construction calls shouldShow, which counts uses under
 * "COUNTER" in the default SharedPreferences and stamps the first use under "TIME_PASSED". The
 * dialog shows once the count reaches maxCounter and more than delayMillis have passed since that
 * stamp. Each of the three buttons rewrites the counter, and that decides whether the prompt can
 * come back.
 */
package com.belnoro.playtube2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class ReviewPrompt {

    private Context context;


    final int maxCounter = 10;
    /**
     * A stored 11 fails both counter tests in shouldShow, so the prompt never shows again.
     */
    final int doneCounter = maxCounter + 1;
    final int initialCounter = 0;
    /**
     * 15 × 24 × 60 × 60 × 1000 = 1,296,000,000 ms.
     */
    final long delayMillis = (long) 15 *24*60*60*1000;//(15 days)


    public ReviewPrompt(Context context){
        super();
        this.context = context;
        if (shouldShow()){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(context.getString(R.string.reviewus_title));
            alertDialog.setIcon(R.drawable.ic_launcher);
            // Back cannot dismiss the dialog, so the user must pick a button, and each button
            // saves a counter.
            alertDialog.setCancelable(false);
            alertDialog.setMessage(context.getString(R.string.reviewus_message, context.getString(R.string.app_name)));
            //Yes Button Clicked
            alertDialog.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ReviewPrompt.this.context).edit();
                            editor.putInt("COUNTER", doneCounter);
                            // The done state is saved before the link is opened, so it holds even
                            // when starting the activity throws and the exception is dropped.
                            editor.commit();
                            try{
                                ReviewPrompt.this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ReviewPrompt.this.context.getString(R.string.app_site, ReviewPrompt.this.context.getPackageName()))));
                            }catch(Exception e){}
                        }
                    });

            //Maybe Later Button Clicked
            alertDialog.setNeutralButton(context.getString(R.string.reviewus_maybelater),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ReviewPrompt.this.context).edit();
                            // Together with the new stamp, this restarts the wait: ten more
                            // constructions and 15 more days.
                            editor.putInt("COUNTER", initialCounter);//reset counter
                            editor.putLong("TIME_PASSED", Calendar.getInstance().getTimeInMillis());
                            editor.commit();
                        }
                    });

            //No Thanks Button Clicked
            alertDialog.setNegativeButton(context.getString(R.string.reviewus_notnx),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ReviewPrompt.this.context).edit();
                            editor.putInt("COUNTER", doneCounter);
                            editor.commit();
                        }
                    });
            AlertDialog alert = alertDialog.create();
            alert.show();
        }
    }

    /**
     * Each call below maxCounter raises the stored count, so any call also moves the prompt
     * closer. Any exception gives false.
     */
    public boolean shouldShow(){
        try{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int counter = prefs.getInt("COUNTER", initialCounter);
            long startTime = prefs.getLong("TIME_PASSED", 0);
            if(counter < maxCounter){
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                counter++;
                editor.putInt("COUNTER", counter);
                if(startTime == 0){
                    editor.putLong("TIME_PASSED", Calendar.getInstance().getTimeInMillis());
                }
                editor.commit();
            }



            // startTime is the value read before any new stamp is written, so a first-ever call
            // has counter 1 and cannot pass. Example: the tenth call raises 9 to 10; with a
            // 16-day-old stamp the difference exceeds 1,296,000,000 ms and the dialog shows. At 10
            // nothing more is added, so later calls only retest the time.
            if(counter == maxCounter && ((Calendar.getInstance().getTimeInMillis()-startTime) > (delayMillis))){
                return true;
            }
        }catch(Exception e){}
        return false;
    }
}
