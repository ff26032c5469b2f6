/*
 * Lists saved passes loaded from QrcodeDB as rows of string-keyed maps, and lets the user tick
 * rows and then delete, sort or inspect them. onCreate sets the layout, loads the list into mData
 * and binds MyAdapter, then wires the back, delete and sort buttons. A row's tick lives only in
 * its map's "check" entry. Delete and sort act on that flag and then call adapter.refresh(), which
 * reloads mData from QrcodeDB.GetData(). A long press opens a detail dialog that can also delete
 * that single pass, and leaving goes through GotoPass1 or GotoMain, which update Variable's page
 * fields first.
 */
package com.dalrito.elevator_system;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrito.library.MRAActivity;
import com.dalrito.library.Variable;
import com.dalrito.sql.QrcodeDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Pass2Activity extends MRAActivity {

	/**
	 * Refers to the same list object as mData after each getData() call.
	 */
	private ArrayList<HashMap<String, Object>> arrayList;
	private MyAdapter adapter;
	private ListView listView;
	/**
	 * One map per stored pass, read by keys such as "pk", "check", "buildingText", "DeviceName",
	 * "formanage", "ElevatorList", "FloorList" and "Deadline"; the whole list is replaced on each
	 * refresh.
	 */
	private List<HashMap<String, Object>> mData;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pass2);
		InitParmeter();
		InitIntenerface();
		InitTouch();
	}

	private void InitParmeter(){
		
	}
	
	private void InitIntenerface() {
		// mData must be filled before the adapter is attached, because getCount reads it as soon
		// as the ListView asks for rows.
		mData = getData();
		adapter = new MyAdapter(this);
		listView = (ListView) findViewById(R.id.passListView);
		listView.setAdapter(adapter);
		listView.setDivider(null);

		LayoutScanner(findViewById(R.id.Pass2FLayout));

	}

	private void InitTouch() {
		Button backBut = (Button) findViewById(R.id.backBut);
		backBut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GotoPass1();
			}
		});

		Button deleteBtn = (Button) findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes by primary key each row flagged "1". The in-memory list is not changed
				// inside the loop, so indexes stay stable until refresh reloads it.
				for (int i = 0; i < mData.size(); i++) {
					if (mData.get(i).get("check").toString().equals("1")) {
						QrcodeDB.DeleteData(Integer.parseInt(mData.get(i).get("pk").toString()));
					}
				}
				adapter.refresh();
			}
		});

		Button sortBtn = (Button) findViewById(R.id.sortBtn);
		sortBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Bubble checked entries towards the top, swapping their stored order as well
				boolean sorted = false;
				while (!sorted) {
					sorted = true;
					// Only the check flags move between maps; each pk stays at its position.
					// Example with flags 0,1: they become 1,0 and SortData gets the pks of rows 0
					// and 1. Passes repeat until a full scan makes no swap.
					for (int i = 0; i < mData.size() - 1; i++) {
						if (!mData.get(i).get("check").toString().equals("1")
								&& !mData.get(i + 1).get("check").toString()
										.equals("0")) {
							mData.get(i).put("check", "1");
							mData.get(i + 1).put("check", "0");
							Variable.NowQrcode.SortData(Integer
									.parseInt(mData.get(i).get("pk")
											.toString()), Integer
									.parseInt(mData.get(i + 1).get("pk")
											.toString()));
							sorted = false;
						}
					}
				}
				adapter.refresh();
			}
		});
	}

	private void show_information_dialog(final int position){
		
		
		// Calls Select with the pk of every row, not just the pressed one, before the dialog is
		// built.
		for(int i=0 ; i < mData.size() ;i++){
			Variable.NowQrcode.Select(Integer.parseInt(mData.get(i).get("pk").toString()));
		}
			
		// ElevatorList is split on underscores and FloorList on pipes.
		String[] elevator = mData.get(position).get("ElevatorList").toString().split("\\_");
		String[] totalarr = mData.get(position).get("FloorList").toString().split("\\|");
		final Dialog infodialog = new Dialog(Pass2Activity.this, R.style.MyDialog);
		infodialog.setContentView(R.layout.dialog_qrcode_ok);
		// Back presses and outside touches will not close the dialog, so only the keep and delete
		// texts dismiss it.
		infodialog.setCancelable(false);
		
		TextView q_titleText = (TextView) infodialog.findViewById(R.id.q_titleText);
		TextView q_groupText = (TextView) infodialog.findViewById(R.id.q_groupText);
		TextView q_buldingText = (TextView) infodialog.findViewById(R.id.q_buldingText);
		TextView q_deviceText = (TextView) infodialog.findViewById(R.id.q_deviceText);
		TextView q_elevatorText = (TextView) infodialog.findViewById(R.id.q_elevatorText);
		TextView q_floorText = (TextView) infodialog.findViewById(R.id.q_floorText);
		TextView q_deadlineText = (TextView) infodialog.findViewById(R.id.q_deadlineText);
		
		q_titleText.setText(getResources().getString(R.string.pass_word));
		
		// A formanage of "0" labels the group as user; any other value labels it as admin.
		if(mData.get(position).get("formanage").toString().equals("0")){
			q_groupText.setText(getResources().getString(R.string.group_competence)+"user");
		}
		else{
			q_groupText.setText(getResources().getString(R.string.group_competence)+"admin");
		}
		q_buldingText.setText(mData.get(position).get("buildingText").toString());
		
		q_deviceText.setText(getResources().getString(R.string.device_name)+mData.get(position).get("DeviceName").toString());
		q_elevatorText.setText("");
		// The first entry is shown as is, each later entry other than "*" gets a full-width comma
		// before it, and "*" entries are dropped. Example: "A_*_B" shows "A，B".
		for(int i=0;i<elevator.length;i++){	
			if(i!=0){
				if(!elevator[i].equals("*")){
					q_elevatorText.append("\uff0c"+elevator[i]);	
				}else if(elevator[i].equals("*")){
					elevator[i]="";
				}
			}
			else if(i==0){
				q_elevatorText.append(""+elevator[i]);
			}
			
		}

		int floor = 0;
		// Counts FloorList segments whose third underscore field is "+", and skips segments with
		// fewer than three fields. Example: "1_a_+|2_b_-|3_c_+" gives 2.
		for (int i = 0; i < totalarr.length; i++) {
			String[] exist = totalarr[i].split("\\_");
			if (exist.length > 2 && exist[2].equals("+")) {
				floor++;
			}
		}
		q_floorText.setText(getResources().getString(R.string.goto_floor)+floor+getResources().getString(R.string.word_floor));
		q_deadlineText.setText(mData.get(position).get("Deadline").toString());
		
		TextView okText = (TextView) infodialog.findViewById(R.id.okText);
		TextView cancelText = (TextView) infodialog.findViewById(R.id.cancelText);
		
		okText.setText(getResources().getString(R.string.word_keep));
		cancelText.setText(getResources().getString(R.string.delete));

		okText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				infodialog.dismiss();
			}
		});
		
		cancelText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes only the pass at this row's position and reloads the list before
				// closing.
				QrcodeDB.DeleteData(Integer.parseInt(mData.get(position).get("pk").toString()));
				adapter.refresh();
				infodialog.dismiss();
			}
		});
		
		infodialog.show();
		LayoutScanner(infodialog.findViewById(R.id.Dialog_qrcode_okFL));
		
	}
	
	private List<HashMap<String, Object>> getData() {
		arrayList = QrcodeDB.GetData();
		return arrayList;
	}

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Replaces mData with a fresh list from QrcodeDB.GetData(), so checks toggled only in
		 * memory give way to whatever that call returns.
		 */
		public void refresh() {
			mData = getData();
			notifyDataSetChanged();
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call instead of reusing convertView, then fills it and
			// attaches listeners bound to this position.
			convertView = mInflater.inflate(R.layout.item_pass2_list, null);

			InitInterface(convertView,position);
			InitTouch(convertView, position);
			return convertView;
		}

		public void InitInterface(View convertView, final int position) {
			TextView listText = (TextView) convertView.findViewById(R.id.listText); 
			TextView deviceText = (TextView) convertView.findViewById(R.id.deviceText);
			TextView manageText = (TextView) convertView.findViewById(R.id.manageText);
			
			listText.setText(mData.get(position).get("buildingText").toString());
			deviceText.setText(mData.get(position).get("DeviceName").toString());
			// Show, called just below, overwrites this text: formanage "0" becomes empty and any
			// other value becomes the manager label.
			manageText.setText(mData.get(position).get("formanage").toString());
			
			Show(position, convertView);
			LayoutScanner(convertView);
		}

		public void InitTouch(final View convertView, final int position) {
			View bluecheckView = convertView.findViewById(R.id.bluecheckView);
			bluecheckView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the flag in memory only and repaints the tick; the database is not
					// touched until delete or sort runs.
					if (mData.get(position).get("check").toString().equals("0")) {
						mData.get(position).put("check", "1");
					} else {
						mData.get(position).put("check", "0");
					}
					Show(position, convertView);
				}
			});
			
			bluecheckView.setOnLongClickListener(new OnLongClickListener() {
             @Override
				public boolean onLongClick(View v) {
                
        	 	show_information_dialog(position);
        	 	    
 				// Returning true consumes the long press, so the click listener does not run on
 				// release and the check stays as it was.
 				return true; 

			}

			});	
			
			// The button toggles the flag just as the row area does, so either one flips the same
			// entry.
			Button bluecheckBtn = (Button) convertView.findViewById(R.id.bluecheckBtn);
			bluecheckBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mData.get(position).get("check").toString().equals("0")) {
						mData.get(position).put("check", "1");
					} else {
						mData.get(position).put("check", "0");
					}
					Show(position, convertView);
				}
			});
		}



		public void Show(int position, View convertView) {

			Button bluecheckBtn = (Button) convertView.findViewById(R.id.bluecheckBtn);
			// Picks the unticked drawable for "0" and the ticked one for any other value.
			if (mData.get(position).get("check").toString().equals("0")) {
				bluecheckBtn.setBackgroundResource(R.drawable.pass_btn_a_tick_0);	
			} else {
				bluecheckBtn.setBackgroundResource(R.drawable.pass_btn_a_tick_1);
			}
			TextView manageText = (TextView) convertView.findViewById(R.id.manageText);
			if (mData.get(position).get("formanage").toString().equals("0")) {
				manageText.setText("");
			} else {
				manageText.setText(getResources().getString(R.string.for_manager));
			}
			
		}

		
	}

	public void showInfo(int position) {
		getData();
	}

	public void GotoMain() {
		// Records the current page as LastPage before switching NowPage, and finish() removes this
		// activity from the back stack.
		Variable.LastPage = Variable.NowPage;
		Variable.NowPage = Variable.Page.MainActivity;
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.back_left_in, R.anim.back_right_out);
		finish();
	}

	public void GotoPass1() {
		// Same page bookkeeping as GotoMain; the back button leads here.
		Variable.LastPage = Variable.NowPage;
		Variable.NowPage = Variable.Page.Pass1Activity;
		Intent intent = new Intent(this, Pass1Activity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.back_left_in, R.anim.back_right_out);
		finish();
	}
}
