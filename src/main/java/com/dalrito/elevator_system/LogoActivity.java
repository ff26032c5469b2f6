/*
 * Shows the logo screen for one second, then hands off to the pass list screen. onCreate sets the
 * layout, passes its root to the inherited LayoutScanner and schedules a delayed Runnable. That
 * Runnable records the page change in the shared Variable page fields, starts Pass1Activity with a
 * fade transition and finishes this activity, so going back does not return to the logo.
 */
package com.dalrito.elevator_system;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dalrito.library.MRAActivity;
import com.dalrito.library.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LogoActivity extends MRAActivity {

    private List<HashMap<String, Object>> mData;            //Listview相關引數
    private ArrayList<HashMap<String, Object>> arrayList;   //Listview相關引數
    private Pass1Activity.MyAdapter adapter;                //Listview適配器

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);
        InitParmeter();
        InitIntenerface();
        InitTouch();

        GotoLogingThread();

    }

    private void InitParmeter() {


    }

    private void InitIntenerface() {
        LayoutScanner(findViewById(R.id.LogoFLayout));
    }

    private void InitTouch() {
    }


    //主執行續
    public void GotoLogingThread() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                GotoPass1();
            }
        }, 1000);
    }




    //換頁
    public void GotoPass1() {
        // LastPage has to be copied before NowPage is overwritten; otherwise both would end up
        // holding Pass1Activity.
        Variable.LastPage = Variable.NowPage;
        Variable.NowPage = Variable.Page.Pass1Activity;
        Intent intent = new Intent(LogoActivity.this, Pass1Activity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();

    }
}
