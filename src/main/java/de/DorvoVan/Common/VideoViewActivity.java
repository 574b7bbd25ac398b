/*
 * Shows a video call screen over the lock screen for a SIP call run through the shared SipClient
 * and its LinphoneCore. onCreate reads the intent extras, hands the Linphone video and preview
 * surfaces to the core, starts an MJPEG reader when a camera URL is given, wires the buttons and
 * sets a status text whose "%s" is replaced by the connection name. The activity registers itself
 * with SipClient so other code can reach updateText, and the hangup button clears that reference
 * again. The buttons accept or place video calls, end calls, and send configured DTMF strings.
 */
package de.DorvoVan.Common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.DorvoVan.EisBaer3.R;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class VideoViewActivity extends Activity {

	/**
	 * Last rendering surface reported ready by the video window listener.
	 */
	private SurfaceView mVideoViewReady;
	/**
	 * Last preview surface reported ready, also passed to the core as its preview window.
	 */
	private SurfaceView mVideoCaptureViewReady;
	/**
	 * Public so that other code can reach it through updateText; it is assigned in onCreate after
	 * initVideoViews has run.
	 */
	public TextView text;
	
    /**
     * The camera stream url
     */
    private String camUrl = "";
    
	/**
	 * connection name
	 */
	public String name = "";

	/**
	 * The launching intent must carry extras. "camUrl" may be absent, which leaves it null; a
	 * missing "name" leaves it empty.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//Show over the lock screen and dismiss the keyguard
		getWindow ( ).addFlags ( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED );

        // The window flags are added before super.onCreate and setContentView, so they already
        // apply when the window is first shown.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_view);

    	//Get parameters
    	final Bundle extras = getIntent().getExtras();
        // Read before initVideoViews, which uses camUrl to decide whether to start the MJPEG
        // reader.
        camUrl = extras.getString("camUrl");

        initVideoViews();
        initButtonListeners();
        
        text = findViewById(R.id.text_incoming);
        name = extras.getString("name", "");
        // The template depends on whether an incoming invite is waiting, and in both cases "%s"
        // becomes the name, so "Call from %s" with name "Door" reads "Call from Door".
        if(SipClient.getCore().isInComingInvitePending()){
    		text.setText(SipClient.getInstance().stringIncoming.replace("%s", name));
        }else{
    		text.setText(SipClient.getInstance().stringIdle.replace("%s", name));
        }
	}
	
	/**
	 * Posts the change to the UI thread, so callers on any thread can use it.
	 */
	public void updateText(final String t){
		runOnUiThread(new Runnable() {
			public void run() {
				text.setText(t);
			}
		});
	}

	/**
	 * Checked together with camUrl before the MJPEG reader is started.
	 */
	private boolean mjpegStarted = false;
    public void initVideoViews() {
		final LinphoneCore core = SipClient.getCore();

		//remember this
		SipClient.setVideoViewActivity(this);
		
		SurfaceView mVideoView = findViewById(R.id.video_surface);
		//Start CamUrl reader
		if(camUrl!=null && camUrl.length()>0 && !mjpegStarted){
			org.linphone.mediastream.Log.d("MJPEG", "Start: "+camUrl.replaceFirst("://.*@", "://"));
			
    	    //Split the credentials from the cam URL
    	    String username = "";
    	    String password = "";
    		String info = Uri.parse(camUrl).getUserInfo();
    		if(info!=null){
	    		// A limit of 2 splits at the first colon only, so "u:p:q" gives username "u" and
	    		// password "p:q"; user info without a colon leaves the password empty.
	    		String[] infos = info.split(":", 2);
	    		username = infos[0];
	    		if(infos.length>1)
	    			password = infos[1];
    		}
    		String url = camUrl.replaceFirst("://.*@", "://");
        	ImageView mIv = findViewById(R.id.imageView1);
        	mIv.setVisibility(View.VISIBLE);
        	// The reader gets the URL without credentials plus the split username and password,
        	// and draws into the image view made visible just above.
        	new MjpegDoRead(mIv, username, password, url).execute(url);
		}else if(camUrl!=null && camUrl.length()>0){
			org.linphone.mediastream.Log.d("MJPEG", "Cam URL not started: "+camUrl.replaceFirst("://.*@", "://"));
		}else{
			org.linphone.mediastream.Log.d("MJPEG", "No cam URL");	
		}
	
		SurfaceView mCaptureView = findViewById(R.id.video_capture_surface);
		
		// Wraps the remote-video and local-preview surfaces; the listener below gives each surface
		// to the core when it is ready and passes null when it is destroyed.
		AndroidVideoWindowImpl androidVideoWindow = new AndroidVideoWindowImpl(mVideoView, mCaptureView);
		
		androidVideoWindow.setListener(new AndroidVideoWindowImpl.VideoWindowListener() {

			public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
				core.setVideoWindow(vw);
				mVideoViewReady = surface;
			}

			public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
				org.linphone.mediastream.Log.d("VIDEO WINDOW destroyed!\n");
				core.setVideoWindow(null);
			}
			
			public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
				mVideoCaptureViewReady = surface;
				core.setPreviewWindow(mVideoCaptureViewReady); 
			}

			public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
				core.setPreviewWindow(null);
			}
			
		});
		// Called after setListener, so the callbacks above are already in place.
		androidVideoWindow.init();
	}	

	/**
	 * Returns at once on null; the digits are sent on a background thread so that the 200 ms
	 * pauses do not block the UI.
	 */
	public void sendDtmf(final String dtmf) {
		if(dtmf==null){
			return;
		}
		
		final LinphoneCore core = SipClient.getCore();
		
		org.linphone.mediastream.Log.i("Sending DTMF: "+dtmf);
		AsyncTask.execute(new Runnable(){
			public void run() {
				// For "12#" this sends '1', waits 200 ms, sends '2', waits, then sends '#'; an
				// interrupted sleep is ignored and the loop goes on.
				for(int i = 0; i<dtmf.length(); i++){
					if(i>0)
						try { Thread.sleep(200); } catch (InterruptedException e) {}
					// A digit goes to the remote side only while a call is current, but playDtmf
					// plays it locally for 200 ms either way.
					if(core.getCurrentCall()!=null)
						core.sendDtmf(dtmf.charAt(i));
					core.playDtmf(dtmf.charAt(i), 200);
				}
			}
		});

	}
	
	public void initButtonListeners() {
		final LinphoneCore core = SipClient.getCore();
		ImageButton callButton = findViewById(R.id.call_button);
		callButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				org.linphone.mediastream.Log.d("Call Button clicked");
				// Three cases: a pending incoming invite is accepted with video on, with no call
				// an invite goes out, and during a call the click does nothing.
				if(core.isInComingInvitePending()){
					try {
						//Pick up
						LinphoneCall call = SipClient.getInstance().getIncomingCall();
						if(call!=null){
							LinphoneCallParams p = core.createCallParams(call);
							p.setVideoEnabled(true);
							core.acceptCallWithParams(call, p);
						}
					} catch (LinphoneCoreException e) {
						e.printStackTrace();
					}
					
				}else if(!core.isIncall()){
					//Send invite
					try {
						String target = SipClient.getInstance().getTargetIdentity();
						String id = SipClient.getInstance().getMyIdentity();
						if(target!=null && target.length()>0){
							// Selects the proxy that matches this device's identity before
							// inviting the target with video on.
							SipClient.getInstance().setDefaultProxyByIdentity(id);

							final String str = SipClient.getInstance().stringOutgoing.replace("%s", name);
							LinphoneCallParams params = core.createCallParams(null);
							params.setVideoEnabled(true);
							core.inviteAddressWithParams(core.interpretUrl(target), params);
							text.setText(str);
						}else{
							// With no target configured, a fixed address at the server IP is
							// invited with default parameters, and the status text stays
							// unchanged.
							core.invite("sip:100000001"+"@"+SipClient.getServerIp());
						}
					} catch (LinphoneCoreException e) {
						e.printStackTrace();
					}
					
				}
			}
		});	
		
		//Hangup
		ImageButton hangup = findViewById(R.id.hangup_button);
		hangup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				org.linphone.mediastream.Log.d("Hangup Button clicked");
				// Ends both the current call and the stored incoming call, then clears the stored
				// one so it cannot be ended twice.
				LinphoneCall call = core.getCurrentCall();
				if(call!=null)
					core.terminateCall(call);
				call = SipClient.getInstance().getIncomingCall();
				if(call!=null){
					core.terminateCall(call);
					SipClient.getInstance().setIncomingCall(null);
				}
				VideoViewActivity.this.finish();
				SipClient.setVideoViewActivity(null); //We are closing the window, so remove the reference
				
				//Return to the main activity
				Intent intent = new Intent(getApplicationContext(), SipPlugin.getMainClass());
				// Opens the main class registered with SipPlugin once this activity has been told
				// to finish.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});	
		
		//Send the door DTMF
		ImageButton unlock = findViewById(R.id.unlock_button);
		unlock.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent me) {
				  // The DTMF goes out on ACTION_DOWN, as soon as the button is pressed; ACTION_UP
				  // triggers performClick, and every event is consumed.
				  if (me.getAction() == MotionEvent.ACTION_DOWN) {
					  org.linphone.mediastream.Log.d("Unlock Button clicked");
					  String dtmf = SipClient.getInstance().getDtmfDoor();
					  sendDtmf(dtmf);
					  return true;
				  }else if (me.getAction() == MotionEvent.ACTION_UP) {
					  v.performClick();
					  return true;
				  }
				  return true;
    	     }
    	});
		
		//Send the light DTMF
		ImageButton light = findViewById(R.id.light_button);
		light.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent me) {
				  // Same press handling as the unlock button, but it sends the light DTMF string.
				  if (me.getAction() == MotionEvent.ACTION_DOWN) {
					  org.linphone.mediastream.Log.d("Light Button clicked");
					  String dtmf = SipClient.getInstance().getDtmfLight();
					  sendDtmf(dtmf);
					  return true;
				  }else if (me.getAction() == MotionEvent.ACTION_UP) {
					  v.performClick();
					  return true;
				  }
				  return true;
    	     }
    	});

	}	
	
}
