/*
 * A screen of service buttons that swaps between a button grid, a settings table and an embedded
 * WebView. On creation it binds to the SIP service and starts a background request for the alert
 * count. Network calls run on worker threads through the account object's do_url_get, which posts
 * each JSON reply to the handler on the main thread. The handler then updates the account's bind
 * fields and the labels. Views and account fields such as cc and the bc_ values are shared by the
 * click handlers, the runnables and the handler, and the service must be connected before a
 * confirmed call can be placed.
 */
package com.melmerio.ui.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.calrozo.app.InvApp;
import com.melmerio.R;
import com.melmerio.api.ISipService;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServicesFragment extends SherlockFragment implements View.OnClickListener{


    /**
     * These values travel as Message.what so the handler knows which request a reply answers; its
     * switch has cases for 0, 2 and 3 only.
     */
    public static final int ACC_MSG_QUERYBIND = 0;
    public static final int ACC_MSG_DOBIND = 1;
    public static final int ACC_MSG_GET_ALERTS = 2;
    public static final int ACC_MSG_CLEAR_ALERTS = 3;
    Activity activity;
    private WebView wv;
    private EditText card_id;
    private EditText card_pin;
    private EditText countrycode;
    private Button btn_reg;
    private Button btn_bind;
    private Button btn_cancel;

    private TextView mInvite;
    private TextView mCrm;
    private TextView mSetting;
    private TextView mShop;
    private TextView mAlerts;

    private TextView lbl_bindnum;

    private LinearLayout service_list2;
    private TableLayout tb;

    protected static final String THIS_FILE = "ServiceFragment";
    /**
     * Set when the binding connects and cleared on disconnect, so it is null until
     * onServiceConnected has run; confirmCall dereferences it.
     */
    private ISipService service;

    private InvApp app;
    /**
     * Placeholder page loaded into the WebView just before each real URL, so an earlier page is
     * not left on screen while the new one loads.
     */
    private static final String htmlLoading = "<!doctype><html><head><meta charset=utf-8></head><body><div style=\"text-align:center\">Loading</div></body></html>";
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ISipService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }

    };


	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		app = ((InvApp)getActivity().getApplicationContext() );
		// Binding goes through the application context with BIND_AUTO_CREATE, so the service is
		// started if it is not running and the binding belongs to the application, not to this
		// fragment's view.
		app.bindService(new Intent().setClassName(app, "com.melmerio.service.SipService"), connection, Activity.BIND_AUTO_CREATE);

		View v = inflater.inflate(R.layout.services, container, false);

		service_list2 = v.findViewById(R.id.service_list2);
		mCrm = v.findViewById(R.id.btn_service_crm);
		mCrm.setOnClickListener(this);
		mSetting = v.findViewById(R.id.btn_service_setting);
		mSetting.setOnClickListener(this);
		mShop = v.findViewById(R.id.btn_service_shop);
		mShop.setOnClickListener(this);
		mInvite = v.findViewById(R.id.btn_service_invite);
		mInvite.setOnClickListener(this);
		mAlerts = v.findViewById(R.id.btn_service_alerts);
		mAlerts.setOnClickListener(this);

		lbl_bindnum = v.findViewById(R.id.lbl_bindnum);

		btn_cancel = v.findViewById(R.id.btn_cancel_setting);
		btn_reg = v.findViewById(R.id.btn_register);
		btn_bind = v.findViewById(R.id.btn_bind);

		btn_cancel.setOnClickListener(this);
		btn_reg.setOnClickListener(this);
		btn_bind.setOnClickListener(this);

		tb = v.findViewById(R.id.setting_view);
		card_id = v.findViewById(R.id.ed_cardid);
		card_pin = v.findViewById(R.id.ed_cardpin);
		countrycode = v.findViewById(R.id.ed_countrycode);

		// The field starts with the account's country code, and the watcher below writes every
		// edit straight back to app.getAcc().cc, so no separate save step exists for it.
		countrycode.setText(app.getAcc().cc);
		countrycode.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				app.getAcc().cc = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.d(THIS_FILE, "beforeTextChanged:" + s + "-" + start + "-" + count + "-" + after);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.d(THIS_FILE, "onTextChanged:" + s + "--" + start+ "-" + before + "-" + count);

			}});

		this.activity = this.getActivity();
		wv=v.findViewById(R.id.word_web_view);
		// JavaScript is enabled for pages loaded from the account URLs; MyWebViewClient intercepts
		// tel: and telprompt: links from those pages.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setBuiltInZoomControls(true);		
		wv.setWebViewClient(new MyWebViewClient());
		v.setBackgroundColor(Color.WHITE);

		card_id.setHint(app.getAcc().user);
		card_pin.setHint("*****");
		// Numeric password input masks the PIN while restricting the keyboard to digits.
		card_pin.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD );

		// The label shows zero alerts until r_get_alerts gets a reply and the handler rewrites it
		// with the real count.
		mAlerts.setText(String.format(getResources().getString(R.string.txt_service_msg), 0));
		new Thread(r_get_alerts).start();
		return v;
	}


	@Override
	public void onClick(View v) {
		long id = v.getId();

                // Every click first hides the grid and shows the WebView; the branches below then
                // adjust this, e.g. cancel restores the grid and showSetting makes the table
                // visible again.
                onVisibilityChanged(false);
		if ( id==R.id.btn_service_invite ){
			showInvite();
		}else if( id==R.id.btn_service_crm){
			showCRM();
		}else if( id==R.id.btn_service_setting){
			showSetting();
		}else if( id==R.id.btn_service_shop){
			showShop();
		}else if( id==R.id.btn_service_bbs){
			showBBS();
		}else if( id==R.id.btn_register){
			regPin();
		}else if( id==R.id.btn_bind){
			doBindCall();
		}else if( id==R.id.btn_service_alerts){
			// The clear request runs on its own thread while the messages page loads; the label
			// returns to 0 only when the clear reply arrives with result OK.
			clearAlerts();
			showMsg();
		}else if( id==R.id.btn_cancel_setting){
                    onVisibilityChanged(true);
		}
	}

    /**
     * true shows the grid, hides the table and WebView, and re-fetches the alert count; false
     * hides the grid and the table and shows the WebView.
     */
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            mInvite.setVisibility(View.VISIBLE);
            mCrm.setVisibility(View.VISIBLE);
            mSetting.setVisibility(View.VISIBLE);
            mShop.setVisibility(View.VISIBLE);
            service_list2.setVisibility(View.VISIBLE);
            new Thread(r_get_alerts).start();
            tb.setVisibility(View.GONE);
            wv.setVisibility(View.GONE);
        } else {
            mInvite.setVisibility(View.GONE);
            mCrm.setVisibility(View.GONE);
            mSetting.setVisibility(View.GONE);
            mShop.setVisibility(View.GONE);
            service_list2.setVisibility(View.GONE);
            tb.setVisibility(View.GONE);
            wv.setVisibility(View.VISIBLE);
        }
    }

	public void showCRM(){
		wv.loadData(htmlLoading, "text/html", "UTF-8");
                onVisibilityChanged(false);
		wv.loadUrl(app.getAcc().getCrmUrl());
	}

	/**
	 * Offers two choices, and the adapter order fixes their indexes: 0 for SMS, 1 for email,
	 * matching the switch below.
	 */
	public void showInvite(){
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
		builderSingle.setIcon(R.drawable.ic_service_invite);
		builderSingle.setTitle(getResources().getString(R.string.txt_service_invite));


		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.select_dialog_singlechoice );
		arrayAdapter.add(getResources().getString(R.string.txt_invite_by_sms));
		arrayAdapter.add(getResources().getString(R.string.txt_invite_by_email));

		builderSingle.setNegativeButton(
				getResources().getString(R.string.txt_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onVisibilityChanged(true);
					}
				});

		builderSingle.setAdapter(arrayAdapter,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch(which ){		
				case 0:{
					// An smsto: URI with no number leaves the recipient to the messaging app; only
					// the body is prefilled.
					Uri smsToUri = Uri.parse("smsto:");
					Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					intent.putExtra("sms_body", getResources().getString(R.string.txt_invite_mail_content) );	    
					startActivity(intent);
					break;
				}
				case 1:{
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_invite_mail_subject) );
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.txt_invite_mail_content) );
					startActivity(emailIntent);
					break;
				}
				default:
				}
                                // Runs after either choice, so the grid comes back even while the
                                // SMS or email app is opening.
                                onVisibilityChanged(true);


			}
		});
		builderSingle.show();

	}



	public void showShop(){
		wv.loadData(htmlLoading, "text/html", "UTF-8");
		wv.loadUrl(app.getAcc().getShopUrl());
	}

	public void showMsg(){
		wv.loadData(htmlLoading, "text/html", "UTF-8");
		wv.loadUrl(app.getAcc().getMsgUrl());		
	}

	public void showBBS(){
		wv.loadData(htmlLoading, "text/html", "UTF-8");
		wv.loadUrl(app.getAcc().getBBSUrl());		
	}

	/**
	 * Starts the bind query in the background, then fills the table from the cached account
	 * values; when the reply arrives, the handler overwrites lbl_bindnum and shows or hides
	 * btn_bind.
	 */
	public void showSetting(){
		queryBind();
		card_id.setHint(app.getAcc().user);
		card_id.setEnabled(false);
		card_pin.setHint("");
		card_pin.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD );
		try{
			tb.setVisibility(View.VISIBLE);

			// A null bc_bindnum throws here and is caught below, so the country code lines after
			// it are skipped in that case.
			if( app.getAcc().bc_bindnum.length()>0)
				lbl_bindnum.setText(getResources().getString(R.string.txt_your_phone_num_is)+ app.getAcc().bc_bindnum);
			else
				lbl_bindnum.setText("");

			// null, "_" and "" all count as an unset code, and the code derived from the IP (ipcc)
			// is shown instead.
			if(app.getAcc().cc ==null || app.getAcc().cc.equals("_") || app.getAcc().cc.equals("") )
				countrycode.setText(app.getAcc().ipcc);
			else
				countrycode.setText(app.getAcc().cc);

		}catch(Exception e){e.printStackTrace();}
	}

	public void queryBind(){		
		new Thread(r_querybind).start();
	}


	/**
	 * Sends the current id and PIN with the flag true, then reopens the settings, which also
	 * re-queries the bind state.
	 */
	public void doBindCall(){

		String new_id = card_id.getText().toString();
		String new_pin = card_pin.getText().toString();
		app.getAcc().doBindCall(true, new_id, new_pin);
		showSetting();
	}

	public void regPin(){
		String new_id = card_id.getText().toString();
		String new_pin = card_pin.getText().toString();
		// Both fields need at least five characters: id "123456" with PIN "98765" registers; an
		// empty id with PIN "98765" tops up; id "123" with any PIN shows the error toast.
		if( new_id.length()>4 && new_pin.length()>4){
			app.getAcc().regpin(new_id, new_pin);
			                    onVisibilityChanged(true);
		}else if( new_id.length()==0 && new_pin.length()>4 ){
			app.getAcc().topup(new_pin); 
			                    onVisibilityChanged(true);
		}else{
			// The message resource is looked up by name at run time, not through the generated R
			// constant.
			Toast.makeText(getActivity(), app.getResources().getString(app.getResources().getIdentifier("txt_invalid_pin_input", "string", app.getPackageName())), Toast.LENGTH_LONG).show();
			showSetting();
		}
	}

	Runnable r_querybind = new Runnable(){
		public void run() {
			// Request URL is cfg_url + "/bindcall/" + encUdid; the reply reaches the handler under
			// ACC_MSG_QUERYBIND.
			String url = app.getAcc().cfg_url + "/bindcall/" + app.getAcc().encUdid;
			try {
				app.getAcc().do_url_get(url, ACC_MSG_QUERYBIND ,handler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Makes a blocking GET on the calling thread, so it has to run off the main thread. The body
	 * becomes "" if reading it fails, and it is sent to the handler under key "value" with the
	 * given what code.
	 */
	public void do_url_get(String url, int what){
		HttpGet request = new HttpGet(url);
		HttpResponse response = null;

		try {
			response = app.getAcc().httpclient.execute(request);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		String responseBody= "";
		try {
			responseBody = EntityUtils.toString(response.getEntity());
		}catch (Exception e1) {
			e1.printStackTrace();
		}
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("value", responseBody);
		msg.setData(data);
		msg.what = what;
		handler.sendMessage(msg);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override

		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			String ret = msg.getData().getString("value");
			Log.i( THIS_FILE, ret);

			try{

				JSONTokener jsonParser = new JSONTokener(ret);
				// The reply has to be a JSON object. If "result" is not "OK", the Base64-decoded
				// "msg" is shown as a toast. Bad JSON, a non-object value and non-numeric fields
				// end in the catch below with no UI change.
				JSONObject j = (JSONObject) jsonParser.nextValue();

				if (j.getString("result").equals("OK") ) {
					switch (msg.what) {
					case ACC_MSG_QUERYBIND:{
						// The flags arrive as strings and are parsed to Integer: "canbind":"1"
						// shows the bind button, "0" hides it.
						app.getAcc().bc_canbind=Integer.valueOf( j.getString("canbind"));
						app.getAcc().bc_bindmode=Integer.valueOf( j.getString("bindmode"));
						app.getAcc().bc_bindtype=Integer.valueOf( j.getString("bindnumtype"));
						app.getAcc().bc_bindnum=j.getString("phone");
						// An empty phone from the server falls back to the account's own phone
						// number before the label is built.
						if(app.getAcc().bc_bindnum.length()==0) 
							app.getAcc().bc_bindnum=app.getAcc().phone;
						if( app.getAcc().bc_bindnum.length()>0)
							lbl_bindnum.setText(app.getResources().getString(R.string.txt_your_phone_num_is)+ app.getAcc().bc_bindnum);
						else
							lbl_bindnum.setText("");
						if( app.getAcc().bc_canbind.intValue()>0 ){
							btn_bind.setVisibility(View.VISIBLE);
						}else{
							btn_bind.setVisibility(View.GONE);
						}
					};break;
					case ACC_MSG_GET_ALERTS:{
						// The count is parsed from the string field, e.g. "alerts":"3" formats the
						// label with 3.
						mAlerts.setText(String.format(app.getResources().getString(R.string.txt_service_msg), Integer.valueOf( j.getString("alerts")) ));
					};break;
					case ACC_MSG_CLEAR_ALERTS:{
						mAlerts.setText(String.format(app.getResources().getString(R.string.txt_service_msg), 0));
					};break;
					}
				}else{
					Toast.makeText(app, new String( Base64.decode(j.getString("msg"), Base64.DEFAULT ) ), Toast.LENGTH_LONG).show();
				}
			}catch(JSONException | NumberFormatException | ClassCastException e){
			}
		}
	};

	Runnable r_get_alerts = new Runnable(){
		public void run() {
			// Same reply path as the bind query, with URL cfg_url + "/get_alerts/" + encUdid and
			// what code ACC_MSG_GET_ALERTS.
			String url = app.getAcc().cfg_url + "/get_alerts/" + app.getAcc().encUdid;
			app.getAcc().do_url_get(url, ACC_MSG_GET_ALERTS ,handler);
		}
	};

	Runnable r_clear_alerts = new Runnable(){
		public void run() {
			// Reply comes back under ACC_MSG_CLEAR_ALERTS, which resets the label to 0.
			String url = app.getAcc().cfg_url + "/clear_alerts/" + app.getAcc().encUdid;
			app.getAcc().do_url_get(url, ACC_MSG_CLEAR_ALERTS ,handler);
		}
	};
	public void clearAlerts(){
		new Thread(r_clear_alerts).start();
	}

	/**
	 * Handles dialing links inside the WebView and logs page events; other links stay in the same
	 * view.
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean stop=false;
			Log.v("shouldOverrideUrlLoading" ,"shouldOverrideUrlLoading"+url);
			/*
			 * tel:0 calls the hotline (app.getAcc().num_hotline), tel:-1 starts a bind call,
			 * any other tel: number is called directly
			 */
			if(url.startsWith("telprompt:") || url.startsWith("tel:") ){
				// "telprompt:" is removed once, then every "tel:": "tel:12345" gives "12345" and
				// "telprompt:0" gives "0".
				String num = url.replaceFirst("telprompt:", "").replace("tel:", "");
				// "0" dials the hotline number straight away, "-1" starts a bind call with the
				// current fields, and any other number asks for confirmation first.
				if( num.equals("0") ){
					num = app.getAcc().num_hotline;
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+num));
					startActivity(intent);
				}else if( num.equals("-1") ){
					doBindCall();
				} else {
					confirmCall(num);
				}
				// Returning true tells the WebView the link is handled, so it does not try to load
				// a tel: URL itself.
				stop = true;
			}else{
				view.loadUrl(url);
			}
			return stop;
		}

		/**
		 * Shows the number as the dialog title. On OK it first calls ignoreNextOutgoingCallFor on
		 * the bound service, then starts ACTION_CALL for that number. The service connection must
		 * have completed, and a RemoteException only logs, with no call placed.
		 */
		private void confirmCall(final String num) {
			new AlertDialog.Builder(getActivity())
					.setTitle(num)
					.setNegativeButton(getResources().getString(R.string.txt_cancel), null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								service.ignoreNextOutgoingCallFor(num);
								Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+num));
								startActivity(intent);
							} catch (RemoteException ex) {
								Log.e(THIS_FILE, "Service can't ignore next Call");
							}
						}
					})
					.show();
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			Log.v("onFormResubmission","onFormResubmission");
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			boolean goBack=wv.canGoBack();
			boolean goForward=wv.canGoForward();
			Log.v("onPageStarted","onPageStarted");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		@Override
		public void onLoadResource(WebView view, String url){
			Log.v("on load ", "load resources----");
		}
	}
}
