/*
 * Runs the app's main screen, where a bottom bar of five buttons and a few home-screen links swap
 * fragments into one container, and a search box opens query results. Features that need an
 * account follow one pattern. An on* method checks AppUtility.user; otherwise tryLogin stores the
 * wanted request code in postAction and either logs in silently through ApiHelper or starts
 * LoginActivity for a result, and onApiReturn or onActivityResult later replays the code through
 * DeliverEventTask. At start it also registers push notifications and asks the server for its
 * version code for the update check. The static mainact exposes the live instance, and the
 * database manager and ApiHelper made in init are released in onDestroy.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.Constants;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.Book;
import com.renlavan.mylib.push.Utils;
import com.renlavan.mylib.upgrade.UpdateApplication;
import com.renlavan.mylib.upgrade.UpdateManager;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;
import com.renlavan.mylib.util.NetworkUtility;
import com.renlavan.mylib.util.PrefUtility;
import com.renlavan.mylib.util.SQLiteDBManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the bar, the search button and the home-screen links, and as the
 * ApiHelper callback that receives login, logout and pay-for-you qualification results.
 */
public class MainActivity extends MyActivity implements View.OnClickListener,
        ApiHelper.OnApiCallback {
    /**
     * Screen keys passed to doSwitch. They are only switch labels: HOME and HOME_NEWBOOK both show
     * IndexFragment, QUERY and SEARCH_HOTWORDS both show HotSearchFragment, and a value with no
     * case changes nothing.
     */
    public static final int INDEX_ADVANCE_QUERY = 32;
    public static final int INDEX_CATEGORY = 30;
    public static final int INDEX_FUNC_MENU = 52;
    public static final int INDEX_HOME = 9;
    public static final int INDEX_HOME_BOOKRANK = 11;
    public static final int INDEX_HOME_LIKE = 12;
    public static final int INDEX_HOME_NEWBOOK = 10;
    public static final int INDEX_MYLIB = 40;
    public static final int INDEX_MYORDER_ITEMS = 50;
    public static final int INDEX_MYORDER_ORDERS = 51;
    public static final int INDEX_QUERY = 31;
    public static final int INDEX_SEARCH_HISTORY = 21;
    public static final int INDEX_SEARCH_HOTWORDS = 20;
    /**
     * Set at the end of init and cleared first thing in onDestroy, so it is null whenever no
     * instance is alive.
     */
    public static MainActivity mainact = null;
    // private
    private MyImageButton btnIndex;
    private MyImageButton btnMylib;
    private MyImageButton btnOrder;
    private MyImageButton btnQuery;
    private MyImageButton btnType;
    /**
     * View id of the last click, written after onClick's switch; onQuerySubmit reads it to decide
     * whether to reuse the shown result fragment.
     */
    int currentId = 0;
    /**
     * The QueryResultFragment now in the container, or null. doSwitch and onClick's default branch
     * clear it.
     */
    Fragment qFra = null;
    ApiHelper apihelper = null;
    /**
     * Request code of the action waiting on a silent login, 0 when none. The on* methods compare
     * against it so a repeat tap during that login does not start a second one.
     */
    int postAction = 0;
    SQLiteDBManager dbMgr = null;
    MylibFragment mylibfra = null;
    /**
     * Position in this array must equal the scope spinner's item position: onQuerySubmit maps a
     * position to a key, and launchKeywordQuery maps a key back to a position.
     */
    String[] arrayCondition = new String[] { "title", "author", "isbn" };
    /**
     * Non-null while the network warning dialog is up; popupNetworkWarning uses it as a
     * one-at-a-time flag.
     */
    private AlertDialog.Builder builder = null;

    /**
     * Static, so it is shared by every instance. It is true for two seconds after the first back
     * press.
     */
    private static boolean isExit = false;
    /**
     * Receives the delayed message posted by exit() and clears isExit, which ends the two-second
     * window for the second press.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    /**
     * Resets all five bar buttons to their plain icon, menu text color and normal background. Each
     * click handler calls this before highlighting one button, so only that one shows as selected.
     * The views are looked up again on every call.
     */
    private void initButton() {
        int color = getResources().getColor(R.color.menutextcolor);
        btnIndex = (MyImageButton) this.findViewById(R.id.btn_index);
        btnIndex.initBtn(R.drawable.index, R.string.txt_index, color);
        btnIndex.setBackgroundResource(R.drawable.ftbg);
        btnQuery = (MyImageButton) this.findViewById(R.id.btn_search);
        btnQuery.initBtn(R.drawable.query, R.string.txt_search, color);
        btnQuery.setBackgroundResource(R.drawable.ftbg);
        btnType = (MyImageButton) this.findViewById(R.id.btn_type);
        btnType.initBtn(R.drawable.type, R.string.txt_type, color);
        btnType.setBackgroundResource(R.drawable.ftbg);
        btnMylib = (MyImageButton) this.findViewById(R.id.btn_mylib);
        btnMylib.initBtn(R.drawable.mylib, R.string.txt_mylib, color);
        btnMylib.setBackgroundResource(R.drawable.ftbg);
        btnOrder = (MyImageButton) this.findViewById(R.id.btn_myorder);
        btnOrder.initBtn(R.drawable.order, R.string.txt_myorder, color);
        btnOrder.setBackgroundResource(R.drawable.ftbg);
    }

    /**
     * The order matters. The window feature comes first, the layout must be set before any
     * findViewById or fragment commit into the container, and the listeners are attached only
     * after initButton has found the buttons.
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        // Must come before setContentView, because Android rejects window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getContainerView());
        doSwitch(INDEX_HOME);
        findViewById(R.id.btn_query).setOnClickListener(this);
        initButton();
        btnIndex.setOnClickListener(this);
        btnQuery.setOnClickListener(this);
        btnType.setOnClickListener(this);
        btnMylib.setOnClickListener(this);
        btnOrder.setOnClickListener(this);
        mainact = this;
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Passes this activity as the callback, so every ApiHelper result lands in onApiReturn,
        // and hands over the progress bar view for the helper to show while a request runs.
        apihelper = new ApiHelper(this, this, this.findViewById(R.id.progressbar));
        dbMgr = new SQLiteDBManager(MainActivity.this, "51js.com.jiatu.db");
        // Starts an asynchronous version request; serverVersion is filled in later by
        // getSerVersionCallback, not by the time init returns.
        checkVersion();
        setPush();
    }

    /**
     * Starts push work with the key that Utils.getMetaValue returns for api_key, then registers a
     * notification layout and its view ids, which are looked up by resource name. getIdentifier
     * returns 0 for any name not found in this package.
     */
    private void setPush() {
        Log.e("setPush", "============setPush===========");
        Resources res = this.getResources();
        String pkgName = this.getPackageName();
        // Push: 以apikey的方式登录
        Log.e("setPush", "============startWork===========");
        PushManager.startWork(getApplicationContext(),
                0,
                Utils.getMetaValue(this, "api_key"));
        // Push: 设置自定义的通知样式，样式编号为1
        CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
                getApplicationContext(), res.getIdentifier(
                        "notification_custom_builder", "layout", pkgName),
                res.getIdentifier("notification_icon", "id", pkgName),
                res.getIdentifier("notification_title", "id", pkgName),
                res.getIdentifier("notification_text", "id", pkgName));
        // Auto-cancel removes the notification once it is tapped. The defaults add the system
        // sound and vibration to each notification.
        cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
        cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND
                | Notification.DEFAULT_VIBRATE);
        // Uses the application's launcher icon as the small status bar icon.
        cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
        cBuilder.setLayoutDrawable(res.getIdentifier(
                "simple_notification_icon", "drawable", pkgName));
        PushManager.setNotificationBuilder(this, 1, cBuilder);
    }

    /**
     * Records the installed version code first, so the update check can compare against it
     * whenever the server's reply arrives. A JSONException while building the request sets
     * serverVersion to 0.
     */
    public void checkVersion() {
        UpdateApplication.localVersion = AppUtility
                .getVersionCode(getApplicationContext());
        try {
            getSerVersion();
        } catch (JSONException e) {
            UpdateApplication.serverVersion = 0;
        }
    }

    /**
     * Both fragment references are cleared before the swap so neither points at a fragment that is
     * being replaced; only the MYLIB case sets mylibfra again. For an index with no case, the
     * references are still cleared, but no transaction is committed and the old fragment stays.
     */
    void doSwitch(int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        mylibfra = null;
        qFra = null;
        Fragment mFra;

        // Each case builds a new fragment and replaces the container with a fade. No case adds to
        // the back stack, so back never returns to an earlier tab.
        switch (index) {
        case INDEX_HOME:
        case INDEX_HOME_NEWBOOK:
            mFra = new IndexFragment();
            fragmentTransaction.replace(R.id.container, mFra);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
            break;
        case INDEX_HOME_BOOKRANK:
            mFra = new BorrowRankFragment();
            fragmentTransaction.replace(R.id.container, mFra);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
            break;
        case INDEX_HOME_LIKE:
            mFra = new InterestBookFragment();
            fragmentTransaction.replace(R.id.container, mFra);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
            break;
        case INDEX_QUERY:
        case INDEX_SEARCH_HOTWORDS:
            mFra = new HotSearchFragment();
            fragmentTransaction.replace(R.id.container, mFra);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
            break;
        case INDEX_SEARCH_HISTORY:
            mFra = new SearchHistoryFragment();
            fragmentTransaction.replace(R.id.container, mFra);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
            break;
        case INDEX_CATEGORY:
            mFra = new BookTypeFragment();
            fragmentTransaction.replace(R.id.container, mFra);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
            break;
        case INDEX_ADVANCE_QUERY:
            mFra = new AdvanceSearchFragment();
            fragmentTransaction.replace(R.id.container, mFra);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
            break;
        case INDEX_MYLIB:
            mFra = new MylibFragment();
            mylibfra = (MylibFragment) mFra;
            fragmentTransaction.replace(R.id.container, mFra);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
            break;
        case INDEX_MYORDER_ITEMS:
            mFra = new CurrentItemsFragment();
            fragmentTransaction.replace(R.id.container, mFra);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
            break;
        case INDEX_MYORDER_ORDERS:
            mFra = new CurrentOrderFragment();
            fragmentTransaction.replace(R.id.container, mFra);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
            break;
        case INDEX_FUNC_MENU:
            mFra = new FuncMenuFragment();
            fragmentTransaction.replace(R.id.container, mFra);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
            break;
        default:
            break;
        }
    }

    /**
     * Layout that init passes to setContentView; it must hold the container, bar buttons, search
     * box, scope spinner and progress bar that this class looks up.
     */
    @Override
    protected int getContainerView() {
        return R.layout.activity_new_index;
    }

    /**
     * mainact is cleared before the superclass teardown. The database is then closed and the
     * helper is told to dismiss, so neither may be used after this.
     */
    @Override
    public void onDestroy() {
        mainact = null;
        super.onDestroy();
        dbMgr.closeDB();
        apihelper.dismiss();
    }

    /**
     * Bar cases reset the buttons, highlight one icon and background, then change screen. The two
     * home links only swap the fragment and leave the bar as it was.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The search button highlights the search tab's icon but not its background, then runs the
        // query from the search box.
        case R.id.btn_query:
            initButton();
            btnQuery.setImgResource(R.drawable.query_select);
            onQuerySubmit(R.id.btn_query);
            break;
        // The new_book link shares the home tab's path, so it also highlights the home button.
        case R.id.btn_index:
        case R.id.new_book:
            initButton();
            btnIndex.setImgResource(R.drawable.index_select);
            changeBtnBg(v.getId());
            doSwitch(INDEX_HOME);
            break;
        case R.id.btn_search:
            initButton();
            btnQuery.setImgResource(R.drawable.query_select);
            changeBtnBg(v.getId());
            doSwitch(INDEX_QUERY);
            break;
        case R.id.btn_type:
            initButton();
            btnType.setImgResource(R.drawable.type_select);
            changeBtnBg(v.getId());
            doSwitch(INDEX_CATEGORY);
            break;
        case R.id.btn_mylib:
            initButton();
            btnMylib.setImgResource(R.drawable.mylib_select);
            changeBtnBg(v.getId());
            // My library and my orders go through the login-gated helpers instead of calling
            // doSwitch directly.
            onMylib();
            break;
        case R.id.btn_myorder:
            initButton();
            btnOrder.setImgResource(R.drawable.order_select);
            changeBtnBg(v.getId());
            onCurrentOrder();
            break;
        case R.id.borrow_rank:
            doSwitch(INDEX_HOME_BOOKRANK);
            break;
        case R.id.guess_you_like:
            doSwitch(INDEX_HOME_LIKE);
            break;
        default:
            // Any other view clears qFra, so the next search press builds a new result fragment.
            qFra = null;
            break;
        }
        currentId = v.getId();
    }

    /**
     * With no user, tryLogin stores REQUEST_MYLIB. After a successful login, DeliverEventTask
     * calls this method again, and now it switches to the library screen.
     */
    private void onMylib() {
        if (AppUtility.user != null) {
            doSwitch(INDEX_MYLIB);
        } else {
            tryLogin(Constants.REQUEST_MYLIB);
        }
    };

    /**
     * Casts the view found under resid, so resid must belong to a MyImageButton. It is called
     * after initButton, which would otherwise undo this highlight.
     */
    private void changeBtnBg(int resid) {
        MyImageButton btn = (MyImageButton) this.findViewById(resid);
        btn.setBackgroundResource(R.drawable.ft_nav_select);
        btn.setTextColor(Color.WHITE);
    }

    /**
     * After the session check, the result is routed by request code. Most inner switches send
     * RESULT_LOGIN_SUCCESS to DeliverEventTask to replay the gated action and pass tab result
     * codes on to getResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        AQUtility.debug("onActivityResult");

        // Result codes 1012 and 1013 are checked before the request code, so they override any
        // request. 1013 (server code 100) ends in handleSessionOut(100), 1012 (110) in handleSessionOut(110).
        if (resultCode == Constants.RESULT_SESSION_TIMEOUT || resultCode == Constants.RESULT_SESSION_KICKOFF) {
            new DeliverEventTask().execute(resultCode);
            return;
        }

        switch (requestCode) {
        // Opens feedback whatever the result code, and does not wait for a result of its own.
        case Constants.REQUEST_FEEDBACK:
            // feed back after login
            Intent intent = new Intent(this, FeedBackActivity.class);
            intent.putExtra(Constants.REQUEST_CODE, Constants.REQUEST_FEEDBACK);
            startActivity(intent);
            postAction = 0;
            break;
        // The library view is refreshed first, because the favorites screen may have changed what
        // it shows. Tab result codes then switch screens, and a login success replays onFavorite.
        case Constants.REQUEST_FAVORITE:
            if (mylibfra != null) {
                mylibfra.refreshView();
            }
            switch (resultCode) {
            case Constants.RESULT_INDEX:
                new DeliverEventTask().execute(Constants.RESULT_INDEX);
                break;
            case Constants.RESULT_QUERY:
                new DeliverEventTask().execute(Constants.RESULT_QUERY);
                break;
            case Constants.RESULT_TYPE:
                new DeliverEventTask().execute(Constants.RESULT_TYPE);
                break;
            case Constants.RESULT_MYLIB:
                new DeliverEventTask().execute(Constants.RESULT_MYLIB);
                break;
            case Constants.RESULT_MYORDER:
                new DeliverEventTask().execute(Constants.RESULT_MYORDER);
                break;
            // This case has no break, so it also runs the default branch, which here only breaks.
            case Constants.RESULT_LOGIN_SUCCESS:
                new DeliverEventTask().execute(Constants.REQUEST_FAVORITE);
            default:
                break;
            }
            break;
        case Constants.REQUEST_MYORDER:
            switch (resultCode) {
            case Constants.RESULT_LOGIN_SUCCESS:
                new DeliverEventTask().execute(Constants.REQUEST_MYORDER);
            default:
                break;
            }
            break;
        case Constants.REQUEST_MYLIB:
            switch (resultCode) {
            case Constants.RESULT_LOGIN_SUCCESS:
                new DeliverEventTask().execute(Constants.REQUEST_MYLIB);
            default:
                break;
            }
            break;
        case Constants.REQUEST_PICKADDRESS:
            if (mylibfra != null) {
                mylibfra.refreshView();
            }
            switch (resultCode) {
            case Constants.RESULT_LOGIN_SUCCESS:
                new DeliverEventTask().execute(Constants.REQUEST_PICKADDRESS);
            default:
                break;
            }
            break;
        case Constants.REQUEST_NOTIFICATION:
            if (mylibfra != null) {
                mylibfra.refreshView();
            }
            switch (resultCode) {
            case Constants.RESULT_LOGIN_SUCCESS:
                new DeliverEventTask().execute(Constants.REQUEST_NOTIFICATION);
            default:
                break;
            }
            break;
        // Login success has no break, so execution continues into default and also passes the same
        // code to getResult. Other codes go straight to getResult, where bar codes switch screens.
        case Constants.REQUEST_CURRENTBORROW:
            switch (resultCode) {
            case Constants.RESULT_LOGIN_SUCCESS:
                new DeliverEventTask().execute(Constants.REQUEST_CURRENTBORROW);

            default:
                this.getResult(resultCode);
                break;
            }
            break;
        case Constants.REQUEST_BORROWHISTORY:
            switch (resultCode) {
            case Constants.RESULT_LOGIN_SUCCESS:
                new DeliverEventTask().execute(Constants.REQUEST_BORROWHISTORY);

            default:
                this.getResult(resultCode);
                break;
            }
            break;
        case Constants.REQUEST_RENEWBOOK:
            switch (resultCode) {
            case Constants.RESULT_LOGIN_SUCCESS:
                new DeliverEventTask().execute(Constants.REQUEST_RENEWBOOK);

            default:
                this.getResult(resultCode);
                break;
            }
            break;
        case Constants.REQUEST_FINMANAGEMENT:
            switch (resultCode) {
            case Constants.RESULT_LOGIN_SUCCESS:
                new DeliverEventTask().execute(Constants.REQUEST_FINMANAGEMENT);

            default:
                this.getResult(resultCode);
                break;
            }
            break;
        // Refreshes the library view before handling the code, as for favorites and notifications.
        case Constants.REQUEST_BROWSEHISTORY:
            if (mylibfra != null) {
                mylibfra.refreshView();
            }
            switch (resultCode) {
            case Constants.RESULT_LOGIN_SUCCESS:
                new DeliverEventTask().execute(Constants.REQUEST_BROWSEHISTORY);
            default:
                this.getResult(resultCode);
                break;
            }
            break;
        case Constants.REQUEST_MYINFO:
            switch (resultCode) {
            case Constants.RESULT_LOGIN_SUCCESS:
                new DeliverEventTask().execute(Constants.REQUEST_MYINFO);
            default:
                this.getResult(resultCode);
                break;
            }
            break;
        case Constants.REQUEST_CHANGEPWD:
            switch (resultCode) {
            case Constants.RESULT_LOGIN_SUCCESS:
                new DeliverEventTask().execute(Constants.REQUEST_CHANGEPWD);
            default:
                this.getResult(resultCode);
                break;
            }
            break;
        // Results for change-mobile and early return are ignored, including a login success, so
        // neither action is replayed here; the silent-login path in onApiReturn still replays
        // postAction.
        case Constants.REQUEST_CHANGEMOB:
            break;
        case Constants.REQUEST_RETURNBOOK:
            break;
        case Constants.REQUEST_PAY4U:
            switch (resultCode) {
            case Constants.RESULT_LOGIN_SUCCESS:
                new DeliverEventTask().execute(Constants.REQUEST_PAY4U);
            default:
                this.getResult(resultCode);
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Forwards a bar result code to DeliverEventTask, which switches to the matching screen. Any
     * code not listed here is dropped.
     */
    public void getResult(int resultCode) {
        switch (resultCode) {
        case Constants.RESULT_INDEX:
            new DeliverEventTask().execute(Constants.RESULT_INDEX);
            break;
        case Constants.RESULT_QUERY:
            new DeliverEventTask().execute(Constants.RESULT_QUERY);
            break;
        case Constants.RESULT_TYPE:
            new DeliverEventTask().execute(Constants.RESULT_TYPE);
            break;
        case Constants.RESULT_MYLIB:
            new DeliverEventTask().execute(Constants.RESULT_MYLIB);
            break;
        case Constants.RESULT_MYORDER:
            new DeliverEventTask().execute(Constants.RESULT_MYORDER);
            break;
        case Constants.RESULT_PAY4U:
            new DeliverEventTask().execute(Constants.RESULT_PAY4U);
            break;
        default:
            break;
        }
    }

    /**
     * Back never reaches super, so the default finish does not run and exit() decides what
     * happens. Other keys get the normal handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.exit();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * The first back press sets isExit, shows a toast and posts a message that clears the flag
     * after 2000 ms. A second press inside that window finishes the activity and ends the process.
     * Presses at 0 s and 1.5 s exit; presses at 0 s and 2.5 s show the toast twice.
     */
    private void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序",
                    Toast.LENGTH_SHORT).show();
            // 利用handler延迟发送更改状态信息
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            this.finish();
            // Ends the whole process, not just this activity.
            System.exit(0);
        }
    }

    /**
     * The box is trimmed and then rejected when empty or when it contains @, &, a double quote or
     * a backtick: " a&b " shows the dialog and runs no query. Otherwise the keyboard is hidden and
     * a query is started with the text and the spinner's scope key.
     */
    private void onQuerySubmit(int vCode) {

        String q = aq.id(R.id.search_edittext).getText().toString();
        q = q.trim();

        if (q.contains("@") || q.contains("&") || q.contains("\"")
                || q.contains("`") || q.length() < 1) {
            // prompt
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("搜索").setMessage("输入字符串不合法，请重新输入")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();

            return;
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Only toggles the keyboard when an input method is active, so a hidden keyboard is
            // not shown by the toggle.
            if (imm.isActive()) {
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
            Spinner s = (Spinner) aq.id(R.id.scope).getView();
            String text = "";
            if (s != null) {
                TextView tv = (TextView) s.getSelectedView();
                text = (String) tv.getText();
            }
            // The spinner position indexes arrayCondition directly, so it must be 0, 1 or 2;
            // position 1 gives author.
            int pos = aq.id(R.id.scope).getSelectedItemPosition();
            String cstr = arrayCondition[pos];
            Bundle bundle = new Bundle();
            // Uses the same argument keys as launchKeywordQuery, so both paths build the result
            // fragment the same way.
            bundle.putString("query.sting", q);
            bundle.putString("query.scope", cstr);
            bundle.putInt("query.scope.pos", 0);
            // currentId is assigned after onClick's switch, so here it still holds the previously
            // clicked id. Two presses of btn_query in a row reuse the shown result fragment. Any
            // other path, or a press after a refused one (no result shown), shows a new one.
            if (currentId == R.id.btn_query && qFra != null) {
                // qFra is only ever assigned a QueryResultFragment, so this cast holds. The reused
                // fragment gets the new text and scope without a transaction.
                QueryResultFragment qr = (QueryResultFragment) qFra;
                qr.setQueryString(q, cstr);
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                qFra = new QueryResultFragment();
                qFra.setArguments(bundle);
                fragmentTransaction.replace(R.id.container, qFra);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Shows results for a category number alone; no text or scope is put in the arguments, and the
     * search box is left unchanged.
     */
    public void launchQuery(String classno) {
        Bundle bundle = new Bundle();
        bundle.putString("query.category", classno);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        qFra = new QueryResultFragment();
        qFra.setArguments(bundle);
        fragmentTransaction.replace(R.id.container, qFra);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
    }

    /**
     * Copies the query into the search box and spinner before showing results, so the shown text
     * matches the results. pos counts entries until the match: author gives 1, and a key not in
     * the array leaves pos at 3.
     */
    public void launchKeywordQuery(String qStr, String cStr) {
        aq.id(R.id.search_edittext).text(qStr);
        int pos = 0;
        for (String ss : arrayCondition) {
            if (ss.equals(cStr)) {
                break;
            }
            pos++;
        }
        aq.id(R.id.scope).setSelection(pos);
        Bundle bundle = new Bundle();
        bundle.putString("query.sting", qStr);
        bundle.putString("query.scope", cStr);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        qFra = new QueryResultFragment();
        qFra.setArguments(bundle);
        fragmentTransaction.replace(R.id.container, qFra);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();

    }

    // login handler
    private void tryLogin(int code) {
        // With a stored account, postAction is set and a silent login starts, whose answer comes
        // to onApiReturn as HANDLE_LOGIN. Without one, LoginActivity is opened under the same
        // code, postAction is left alone, and the answer comes to onActivityResult.
        if (AppUtility.checkMyAccount()) {
            try {
                // Set before the request starts, so the login callback can read which action to
                // replay.
                postAction = code;
                apihelper.startLoginApi(AppUtility.getAccountName(),
                        AppUtility.getAccountPwd());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            onLogin(code);
        }
    }

    /**
     * The code is sent both as an extra and as the request code, so the result returns to
     * onActivityResult under that same code.
     */
    private void onLogin(int code) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("request.code", code);
        this.startActivityForResult(intent, code);
    }

    /**
     * Defers a code to the UI thread. doInBackground only stores it, and onPostExecute acts on it
     * once the current callback has returned. AsyncTask makes a field written in doInBackground
     * visible in onPostExecute.
     */
    private class DeliverEventTask extends AsyncTask<Integer, Integer, Long> {
        int code = 0;

        @Override
        protected Long doInBackground(Integer... urls) {
            // Only the first argument is used; any further values are ignored.
            code = urls[0];
            return (long) 0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            // Request codes replay a login-gated action, whose on* method now finds a user. Bar
            // result codes switch screens, and the two session codes show the session dialogs. A
            // code with no case does nothing.
            switch (code) {
            case Constants.REQUEST_FAVORITE:
                onFavorite();
                break;
            case Constants.REQUEST_MYORDER:
                onCurrentOrder();
                break;
            case Constants.REQUEST_MYLIB:
                onMylib();
                break;
            case Constants.REQUEST_PICKADDRESS:
                onPickAddress();
                break;
            case Constants.REQUEST_NOTIFICATION:
                onNotification();
                break;
            case Constants.REQUEST_CURRENTBORROW:
                onCurrentBorrow();
                break;
            case Constants.REQUEST_BORROWHISTORY:
                onBorrowHistory();
                break;
            case Constants.REQUEST_FINMANAGEMENT:
                onFinManagement();
                break;
            case Constants.REQUEST_BROWSEHISTORY:
                onBrowseHistory();
                break;
            case Constants.REQUEST_MYINFO:
                onMyInfo();
                break;
            case Constants.REQUEST_CHANGEPWD:
                onChangePwd();
                break;
            case Constants.REQUEST_CHANGEMOB:
                onChangeMob();
                break;
            case Constants.REQUEST_RETURNBOOK:
                onReturnBookInAdvance();
                break;
            case Constants.REQUEST_PAY4U:
                onPay4U();
                break;
            case Constants.RESULT_INDEX:
                // RESULT_INDEX goes to HOME_NEWBOOK, which doSwitch shows with the same fragment
                // as the home tab.
                doSwitch(INDEX_HOME_NEWBOOK);
                break;
            case Constants.RESULT_QUERY:
                doSwitch(INDEX_QUERY);
                break;
            case Constants.RESULT_TYPE:
                doSwitch(INDEX_CATEGORY);
                break;
            case Constants.RESULT_MYLIB:
                doSwitch(INDEX_MYLIB);
                break;
            case Constants.RESULT_MYORDER:
                doSwitch(INDEX_MYORDER_ITEMS);
                break;
            case Constants.RESULT_SESSION_KICKOFF:
                handleSessionOut(110);
                break;
            case Constants.RESULT_SESSION_TIMEOUT:
                handleSessionOut(100);
                break;

            default:
                break;
            }
        }

    }

    /**
     * Opens favorites for a result and clears postAction when logged in. Otherwise it starts a
     * login unless postAction already holds REQUEST_FAVORITE, which means a silent login for it is
     * already running; with that value and no user, the call does nothing.
     */
    public void onFavorite() {
        if (AppUtility.user != null) {
            Intent intent = new Intent(this, MyFavoriteActivity.class);
            intent.putExtra(Constants.REQUEST_CODE, Constants.REQUEST_FAVORITE);
            startActivityForResult(intent, Constants.REQUEST_FAVORITE);
            postAction = 0;
        } else {
            if (postAction != Constants.REQUEST_FAVORITE)
                tryLogin(Constants.REQUEST_FAVORITE);
        }
    }

    /**
     * Unlike the other gated methods, it has no postAction check, so every call without a user
     * starts tryLogin.
     */
    private void onCurrentOrder() {
        if (AppUtility.user != null) {
            doSwitch(INDEX_MYORDER_ITEMS);
        } else {
            tryLogin(Constants.REQUEST_MYORDER);
        }
    }

    /**
     * Same gate as onFavorite. The activity's result returns to onActivityResult under
     * REQUEST_CURRENTBORROW.
     */
    public void onCurrentBorrow() {
        if (AppUtility.user != null) {
            Intent intent = new Intent(this, CurrentBorrowActivity.class);
            intent.putExtra(Constants.REQUEST_CODE, Constants.REQUEST_CURRENTBORROW);
            startActivityForResult(intent, Constants.REQUEST_CURRENTBORROW);
            postAction = 0;
        } else {
            if (postAction != Constants.REQUEST_CURRENTBORROW)
                tryLogin(Constants.REQUEST_CURRENTBORROW);
        }
    }

    /**
     * Same gate as onFavorite; returning tab codes from the history screen are passed to
     * getResult.
     */
    public void onBorrowHistory() {
        if (AppUtility.user != null) {
            Intent intent = new Intent(this, BorrowHistoryActivity.class);
            intent.putExtra(Constants.REQUEST_CODE, Constants.REQUEST_BORROWHISTORY);
            startActivityForResult(intent, Constants.REQUEST_BORROWHISTORY);
            postAction = 0;
        } else {
            if (postAction != Constants.REQUEST_BORROWHISTORY)
                tryLogin(Constants.REQUEST_BORROWHISTORY);
        }
    }

    /**
     * Same gate as onFavorite, with FinManagementActivity as the target.
     */
    public void onFinManagement() {
        if (AppUtility.user != null) {
            Intent intent = new Intent(this, FinManagementActivity.class);
            intent.putExtra(Constants.REQUEST_CODE, Constants.REQUEST_FINMANAGEMENT);
            startActivityForResult(intent, Constants.REQUEST_FINMANAGEMENT);
            postAction = 0;
        } else {
            if (postAction != Constants.REQUEST_FINMANAGEMENT)
                tryLogin(Constants.REQUEST_FINMANAGEMENT);
        }
    }

    /**
     * Same gate, but the target is HistoryOrderActivity; onActivityResult refreshes the library
     * view when it returns.
     */
    public void onBrowseHistory() {
        if (AppUtility.user != null) {
            Intent intent = new Intent(this, HistoryOrderActivity.class);
            intent.putExtra(Constants.REQUEST_CODE, Constants.REQUEST_BROWSEHISTORY);
            startActivityForResult(intent, Constants.REQUEST_BROWSEHISTORY);
            postAction = 0;
        } else {
            if (postAction != Constants.REQUEST_BROWSEHISTORY)
                tryLogin(Constants.REQUEST_BROWSEHISTORY);
        }
    }

    /**
     * Same gate, opening the personal information screen.
     */
    public void onMyInfo() {
        if (AppUtility.user != null) {
            Intent intent = new Intent(this, MyInfoActivity.class);
            intent.putExtra(Constants.REQUEST_CODE, Constants.REQUEST_MYINFO);
            startActivityForResult(intent, Constants.REQUEST_MYINFO);
            postAction = 0;
        } else {
            if (postAction != Constants.REQUEST_MYINFO)
                tryLogin(Constants.REQUEST_MYINFO);
        }
    }

    /**
     * Same gate, opening the password change screen.
     */
    public void onChangePwd() {
        if (AppUtility.user != null) {
            Intent intent = new Intent(this, ChangePwdActivity.class);
            intent.putExtra(Constants.REQUEST_CODE, Constants.REQUEST_CHANGEPWD);
            startActivityForResult(intent, Constants.REQUEST_CHANGEPWD);
            postAction = 0;
        } else {
            if (postAction != Constants.REQUEST_CHANGEPWD)
                tryLogin(Constants.REQUEST_CHANGEPWD);
        }
    }

    /**
     * Same gate; onActivityResult ignores the result for this request code.
     */
    public void onChangeMob() {
        if (AppUtility.user != null) {
            Intent intent = new Intent(this, ChangeMobActivity.class);
            intent.putExtra(Constants.REQUEST_CODE, Constants.REQUEST_CHANGEMOB);
            startActivityForResult(intent, Constants.REQUEST_CHANGEMOB);
            postAction = 0;
        } else {
            if (postAction != Constants.REQUEST_CHANGEMOB)
                tryLogin(Constants.REQUEST_CHANGEMOB);
        }
    }

    /**
     * Same gate; onActivityResult also ignores the result for this request code.
     */
    public void onReturnBookInAdvance() {
        if (AppUtility.user != null) {
            Intent intent = new Intent(this, ReturnBookInAdvanceActivity.class);
            intent.putExtra(Constants.REQUEST_CODE, Constants.REQUEST_RETURNBOOK);
            startActivityForResult(intent, Constants.REQUEST_RETURNBOOK);
            postAction = 0;
        } else {
            if (postAction != Constants.REQUEST_RETURNBOOK)
                tryLogin(Constants.REQUEST_RETURNBOOK);
        }
    }

    /**
     * Uses startActivity, so no result comes back from the feedback screen. REQUEST_FEEDBACK
     * reaches onActivityResult only when LoginActivity returns.
     */
    public void onFeedBack() {
        if (AppUtility.user != null) {
            Intent intent = new Intent(this, FeedBackActivity.class);
            intent.putExtra(Constants.REQUEST_CODE, Constants.REQUEST_FEEDBACK);
            startActivity(intent);
            postAction = 0;
        } else {
            if (postAction != Constants.REQUEST_FEEDBACK)
                tryLogin(Constants.REQUEST_FEEDBACK);
        }
    }

    /**
     * Instead of opening a screen, this asks the server whether the reader qualifies. The answer
     * arrives in onApiReturn, which opens the screen and clears postAction only on success.
     */
    public void onPay4U() {
        if (AppUtility.user != null) {
            try {
                apihelper.queryPay4UQualification();
            } catch (JSONException e) {

                e.printStackTrace();
            }
        } else {
            if (postAction != Constants.REQUEST_PAY4U)
                tryLogin(Constants.REQUEST_PAY4U);
        }

    }

    /**
     * Same gate; on return, onActivityResult refreshes the library view.
     */
    public void onNotification() {
        if (AppUtility.user != null) {
            Intent intent = new Intent(this, NotificationActivity.class);
            intent.putExtra(Constants.REQUEST_CODE, Constants.REQUEST_NOTIFICATION);
            startActivityForResult(intent, Constants.REQUEST_NOTIFICATION);
            postAction = 0;
        } else {
            if (postAction != Constants.REQUEST_NOTIFICATION)
                tryLogin(Constants.REQUEST_NOTIFICATION);
        }
    }

    /**
     * Same gate; on return, onActivityResult refreshes the library view.
     */
    public void onPickAddress() {
        if (AppUtility.user != null) {
            Intent intent = new Intent(this, MyAddressActivity.class);
            intent.putExtra(Constants.REQUEST_CODE, Constants.REQUEST_PICKADDRESS);
            startActivityForResult(intent, Constants.REQUEST_PICKADDRESS);
            postAction = 0;
        } else {
            if (postAction != Constants.REQUEST_PICKADDRESS)
                tryLogin(Constants.REQUEST_PICKADDRESS);
        }
    }

    /**
     * Needs no login. The book is passed through AppUtility.setCurrentBook, not through the
     * intent, and it is set before the activity starts.
     */
    public void onBookDetail(Book bk) {
        Intent intent = new Intent(this, BookDetailActivity.class);
        intent.putExtra(Constants.REQUEST_CODE, Constants.REQUEST_BOOKDETAIL);
        AppUtility.setCurrentBook(bk);
        startActivityForResult(intent, Constants.REQUEST_BOOKDETAIL);
    }

    /**
     * Opens the login screen under REQUEST_MYACCOUNT; onActivityResult has no case for that code,
     * so its result is ignored.
     */
    public void onMyAccount() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, Constants.REQUEST_MYACCOUNT);

    }

    /**
     * The three handle checks are separate if statements, not else-if, and each handles its own
     * handle value.
     */
    @Override
    public void onApiReturn(int handle, int success, String message) {
        if (handle == ApiHelper.HANDLE_LOGIN) {

            if (success == 1) {
                // Replays the code saved by tryLogin. The replayed on* method opens its screen and
                // clears postAction, now that the login has set the user.
                new DeliverEventTask().execute(postAction);
                if (mylibfra != null) {
                    mylibfra.refreshView();
                }
            } else if (success == 102) {
                postAction = 0;
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("登录").setMessage("登录用户不存在，请重新设置您的帐户。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                performLogout();
                            }
                        }).show();

            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("登录").setMessage("登录失败，请重新设置您的帐户。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                performLogout();
                            }
                        }).show();
                // The account is cleared immediately, and again when the dialog's OK button is
                // pressed. The pending action is dropped, so the next tap asks for a login again.
                performLogout();
                postAction = 0;
            }
        }
        // On success the account is cleared locally and the library view refreshed before the
        // dialog shows. On failure the account is kept and only a dialog appears.
        if (handle == ApiHelper.HANDLE_LOGOUT) {
            if (success == 1) {
                performLogout();
                if (mylibfra != null) {
                    mylibfra.refreshView();
                }
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("登出").setMessage("您已登出当前帐号。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("登出").setMessage("登出失败，请检查您的网络。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        }
        // On success the pay-for-you screen opens for a result and the pending action is cleared.
        // Otherwise the server's own message is shown as the dialog text.
        if (handle == ApiHelper.HANDLE_PAY4U_READER_QUALIFICATION) {
            if (success == 1) {
                Intent intent = new Intent(this, PrePayBookMainActivity.class);
                intent.putExtra(Constants.REQUEST_CODE, Constants.REQUEST_PAY4U);
                startActivityForResult(intent, Constants.REQUEST_PAY4U);
                postAction = 0;
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("你选书我买单").setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        }
    }

    /**
     * Starts the server-side logout; the local account is cleared only when onApiReturn gets
     * HANDLE_LOGOUT with success 1.
     */
    public void launchLogout() {
        try {
            apihelper.startLogout();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the account on the device only and sends nothing to the server. It makes the same two
     * calls as performPureLogout.
     */
    public void performLogout() {
        AppUtility.logout(this);
        AppUtility.clearAccountFlag();
    }

    /**
     * Null before init runs, and it refers to a closed manager after onDestroy.
     */
    public SQLiteDBManager getDBMgr() {
        return dbMgr;
    }

    public void popupNetworkWarning() {
        // The builder doubles as a flag so that only one warning is shown at a time. OK, Cancel,
        // and a cancel by back or outside touch clear it, so a later drop warns again.
        if (this.builder == null) {
            this.builder = new AlertDialog.Builder(this);
            this.builder.setTitle("网络状态。")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("网络连接当前不可用。要设置您的网络?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(
                                    Settings.ACTION_WIRELESS_SETTINGS);
                            startActivity(intent);
                            builder = null;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            builder = null;
                        }
                    })
                    .setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    builder = null;
                                }
                            }).setCancelable(true);
            // Only the builder is kept, not the dialog, so this class has no way to dismiss the
            // dialog itself.
            this.builder.create().show();
        }
    }

    /**
     * For code 110 or 100 the account is cleared as soon as the dialog is shown. Pressing OK
     * clears it again and returns to the home screen. Any other code does nothing.
     */
    public void handleSessionOut(int errorCode) {
        if (errorCode == 110) {
            // another location is taken
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("用户连接").setMessage("您的帐号已经在其他位置登录，您当前的连接已过期。")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            performLogout();
                            doSwitch(INDEX_HOME_NEWBOOK);
                        }
                    }).show();
            this.performPureLogout();

        } else if (errorCode == 100) {
            // session time out
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("用户连接").setMessage("您当前的连接已过期。请重新登录。")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            performLogout();
                            doSwitch(INDEX_HOME_NEWBOOK);
                        }
                    }).show();
            this.performLogout();
        }
    }

    /**
     * Makes the same two calls as performLogout; handleSessionOut uses this one for code 110.
     */
    private void performPureLogout() {
        AppUtility.logout(this);
        AppUtility.clearAccountFlag();
    }

    /**
     * Returns true only when the cached status is 0 and the current one is not. For example,
     * cached 0 and current 1 gives true and caches 1, while cached 1 and current 0 gives false.
     * The cache is written only on that change, so this method never stores 0.
     */
    public boolean isNetWorkReconnect() {
        boolean result = false;

        int status = NetworkUtility.getConnectivityStatus(this);
        int statusOld = AppUtility.getNetworkStatus();
        if (statusOld == 0 && status != 0) {
            // reconnect happened
            result = true;
            // cache new status to global
            AppUtility.setNetworkStatus(status);
        }

        return result;
    }

    /**
     * Builds the address from the saved site preference, with a built-in default, and sends a GET
     * request. AQuery calls back the method named in weakHandler by reflection and holds this
     * activity weakly. Renaming getSerVersionCallback or changing its (String, JSONObject,
     * AjaxStatus) signature stops the callback without any error.
     */
    public void getSerVersion() throws JSONException {
        String siteurl = PrefUtility.get("pref.siteurl",
                "https://catalog.example");
        String url = String.format("%s/cloudils/api/appInfo/appVersion/%s",
                siteurl, "ST");
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url)
                .type(JSONObject.class)
                .weakHandler(this, "getSerVersionCallback");
        cb.method(AQuery.METHOD_GET).header("Content-Type", "application/json");
        aq.ajax(cb);
    }

    /**
     * A null body, a missing or non-1 success field, or a missing version field each set
     * serverVersion to 0. With success 1, serVersionCode 12 and a downurl present, serverVersion
     * becomes 12, the download address is stored, and UpdateManager.checkUpdate runs.
     */
    public void getSerVersionCallback(String url, JSONObject json,
            AjaxStatus status) {
        if (json != null) {
            int success;
            try {
                success = json.getInt("success");
            } catch (JSONException e) {
                UpdateApplication.serverVersion = 0;
                e.printStackTrace();
                return;
            }
            if (success == 1) {
                try {
                    UpdateApplication.serverVersion = json
                            .getInt("serVersionCode");
                    // If downurl is missing, serverVersion is reset to 0 in the catch, but
                    // downloadUrl keeps its earlier value.
                    UpdateApplication.downloadUrl = json.getString("downurl");
                    UpdateManager manager = new UpdateManager(MainActivity.this);
                    manager.checkUpdate();
                } catch (JSONException e) {
                    UpdateApplication.serverVersion = 0;
                }
            } else {
                UpdateApplication.serverVersion = 0;
            }
        } else {
            UpdateApplication.serverVersion = 0;
        }

    }

}
