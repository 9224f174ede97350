/*
 * Shows the splash layout for about two seconds, then checks whether the device has a connected
 * active network. The wait runs on a background thread so the UI thread stays free. With no
 * connection it only shows a toast and the splash stays open. With a connection it opens
 * MainActivity, unless the splash is already finishing. onPause finishes the splash, so leaving
 * it, or starting MainActivity, always ends it.
 */
package com.renrato.cricketlive;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

public class SplashScreen extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        new Thread()
        {
            public void run()
            {
                try
                {
                    // The network check sits in finally, so an interrupted sleep still goes on to
                    // the check right away.
                    sleep(2000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo mNetwork = mConnectivity.getActiveNetworkInfo();

                    if ((mNetwork == null)  || !(mNetwork.isConnected())) {
                        // A toast must be shown from the UI thread; this worker thread is not it.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(SplashScreen.this,
                                        "No Internet Connection",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // A splash that was left during the wait has finished in onPause, and opens
                    // nothing.
                    else if(!isFinishing())
                    {
                        Intent intent = new Intent(SplashScreen.this,MainActivity.class);
                        startActivity(intent);


                    }

                }
            }
        }.start();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Finishing here removes the splash from the back stack, so Back from MainActivity does
        // not return to it.
        finish();

    }

}
