package com.belnoro.phonecall;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.belnoro.playback.PlaybackManager;

public class CallStateListener extends PhoneStateListener {
	/*
	 * Get the Singleton instance
	 */
	public static CallStateListener getInstance(Context context) {
		
		// Registration with the telephony manager happens only on the first call; later calls
		// ignore the given context and return the same listener.
		if (instance == null) {
			instance = new CallStateListener();
			
			/* Register the listener with the telephony manager */
			TelephonyManager telephonyManager = 
	        	(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(instance, PhoneStateListener.LISTEN_CALL_STATE);
		}
		return instance;
	}
    
	/** Instance */
    private static CallStateListener instance = null;
    
    /**
     * See if a call is active
     */
    public static boolean callActive = false;

    /**
     * Tracks the call state and notifies the now playing screen when a call rings.
     */
	@Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Only ringing pauses playback; going off hook just marks the call active, and idle clears
        // the flag.
        switch (state)
        {
            case TelephonyManager.CALL_STATE_IDLE:
            	
            	try{
        		/* Update call state */
                callActive = false;
            	}
            	catch(Exception e){}
            	
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
            	
            	try{
        		/* Update call state */
                callActive = true;
            	}
            	catch(Exception e){}
            	
                break;

            case TelephonyManager.CALL_STATE_RINGING:
            	
            	try{
        		/* Update call state */
                callActive = true;
                
                // callActive is set before this call, so it stays true even when this call throws
                // and the exception is swallowed.
                PlaybackManager.getInstance().getNowPlayingActivity().pausePlayback();
            	}
            	catch(Exception e){}
            	
                break;
        }
    }
	
	/*
	 * Constructor
	 */
	private CallStateListener() {}
}
