/*
 * A dial-pad button bar that forwards video, delete and CRM presses to an OnDialActionListener,
 * and turns a dial press into a dialog of outgoing-call choices. Each choice's visibility comes
 * from state held by the InvApp account object: network reachability, callback permission, the ad
 * and IDD access numbers, and bind/verify status. IDD and ad calls go out as tel: intents through
 * an access number. The verify choice queries a bind endpoint on a worker thread, and the Handler
 * applies the reply back to the account. Presses do nothing until a listener is set.
 */
package com.melmerio.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.app.InvApp;
import com.melmerio.R;
import com.melmerio.ui.services.ServicesFragment;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DialerCallBar extends LinearLayout implements View.OnClickListener,
        View.OnLongClickListener {
    /**
     * Callbacks the bar hands its presses to; getDialNum supplies the digits read by the callback,
     * IDD and ad calls and by the IDD access lookup.
     */
    public interface OnDialActionListener {
        public void placeCall();
        public void placeVideoCall();
        public void dialCrm();
        public void deleteChar();
        public void deleteAll();
        public String getDialNum();
    }
    private OnDialActionListener actionListener;

    /**
     * The dial-choice dialog; a fresh one replaces this on every dial press, and the choice
     * buttons dismiss whichever is current.
     */
    private AlertDialog myDialog=null;
    /**
     * Chosen when the dialog is built and read later by doIDDCall; when it is empty the IDD choice
     * is hidden.
     */
    private String iddAccessNum="";
    /**
     * Copied from the account's num_ad when the dialog is built and read by doAdCall.
     */
    private String adAccessNum="";
    private Button regBtn = null;
    private InvApp app;
    @SuppressWarnings("deprecation")
	public DialerCallBar(Context context) {
        this(context, null, 0);
    }

    public DialerCallBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the button layout directly into this bar, then wires every button to this one click
     * listener.
     */
    public DialerCallBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs);

        LayoutInflater
                .from(context).inflate(R.layout.dialpad_additional_buttons, this, true);
        findViewById(R.id.dialVideoButton).setOnClickListener(this);
        findViewById(R.id.dialButton).setOnClickListener(this);
        findViewById(R.id.deleteButton).setOnClickListener(this);
        findViewById(R.id.deleteButton).setOnLongClickListener(this);
        findViewById(R.id.dialCrmButton).setOnClickListener(this);
        // The application context must be an InvApp, or this cast throws.
        app = (InvApp)this.getContext().getApplicationContext();
        // In vertical orientation each child's width and height are swapped and the child is
        // centered; a child 40 wide and 60 high becomes 60 wide and 40 high.
        if (getOrientation() == LinearLayout.VERTICAL) {
            for (int i = 0; i < getChildCount(); i++) {
                LayoutParams lp = (LayoutParams)getChildAt(i).getLayoutParams();
                int w = lp.width;
                lp.width = lp.height;
                lp.height = w;
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                getChildAt(i).setLayoutParams(lp);
            }
        }
    }

    public void setOnDialActionListener(OnDialActionListener l) {
        actionListener = l;
    }
    /**
     * Whatever the argument, the video button is always disabled and the CRM button always
     * enabled; only the dial and delete buttons follow it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        findViewById(R.id.dialButton).setEnabled(enabled);
        findViewById(R.id.dialVideoButton).setEnabled(false);
        findViewById(R.id.deleteButton).setEnabled(enabled);
        findViewById(R.id.dialCrmButton).setEnabled(true);
    }

    /**
     * Looks a string up by resource name at runtime; an unknown name gives identifier 0, and
     * getString then throws Resources.NotFoundException.
     */
    private String getStr(String str_id) {
        return app.getResources().getString(app.getResources().getIdentifier(str_id,
                "string", app.getPackageName()));
    }

    /**
     * GONE rather than INVISIBLE lets the hidden video button give up its space in the bar.
     */
    public void setVideoEnabled(boolean enabled) {
        findViewById(R.id.dialVideoButton).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // With no listener every press is ignored, including the dial press that would open the
        // dialog.
        if (actionListener == null) return;

        int viewId = v.getId();
        if (viewId == R.id.dialVideoButton) actionListener.placeVideoCall();
        else if (viewId == R.id.dialButton) {
            // Default dialog text and IDD button label, looked up by name; when the account's ipcc
            // is "81", the _jp variants below replace them.
            String iddstr = app.getResources()
                    .getString(app.getResources().getIdentifier("txt_freecall_desc", "string",
                           app.getPackageName()
                            ));
            String iddbtn = app.getResources()
                    .getString(app.getResources().getIdentifier("txt_freecall_btn", "string",
                           app.getPackageName()
                            ));

            if (app.getAcc().ipcc.equals("81"))
            {
                iddstr = app.getResources()
                        .getString(app.getResources().getIdentifier("txt_freedial_desc_jp", "string",
                               app.getPackageName()
                                ));

                iddbtn = app.getResources()
                        .getString(app.getResources().getIdentifier("txt_freecall_btn_jp", "string",
                               app.getPackageName()
                                ));


            }
            

            // show() runs before setContentView because AlertDialog installs its own layout when
            // first shown; setting content afterwards replaces that with dial_out_dlg.
            this.myDialog = new AlertDialog.Builder(this.getContext()).create();
            this.myDialog.show();
            this.myDialog.getWindow().setContentView(R.layout.dial_out_dlg);
            this.myDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
            TextView mytxt = this.myDialog.getWindow().findViewById(R.id.textViewIDD);
            mytxt.setText(iddstr);
            
            Button ipBtn = this.myDialog.getWindow().findViewById(R.id.btnIpCall);
            
            // Every choice button dismisses the dialog first and then starts its action, so the
            // dialog closes even if the action fails.
            ipBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    DialerCallBar.this.myDialog.dismiss();
                    actionListener.placeCall();
                }

            });

            // The IP call choice appears only when haveInternet reports an active, connected
            // network.
            if (haveInternet(getContext()))
            {
                ipBtn.setVisibility(View.VISIBLE);
            }else
            {
                ipBtn.setVisibility(View.GONE);
            }
            
            Button cbBtn = this.myDialog.getWindow().findViewById(R.id.btnCbCall);
            cbBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    DialerCallBar.this.myDialog.dismiss();
                    doCallbackCall();
                }

            });
            // can_callback is compared as the string "1"; any other value hides the callback
            // choice.
            if (app.getAcc().can_callback.equals("1"))
            {
                cbBtn.setVisibility(View.VISIBLE);
            }else
            {
                cbBtn.setVisibility(View.GONE);
            }

            Button adbtn = this.myDialog.getWindow().findViewById(R.id.btnAdCall);
            adbtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    DialerCallBar.this.myDialog.dismiss();
                    doAdCall();
                }

            });

            
			// An empty num_ad hides the ad choice; the value is stored so that doAdCall later
			// dials through the same number.
			adAccessNum = getAdAccessNum();
                        
            if (adAccessNum.length() == 0)
            {
                adbtn.setVisibility(View.GONE);
            }else
            {
                adbtn.setVisibility(View.VISIBLE);
            }
            
            Button myIddBtn = this.myDialog.getWindow().findViewById(R.id.btnIddCall);
            myIddBtn.setText(iddbtn);
            
            myIddBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    DialerCallBar.this.myDialog.dismiss();
                    doIDDCall();
                }

            });
            
            // The IDD access number depends on the digits entered at this moment. When none is
            // found the button is hidden; otherwise it keeps the visibility the layout gave it.
            iddAccessNum = getIDDAccessNum();
            if (iddAccessNum.length() == 0)
            {
                myIddBtn.setVisibility(View.GONE);
            }

            Button cancelBtn = this.myDialog.getWindow().findViewById(R.id.btnCancel);
            cancelBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    DialerCallBar.this.myDialog.dismiss();
                }

            });


            this.regBtn = this.myDialog.getWindow().findViewById(R.id.btnVerifyCall);
            Log.v("DIALERBAR", app.getAcc().bc_canbind+"  "+app.getAcc().verified);

            // The verify choice shows only while binding is possible (bc_canbind above 0) and the
            // account is unverified (verified equal to 0).
            if (app.getAcc().bc_canbind > 0 && app.getAcc().verified == 0)
            {
                this.regBtn.setVisibility(View.VISIBLE);    
            }else
            {
                this.regBtn.setVisibility(View.GONE);
            }
            this.regBtn.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                    DialerCallBar.this.myDialog.dismiss();
                    doVerifyCall();     
                }

            });
            
        }
        else if (viewId == R.id.deleteButton) actionListener.deleteChar();
        else if (viewId == R.id.dialCrmButton) actionListener.dialCrm();
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false with no listener lets the long press fall through to normal handling.
        if (actionListener == null) return false;

        // Returning true consumes the long press, so no click and no single-character delete
        // follows; setPressed(false) clears the pressed look left by the hold.
        if (v.getId() == R.id.deleteButton) {
            actionListener.deleteAll();
            v.setPressed(false);
            return true;
        }
        return false;
    }
	/**
	 * Returns true only when an active network exists and reports itself connected; any exception,
	 * such as a null manager or a security error, yields false.
	 */
	public static  boolean haveInternet(Context mContext) 
 {
    	boolean result = false;
 	 
    	try{
 		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
 		NetworkInfo info = manager.getActiveNetworkInfo();
 		if (info != null && info.isConnected()) {
 		    result = true;
 		}
    	}catch(Exception e)
    	{
    		
    	}
 	return result;
 }  

    /**
     * Runs off the UI thread. The response reaches the handler with what ACC_MSG_QUERYBIND.
     */
    Runnable r_querybind = new Runnable()
    {
        @Override
        public void run() {
            // The request URL is cfg_url, then "/bindcall/", then encUdid; a failure is only
            // printed and no message is posted from here.
            String url = app.getAcc().cfg_url+"/bindcall/"+app.getAcc().encUdid;
            try {
                app.getAcc().do_url_get(url,ServicesFragment.ACC_MSG_QUERYBIND,handler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Starts a new thread on every call, so repeated presses send repeated bind queries.
     */
    public void doVerifyCall()
    {
        new Thread(r_querybind).start();
    }

    /**
     * Hands the current dial number to the account's do_callback; no dialog or intent is involved
     * here.
     */
    public void doCallbackCall()
    {

        String dialnum = actionListener.getDialNum();
        app.getAcc().do_callback(dialnum);
    }
	
	/**
	 * Builds a dial string of access number, comma pause, dialled number and "#". For example,
	 * access "0123" and number "4567" give "0123,4567#", encoded in the tel: URI so that the "#"
	 * is not read as a fragment.
	 */
	public void doIDDCall()
	{
            // Any failure, including one from the listener or startActivity, is only printed and
            // no call is placed.
            try {
                

                    String dialnum = actionListener.getDialNum();
                    String callnum = this.iddAccessNum + ","+dialnum;
                    
                    String uri = "tel:" + Uri.encode(callnum.trim()+"#");
                    // ignoreNextOutgoingCallFor gets the trimmed string without the trailing "#",
                    // while the tel: URI carries it with the "#".
                    if (app.getAcc().getSipService() != null) app.getAcc().getSipService().ignoreNextOutgoingCallFor(callnum.trim());
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(uri));
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                    // application context rather than from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(intent);
            } catch (Exception e) {

                    e.printStackTrace();
            }
		
	}

        /**
         * Same dial-string format as doIDDCall, but through the ad access number stored when the
         * dialog was built; only the dialled digits are read again now.
         */
        public void doAdCall()
        {
            try {
                
                    String dialnum = actionListener.getDialNum();
                    String callnum = this.adAccessNum + ","+dialnum;
                    String uri = "tel:" + Uri.encode(callnum.trim()+"#");
                    if (app.getAcc().getSipService() != null) app.getAcc().getSipService().ignoreNextOutgoingCallFor(callnum.trim());
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(uri));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(intent);
            } catch (Exception e) {
                    e.printStackTrace();
            }
        }
	
	/**
	 * Returns the account's num_ad as is; onClick treats an empty result as meaning there is no ad
	 * access.
	 */
	public String getAdAccessNum()
	{
            return app.getAcc().num_ad;
	}

	/**
	 * Looks up the country entry in the idds JSON and, if the dialled number passes its allow
	 * list, returns one of its access numbers chosen at random; any failure returns an empty
	 * string.
	 */
	public String getIDDAccessNum()
	{
            String accessNum = "";
            try {
                if (app.getAcc().idds!=null && app.getAcc().idds.length()>0)
                {
                        Log.i("IDDCALL: idds",app.getAcc().idds);
                        JSONObject j = new JSONObject(app.getAcc().idds);
                        String cc = app.getAcc().cc;
                        // A country code of "_" or empty falls back to ipcc.
                        if (cc.equals("_")||cc.equals("")) cc=app.getAcc().ipcc;
                        Log.i("IDDCALL",cc);
                        Log.i("IDDCALL",j.toString());
                        if (j.has(cc)) {


                                Log.i("IDDCALL",j.getString(cc));
                                // A missing "allow" or "access" array throws JSONException, which
                                // is caught below, so the result stays empty.
                                JSONArray allows= j.getJSONObject(cc).getJSONArray("allow");
                                JSONArray access = j.getJSONObject(cc).getJSONArray("access");

                                if (access!=null && access.length()>0)
                                {
                                String dialnum = actionListener.getDialNum();
                                boolean allow = false;
                                // Numbers of four characters or fewer are never allowed. A "*"
                                // entry allows every longer number, and other entries must be a
                                // prefix. Example: idds
                                // {"44":{"allow":["00"],"access":["111","222"]}}, cc "44" and
                                // number "0012345" find "00" at index 0, so allow becomes true and
                                // "111" or "222" is returned.
                                if (dialnum.length()>4)
                                {
                                    for(int k=0; k<allows.length(); k++)
                                    {
                                            if (allows.getString(k).equals("*"))
                                            {
                                                    allow=true;
                                                    break;
                                            } else if (dialnum.indexOf(allows.getString(k))==0)
                                            {
                                                    allow = true;
                                                    break;
                                            }
                                    }
                                }
                                if (allow)
                                {
                                    // nextInt(access.length()) gives an index from 0 to length
                                    // minus 1; a new Random is made on each call.
                                    Random r = new Random();
                                    int ii = r.nextInt(access.length());
                                    accessNum =  access.getString(ii);
                                }
                                }
                        }
                }
            } catch (Exception e)
            {
                e.printStackTrace();

            }
            return accessNum;
	}


    /**
     * Built with the no-argument Handler constructor while the view is constructed, so messages
     * run on the constructing thread's looper, normally the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();

            // The reply JSON arrives in the bundle's "value" string; a value that is not an object
            // fails the cast and is ignored.
            String ret = b.getString("value");
            try {


                // JSON, number and cast errors are caught and dropped, so a malformed reply shows
                // nothing to the user.
                JSONTokener jsonParser = new JSONTokener(ret);

                JSONObject j = (JSONObject) jsonParser.nextValue();

                // Any result other than "OK" shows the reply's "msg" field, Base64-decoded, as a
                // long toast.
                if (j.getString("result").equals("OK")) {

                    switch(msg.what)
                    {
                        case ServicesFragment.ACC_MSG_QUERYBIND:
                            // The numeric fields arrive as strings; a non-numeric one throws
                            // NumberFormatException, which is swallowed, and the fields set before
                            // it keep their new values.
                            app.getAcc().bc_canbind = Integer.valueOf(j.getString("canbind"));
                            app.getAcc().bc_bindmode = Integer.valueOf(j.getString("bindmode"));
                            app.getAcc().bc_bindtype = Integer.valueOf(j.getString("bindnumtype"));
                            app.getAcc().bc_bindnum = j.getString("phone");
                            // An empty bound phone falls back to the account's own phone.
                            if (app.getAcc().bc_bindnum.length()==0)
                            {

                                    app.getAcc().bc_bindnum = app.getAcc().phone;
                            }
                            // doBindCall starts only when binding is possible, and it is passed
                            // empty strings for its last two arguments.
                            if (app.getAcc().bc_canbind>0) app.getAcc().doBindCall(true,"","");
                        break;
                    }
                }else {
                    Toast.makeText(app,
                    new String(Base64.decode(j.getString("msg"), Base64.DEFAULT)),
                    Toast.LENGTH_LONG).show();
                }

            } catch (JSONException | NumberFormatException | ClassCastException e) {
            }

        }
    };
}
