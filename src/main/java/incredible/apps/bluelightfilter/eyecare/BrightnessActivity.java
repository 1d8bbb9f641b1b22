/*
 * Sets the window's screen brightness from the "brightness value" float extra, then closes itself.
 * With the extra, a message with what 1 goes to the nested FinishHandler one second later; without
 * it, the message is sent at once. The handler holds the activity and finishes it unless it is
 * already finishing.
 */
package incredible.apps.bluelightfilter.eyecare;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

public class BrightnessActivity extends Activity {
    private Handler	handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {		
	    super.onCreate(savedInstanceState);
	    
        handler = new FinishHandler(this);
	    Message message = handler.obtainMessage(1);
        if(getIntent().hasExtra("brightness value")) {
        	float brightness_value = getIntent().getFloatExtra("brightness value", 0.0f);
        	WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.screenBrightness = brightness_value;
            getWindow().setAttributes(attr);
        	// The one-second delay keeps this window, and so its brightness attribute, in place
        	// before finish runs.
        	handler.sendMessageDelayed(message, 1000);
        } else {
        	handler.sendMessage(message);
        }
    }
    
    private static class FinishHandler extends Handler {
    	private final Activity activity;

    	FinishHandler(Activity act) {
    		this.activity = act;
    	}

    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case 1:
    			if(activity != null) {
    				if (!activity.isFinishing()) {
    					activity.finish();
    				}
    			}
    			break;
    		default:
    		}
    		super.handleMessage(msg);
    	}
    }
}
