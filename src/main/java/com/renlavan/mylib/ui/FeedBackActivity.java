/*
 * Hosts the feedback screen, where two tab buttons switch a container between a write-feedback
 * fragment and a see-feedback fragment. The base activity's init sets the layout, finds the views,
 * shows the write tab, and then attaches the click listeners. Each switch builds a new fragment
 * and replaces the container's current one. Activity results are forwarded to the most recent
 * write fragment.
 */
package com.renlavan.mylib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;

import java.util.ArrayList;
import java.util.List;

public class FeedBackActivity extends MyActivity implements View.OnClickListener {

    private LinearLayout btnBack;
    private TextView textTitle;
    /**
     * 写反馈按钮
     */
    private Button btnWrite;
    /**
     * 查看反馈按钮
     */
    private Button btnSee;

    /**
     * fragments的集合
     */
    private List<Fragment> list = new ArrayList<>();

    /**
     * 写反馈fragment
     */
    private WriteFeedBackFragment writeFeedBackFragment;
    /**
     * 查看反馈fragment
     */
    private SeeFeedbackFragment seeFeedbackFragment;
    /**
     * 写反馈
     */
    private static final int WRITE_FEEDBACK = 1;
    /**
     * 看反馈
     */
    private static final int SEE_FEEDBACK = 2;

    /**
     * The views come from the layout set in init, so this has to run after setContentView.
     */
    public void findViewId() {
        btnBack = (LinearLayout) findViewById(R.id.btn_back);
        textTitle = (TextView) findViewById(R.id.text_title);
        btnWrite = (Button) findViewById(R.id.btn_write);
        btnSee = (Button) findViewById(R.id.btn_see);
    }

    public void setListener() {
        btnBack.setOnClickListener(this);
        btnWrite.setOnClickListener(this);
        btnSee.setOnClickListener(this);
    }

    /**
     * Hides the action bar, sets the title text and opens the write tab as the first screen.
     */
    public void initData() {
        getActionBar().hide();
        textTitle.setText("问题反馈");
        doSwitch(WRITE_FEEDBACK);
    }

    @Override
    public void onClick(View v) {
        // The two tab buttons swap selected and normal backgrounds and white and green text, then
        // switch the fragment; the back button closes the activity.
        switch (v.getId()) {
            case R.id.btn_write:
                btnWrite.setBackgroundResource(R.drawable.btn_feedback_left_select);
                btnSee.setBackgroundResource(R.drawable.btn_feedback_right_normal_bg);
                btnWrite.setTextColor(getResources().getColor(R.color.white));
                btnSee.setTextColor(getResources().getColor(R.color.color_59d477));
                doSwitch(WRITE_FEEDBACK);
                break;
            case R.id.btn_see:
                btnWrite.setBackgroundResource(R.drawable.btn_feedback_eft_normal_bg);
                btnSee.setBackgroundResource(R.drawable.btn_feedback_right_select);
                btnSee.setTextColor(getResources().getColor(R.color.white));
                btnWrite.setTextColor(getResources().getColor(R.color.color_59d477));
                doSwitch(SEE_FEEDBACK);
                break;
            case R.id.btn_back:
                finish();
                break;
        }


    }

    /**
     * 切换的方法
     *
     * @param type
     */
    private void doSwitch(int type) {
        // A new fragment is created on every switch, so moving away and back does not keep what
        // the earlier fragment showed.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        switch (type) {
            case WRITE_FEEDBACK:
                writeFeedBackFragment = new WriteFeedBackFragment();
                fragmentTransaction.replace(R.id.container, writeFeedBackFragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                break;
            case SEE_FEEDBACK:
                seeFeedbackFragment = new SeeFeedbackFragment();
                fragmentTransaction.replace(R.id.container, seeFeedbackFragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the write fragment last created by doSwitch, which initData creates at
        // startup.
        writeFeedBackFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // The order matters: layout first, then view lookup, then data (which needs textTitle),
        // then listeners.
        setContentView(getContainerView());
        findViewId();
        initData();
        setListener();
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_feed_back;
    }
}
