/*
 * Lists the device's phone-number rows in a two-line list and, when a row is tapped, broadcasts
 * that row's cleaned and reformatted number. onCreateView sets the app reference and the reusable
 * bundle and intent, and onActivityCreated queries the phone rows and binds them to the list
 * through a cursor adapter. onItemClick reads the tapped row from the adapter's cursor and passes
 * the number through prepareNumber before sending it. It relies on onCreateView having run first,
 * because the bundle, intent and app fields are null until then.
 */
package com.melmerio.ui.services;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.calrozo.app.InvApp;
import com.melmerio.R;

public class ContactsFragment extends SherlockFragment implements AdapterView.OnItemClickListener{
	private Bundle bundle = null;
	private Intent broadcastIntent = null;
	private InvApp app;

	
	protected static final String THIS_FILE = "ContactsFragment";
	private ListView listView;
	long mContactId;
	String mContactKey;
	Uri mContactUri;

	
	private SimpleCursorAdapter mCursorAdapter;

	
	/**
	 * Column names matched by index to TO: the first fills text1 and the number fills text2. The
	 * name column is DISPLAY_NAME_PRIMARY from Honeycomb on and DISPLAY_NAME before it.
	 */
	@SuppressLint("InlinedApi") final static private String[] FROM = {

	    Build.VERSION.SDK_INT
	            >= Build.VERSION_CODES.HONEYCOMB ?
	                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY :
	                    ContactsContract.Contacts.DISPLAY_NAME,
	    ContactsContract.CommonDataKinds.Phone.NUMBER

	};

	// A ListView item layout
	final static private int[] TO = { android.R.id.text1, android.R.id.text2 };
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container , Bundle savedInstanceState){
        app=(InvApp)getActivity().getApplicationContext();
		super.onCreate(savedInstanceState);
		bundle = new Bundle();
		broadcastIntent = new Intent();
		return inflater.inflate(R.layout.contacts, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// A null projection, selection and sort order returns every column of every phone row, so
		// the _ID and NUMBER columns that onItemClick reads are present.
		Cursor cursor=getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

		listView=getActivity().findViewById(R.id.contacts_list);

		mCursorAdapter = new SimpleCursorAdapter(
			getActivity(),                   // The application's Context object
		   android.R.layout.simple_expandable_list_item_2,                  // A layout in XML for one row in the ListView
		    cursor,                          // The result from the query
		    FROM,                            // A string array of column names in the cursor
		    TO,                              // An integer array of view IDs in the row layout
		   SimpleCursorAdapter.FLAG_AUTO_REQUERY     // Flags
			);

		listView.setAdapter(mCursorAdapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Closes the contacts cursor that onActivityCreated opened for this view.
		mCursorAdapter.changeCursor(null);
	}

	/**
	 * Only a change to visible does anything: it starts r_reload_contacts on a new thread.
	 */
	public void onVisibilityChanged(boolean isVisible){

		if(isVisible){
			new Thread(r_reload_contacts).start();
		}
	}
	
	Runnable r_reload_contacts = new Runnable() {
		public void run() {
		}
	};

	public void getData(){
	}

	public void reload_contacts(){

		// Walks every phone row, reading name and number, and then closes the cursor it opened.
		Cursor cursor=getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		}
		cursor.close();

	}

	@Override
	public void onItemClick(AdapterView<?> view, View convertView, int position, long rowID){

		// The list is backed by this cursor, so the clicked position is also the cursor's row
		// index.
		Cursor cursor=mCursorAdapter.getCursor();
		cursor.moveToPosition(position);
		mContactId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));
		String num = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
		// Removes runs of spaces and then hyphens, so "138 1234-5678" becomes "13812345678".
		num = num.replaceAll(" +", "");
		num = num.replaceAll("-", "");
		// A number that is empty after stripping is dropped, which also keeps prepareNumber's
		// substring(0, 1) from failing.
		if(num.length() > 0){
			// The same bundle and intent are reused on every click, and the "num" extra is
			// overwritten each time.
			bundle.putString("num", prepareNumber(num));
			broadcastIntent.putExtras(bundle);
			broadcastIntent.setAction(app.getAcc().START_DIALER_ACTION);
			getActivity().sendBroadcast(broadcastIntent);
		}

	}
	/**
	 * Tried in order with the first match winning. With cc "86", "13812345678" becomes
	 * "8613812345678", and "0101234567" becomes "86101234567". "+4412345" loses its plus to give
	 * "4412345", and any other number is returned unchanged.
	 */
	public String prepareNumber(String num) {
		String prepared = num;
		if(app.getAcc().cc.equals("86") && num.length() == 11
				&& num.substring(0,1).equals("1")) {
			prepared = "86" + num;
		}
		else if(app.getAcc().cc.equals("86") && num.substring(0, 1).equals("0")
				&& !num.startsWith("00")) {
			prepared = "86" + num.substring(1);
		}
		else if(num.substring(0, 1).equals("+")){
			prepared = num.substring(1);
		}
		return prepared;
	}
}
