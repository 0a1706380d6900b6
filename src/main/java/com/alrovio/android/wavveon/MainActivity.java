/*
 * On start, a background task posts device details to a server, and the reply decides what happens
 * next. A registered device with the subscription flag set sends a second POST, then launches the
 * activity named in Global. A registered device without the flag shows a notice and launches it
 * anyway. An unregistered device gets a web page whose script can restart this activity. Back must
 * be pressed twice in a row to exit, and any other key resets that count.
 */
package com.alrovio.android.wavveon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.alrovio.android.wavveon.scheduler.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Set by the first back press and cleared by any other key in onKeyDown, so only two back
     * presses in a row exit.
     */
    private boolean backPressedOnce = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        Toast.makeText(this, "로딩중입니다..", Toast.LENGTH_SHORT).show();
        
        // The network work runs off the main thread, and onPostExecute then hands the result to
        // launch on the main thread.
        new checkConfirmTask().execute();
    }                  

    // The first back press only warns; a second one in a row exits the app.
    public void onBackPressed(){
        // This only matches when the running class is exactly MainActivity, so a subclass would
        // neither warn nor exit here.
        if (this.getClass().getName().compareToIgnoreCase("com.alrovio.android.wavveon.MainActivity") == 0) {
            if(!backPressedOnce) {
                Toast.makeText(this, "종료하려면 다시 누름", Toast.LENGTH_SHORT).show();
                backPressedOnce = true;
            }
            else
            {
                // Ends the whole process, not just this activity.
                System.exit(0);
            }
        }
    }   

    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back is consumed and sent to onBackPressed, while other keys clear the pending exit and
        // return false so default handling still runs.
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
            default:
                backPressedOnce = false;
                break;
        }
        return false;
    }

    private class checkConfirmTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                return checkConfirm();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // A JSON error or a missing installed package counts as not a user, which leads to the
            // web page.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isUser) {
            launch(isUser);
        }
    }

    private class checkWavveOnTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            checkWavveOn();

            // The POST response is ignored, so runWavve runs whatever the server answers.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            runWavve();
        }
    }

    private void launch(Boolean isUser) {
        if (isUser) {
            if (Global.WAVVEON_subscription) {
                new checkWavveOnTask().execute();
            } else {
                Toast.makeText(this, "웨이브온 서비스 고객이 아닙니다.", Toast.LENGTH_LONG).show();
                runWavve();
            }
        } else {
            webview(this, "https://ott.vendor.example/Auth/portal.php?service=wavveon");
        }
    }

    private void checkWavveOn() {
        String url = "https://ott.vendor.example/API/php/checkWavveOn.php";

        Map<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("mac", Utils.GetMacAddress());
        postDataParams.put("skey", "YOUR_SERVICE_KEY");

        Utils.performPostCall(url, postDataParams);
    }

    // Asks the server whether this device is a registered user and, if so, reads its Wavve settings.
    private Boolean checkConfirm() throws JSONException, PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when the package in Global.WAVVEON_packagename is not
        // installed, which makes the check report false.
        String pkgv = getPackageManager().getPackageInfo(Global.WAVVEON_packagename, 0).versionName;
        String agent = Build.MODEL + ": Android" + Build.VERSION.RELEASE;
        String url = "https://ott.vendor.example/API/php/isconfirmuser.php";

		Map<String, String> postDataParams = new HashMap<String, String>();
		postDataParams.put("mac", Utils.GetMacAddress());
		postDataParams.put("skey", "YOUR_SERVICE_KEY");
        postDataParams.put("service", "wavveon");
        postDataParams.put("wavveappversion", pkgv);
        postDataParams.put("agent", agent);

		String response = Utils.performPostCall(url, postDataParams);

		// The body must be a JSON object with a boolean isuser, and a non-JSON body or missing key
		// throws JSONException.
		JSONObject JO = new JSONObject(response);
        Boolean isuser = JO.getBoolean("isuser");
        
        // Global fields are replaced only for registered users, and runWavve later reads them to
        // build its launch intent.
        if (isuser) {
            Global.WAVVEON_subscription = JO.getBoolean("wavveon");
            Global.WAVVEON_packagename = JO.getString("wavveon_packagename");
            Global.WAVVEON_classname = JO.getString("wavveon_classname");
        }

        return isuser;
    }

    private void webview(Context context, String url) {
		WebView myWebView = new WebView(context);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);

		setContentView(myWebView);
		// Page scripts reach the methods marked JavascriptInterface through an object named
		// interface.
		myWebView.addJavascriptInterface(new JavaScriptInterface(), "interface");
		myWebView.loadUrl(url);
	}

    private class JavaScriptInterface {
        private String AGENT = "android-wavvon1.1";

        @JavascriptInterface
		public void launchService() {
			 // Restarts this activity with its original intent, which runs onCreate and the server
			 // check again.
			 Intent intent = getIntent();
			 finish();
			 startActivity(intent);
		}

		@JavascriptInterface
		public String getDeviceId() {
			return Utils.GetMacAddress();
		}

        @JavascriptInterface
        public String getAgent() {
            return AGENT;
        }

		@JavascriptInterface
		public void alert(String msg) {
			Toast.makeText(getApplication(), msg, Toast.LENGTH_LONG).show();
		}
	}

    private void runWavve() {
        Runnable r = new Runnable() {
            public void run() {
                Intent intent = new Intent();
                intent.setClassName(Global.WAVVEON_packagename, Global.WAVVEON_classname);
                startActivity(intent);
                System.exit(0);
            }
        };

        // new Handler() binds to the calling thread's looper, which is the main thread here
        // because both callers run from onPostExecute. The launch comes two seconds later, and
        // then the process exits.
        new Handler().postDelayed(r, 2000);
    }
}
