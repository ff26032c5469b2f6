/*
 * Lists the stored passes read from QrcodeDB and lets the user scan a new QR pass. Tapping the QR
 * image starts QRActivity for a result. onActivityResult decrypts the returned string and hands it
 * to InsertQRData, which splits it into seven fields, stores them in the shared
 * Variable.NowQrcode, checks expiry for non-admin groups and shows a confirmation dialog.
 * Confirming inserts the pass and refreshes MyAdapter, which re-reads mData from the database.
 * Tapping a row selects that pass by its pk and moves to the main or manage screen, chosen by the
 * row's formanage flag.
 */
package com.dalrito.elevator_system;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrito.library.Encryption;
import com.dalrito.library.MRAActivity;
import com.dalrito.library.Variable;
import com.dalrito.sql.QrcodeDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Pass1Activity extends MRAActivity {

    private ListView listView;
    private List<HashMap<String, Object>> mData;            //Listview相關引數
    private ArrayList<HashMap<String, Object>> arrayList;   //Listview相關引數
    private MyAdapter adapter;                              //Listview適配器
    private int to_year, to_month, to_day;                  //西元年月日

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass1);
        InitParmeter();
        InitIntenerface();
        InitTouch();

    }
    private void InitParmeter() {



    }

    private void InitIntenerface() {
        //version于右上角
        TextView versionText=(TextView)findViewById(R.id.versionText);
        versionText.setText("V "+Variable.AppVersion);
        // mData must be filled before the adapter is attached, because getCount reads mData.size()
        // directly and would throw on null.
        mData = getData();
        adapter = new MyAdapter(this);
        listView = (ListView) findViewById(R.id.passListView);
        listView.setAdapter(adapter);
        listView.setDivider(null); // remove the listview divider
        LayoutScanner(findViewById(R.id.Pass1FLayout));

    }



    //TOUCH
    private void InitTouch() {
        Button editBut = (Button) findViewById(R.id.editBut);
        editBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                GotoPass2();
            }
        });
        ImageView qrcodeImg = (ImageView) findViewById(R.id.qrcodeImg);
        qrcodeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                QRActivity();
            }
        });
    }

    //QR過期視窗
    private void Show_QR_Expired_Dialog() {
        // Builds a two-part message, the rejection and then the out-of-time reason, separated by a
        // blank line, and reuses the generic error dialog.
        String errorStr = getResources().getString(R.string.reject_access)+"\n\n";
        errorStr += getResources().getString(R.string.pass_outoftime);
        Show_ErrorDialog(errorStr);
    }

    //QR視窗
    private void Show_QR_Dialog(int mode, String q_bulding, String q_floor, String q_deadline) {
        // ElevatorList holds names joined by underscores, and FloorList holds entries joined by
        // '|', each entry itself split on underscores.
        String []elevator = Variable.NowQrcode.ElevatorList.split("\\_");
        String []totalarr=q_floor.split("\\|");
        final Dialog qrdialog = new Dialog(Pass1Activity.this, R.style.MyDialog);
        // Mode 0 shows the pass details with OK and Cancel; mode 1 shows a plain rejection with a
        // single OK. Any other mode builds the dialog but never shows it.
        if (mode == 0) {
            qrdialog.setContentView(R.layout.dialog_qrcode_ok);
            qrdialog.setCancelable(false);
            TextView q_groupText = (TextView) qrdialog.findViewById(R.id.q_groupText);
            TextView q_buldingText = (TextView) qrdialog.findViewById(R.id.q_buldingText);
            TextView q_deviceText = (TextView) qrdialog.findViewById(R.id.q_deviceText);
            TextView q_elevatorText = (TextView) qrdialog.findViewById(R.id.q_elevatorText);
            TextView q_floorText = (TextView) qrdialog.findViewById(R.id.q_floorText);
            TextView q_deadlineText = (TextView) qrdialog.findViewById(R.id.q_deadlineText);
            q_groupText.setText(getResources().getString(R.string.competence_group) + Variable.NowQrcode.Groupss);
            q_buldingText.setText(q_bulding);
            q_deviceText.setText(getResources().getString(R.string.device_name) +Variable.NowQrcode.DeviceName);
            q_elevatorText.setText("");
            // The first elevator is appended bare and later ones get a full-width comma prefix;
            // later entries equal to "*" are dropped, so "A_*_B" displays as "A，B". A "*" in first
            // position is still shown.
            for (int i = 0;i<elevator.length ;i++)
            {
                if (i != 0)
                {
                    if (elevator[i].equals("*"))
                    {
                        elevator[i]="";
                    }
                    else q_elevatorText.append("，"+elevator[i]);

                }
                else if (i == 0)
                {
                    q_elevatorText.append("" + elevator[i]);
                }

            }


            // count floors whose third field is "+"
            int floor = 0;
            // Entries with fewer than three underscore fields are skipped, not counted; for
            // "1_x_+|2_x_-|3" the dialog shows 1 floor.
            for (int i = 0; i<totalarr.length;i++){
                String []existarr=totalarr[i].split("\\_");
                if(existarr.length>=3){
                    if (existarr[2].equals("+")) floor++;
                }
                else continue;
            }



            q_floorText.setText(getResources().getString(R.string.goto_floor) +floor+ getResources().getString(R.string.word_floor));
            q_deadlineText.setText(q_deadline);


            final TextView okText = (TextView) qrdialog.findViewById(R.id.okText);
            final TextView cancelText = (TextView) qrdialog.findViewById(R.id.cancelText);

            //onClick of OK
            okText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    qrdialog.dismiss();
                    // Admin passes are stored through InsertData, other groups through
                    // UserInsertData with their AuthCode and Deadline. In both cases refresh
                    // re-reads the database so the new row appears.
                    if (Variable.NowQrcode.Groupss.equals("admin")) Variable.NowQrcode.InsertData();
                    else Variable.NowQrcode.UserInsertData(Variable.NowQrcode.AuthCode, Variable.NowQrcode.Deadline);
                    adapter.refresh();
                }
            });
            //onClick of Cancel
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    qrdialog.dismiss();
                }
            });
            qrdialog.show();
            LayoutScanner(qrdialog.findViewById(R.id.Dialog_qrcode_okFL));
        } else if (mode == 1) {
            qrdialog.setContentView(R.layout.dialog_qrcode_no);
            qrdialog.setCancelable(false);
            TextView okText = (TextView) qrdialog.findViewById(R.id.okText);
            okText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    qrdialog.dismiss();
                }
            });
            qrdialog.show();
            LayoutScanner(qrdialog.findViewById(R.id.Dialog_qrcode_noFL));
        }
    }

    private void Show_ErrorDialog(String error) {
        final Dialog errorDialog = new Dialog(Pass1Activity.this, R.style.MyDialog);
        // The busy-loading layout is reused as a general error box; its errorText and okText views
        // carry the message and the dismiss button.
        errorDialog.setContentView(R.layout.dialog_loading_busy);
        errorDialog.setCancelable(false);
        LayoutScanner(errorDialog.findViewById(R.id.Dialog_loading_busyFL));
        TextView errorText = (TextView) errorDialog.findViewById(R.id.errorText);
        errorText.setText(error);
        final TextView okText = (TextView) errorDialog.findViewById(R.id.okText);
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
            }
        });
        errorDialog.show();
    }




    //取得Pass
    private List<HashMap<String, Object>> getData() {
        // The result is also kept in arrayList, so mData and arrayList reference the same list.
        arrayList = QrcodeDB.GetData();
        return arrayList;
    }

    //QRCODE取得後參數整理
    public void InsertQRData(String qrString) {
        Log.d("pass1activity","1226 qrString="+qrString );
        //qrString=
        //"AuthCode;Deadline;Groupss;BuildingName;DeviceName;ElevatorList;FloorList";
        String[] array = qrString.split(";");
        for (int i =0 ;i<array.length;i++){
            System.out.println("qrString:"+array[i]);
        }
        // Any field count other than seven, for example from an extra ';' inside a field, falls
        // through to the retry error without touching NowQrcode.
        if (array.length == 7) {

            // These fields are written into the shared NowQrcode before the expiry check, so an
            // expired pass still replaces the previous values held there.
            Variable.NowQrcode.AuthCode = array[0];
            Variable.NowQrcode.Deadline = array[1];
            Variable.NowQrcode.Groupss = array[2];
            Variable.NowQrcode.BuildingName = array[3];
            Variable.NowQrcode.DeviceName = array[4];
            Variable.NowQrcode.ElevatorList = array[5];
            Variable.NowQrcode.FloorList = array[6];
            Log.d("devtag","1226 Variable.NowQrcode.FloorList="+Variable.NowQrcode.FloorList );

            //判斷是否過期
            if(!Variable.NowQrcode.Groupss.equals("admin")) {
                int isExpired = Variable.JudgeExpired(Variable.NowQrcode.Deadline);
                if (isExpired == 1) {
                    Show_QR_Expired_Dialog();
                    return;
                }
            }

            // Building, raw FloorList and deadline come from the split array, while the dialog
            // reads group, device and elevators from NowQrcode.
            Show_QR_Dialog(0, array[3],array[6], array[1]);
        } else {
            String errorStr = getResources().getString(R.string.qr_title_no)+"\n\n";
            errorStr += getResources().getString(R.string.qr_again);
            Show_ErrorDialog(errorStr);
        }
    }

    /**
     * 自定義一個adapter繼承BaseAdapter
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The row count follows mData, so refresh must reassign mData before
            // notifyDataSetChanged, or the list would keep showing the old rows.
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return placeholders; rows read their data from mData by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void refresh() {
            mData = getData();
            notifyDataSetChanged();
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is ignored, so listeners and
            // highlight state start fresh for each bound row.
            View newView = mInflater.inflate(R.layout.item_pass1_list, null);
            InitInterface(newView, position);
            InitTouch(newView, position);
            return newView;
        }

        //=====================================================================================================
        //InitInterface
        //=====================================================================================================
        public void InitInterface(View convertView, int position) {
            // Every row starts without highlight; the blue light becomes visible only after a tap
            // handled in InitTouch.
            convertView.findViewById(R.id.bluelightView).setVisibility(View.INVISIBLE);
            TextView listText = (TextView) convertView.findViewById(R.id.listText);
            TextView deviceText = (TextView) convertView.findViewById(R.id.deviceText);

            // Each row map must contain the buildingText, DeviceName, formanage, bluelight and pk
            // keys; a missing key makes toString() throw NullPointerException.
            listText.setText(mData.get(position).get("buildingText").toString());
            deviceText.setText(mData.get(position).get("DeviceName").toString());

            Show(convertView, position);


            LayoutScanner(convertView.findViewById(R.id.Item_PassList1));

        }

        //=====================================================================================================
        //InitTouch
        //=====================================================================================================
        public void InitTouch(View convertView, int position) {
            final View blackView = convertView.findViewById(R.id.blackView);
            final View bluelightView = convertView.findViewById(R.id.bluelightView);
            FrameLayout Item_PassList1 = (FrameLayout) convertView.findViewById(R.id.Item_PassList1);
            Item_PassList1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When bluelight is "0", the row selects its pass by pk and opens MainActivity
                    // if formanage is "0", otherwise ManageActivity. Any other bluelight value
                    // only brings the dark overlay back.
                    if (mData.get(position).get("bluelight").toString().equals("0")) {
                        blackView.setVisibility(View.INVISIBLE);
                        bluelightView.setVisibility(View.VISIBLE);
                        // pk must be a decimal integer string, or parseInt throws
                        // NumberFormatException.
                        Variable.NowQrcode.Select(Integer.parseInt(mData.get(position).get("pk").toString()));
                        if (mData.get(position).get("formanage").toString().equals("0")) GotoMain();
                        else GoToManage();
                    } else {
                        blackView.setVisibility(View.VISIBLE);
                        bluelightView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        //=====================================================================================================
        //Show data
        //=====================================================================================================
        private void Show(View convertView, int position) {
            TextView manageText = (TextView) convertView.findViewById(R.id.manageText);
            // Rows whose formanage is anything but "0" are labelled for managers; the same flag
            // later picks which screen a tap opens.
            if (mData.get(position).get("formanage").toString().equals("0")) {
                manageText.setText("");
            } else manageText.setText(getResources().getString(R.string.for_manager));

        }
    }

    //換頁
    public void GotoMain() {
        Variable.LastPage = Variable.NowPage;
        Variable.NowPage = Variable.Page.MainActivity;
        Intent intent = new Intent(Pass1Activity.this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        finish();
    }

    //切換到管理者頁面
    private void GoToManage(){
        // Unlike the other navigation methods, this one leaves LastPage and NowPage unchanged.
        Intent intent = new Intent(Pass1Activity.this, ManageActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        finish();
    }


    //換頁
    public void GotoPass2() {
        Variable.LastPage = Variable.NowPage;
        Variable.NowPage = Variable.Page.Pass2Activity;
        Intent intent = new Intent(Pass1Activity.this, Pass2Activity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        finish();
    }

    //換頁
    public void QRActivity() {
        Variable.LastPage = Variable.NowPage;
        Variable.NowPage = Variable.Page.QRActivity;
        Intent i = new Intent(this, QRActivity.class);
        // Request code 0 is what onActivityResult matches to parse a scan; this activity is not
        // finished, so it stays around to receive the result.
        startActivityForResult(i, 0);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.d("devtag","1226 requestCode="+requestCode );
        //解析QR回傳的參數
        if (requestCode == 0 && resultCode == RESULT_OK) {
            //解析QR
            Bundle extras = data.getExtras();
            String qrString = extras.getString("result");
            // The scanner returns encrypted text; GFC_Decrypt turns it into the
            // semicolon-delimited payload that InsertQRData expects.
            qrString = Encryption.GFC_Decrypt(qrString);
            InsertQRData(qrString);
        } else if (requestCode == 1 && resultCode != RESULT_OK) {
            finish();
        }
        // This check runs after every result, so a back press recorded in the shared BackKey flag
        // also closes this screen.
        if (Variable.BackKey == true)
            finish();

    }

}
