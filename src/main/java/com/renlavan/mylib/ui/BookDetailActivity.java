/*
 * Shows one library book's details and lets the user borrow, reserve, favourite, comment on and
 * share it, plus three grids of related books. The current book is read from AppUtility.
 * updateView fills the fields and starts the network requests. Every ApiHelper result comes back
 * through onApiReturn, which branches on the request handle to update the view or chain the next
 * request. The borrow, favourite and comment actions need a logged-in user. If none is present,
 * they log in or open LoginActivity first, then resume through postAction or the login activity's
 * request code.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.renlavan.mylib.R;
import com.renlavan.mylib.adapter.BookFriendRecommendAdapter;
import com.renlavan.mylib.base.Constants;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.Book;
import com.renlavan.mylib.data.DouBanComment;
import com.renlavan.mylib.data.Favorites;
import com.renlavan.mylib.data.MyFavorites;
import com.renlavan.mylib.data.SearchBook;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;
import com.renlavan.mylib.util.CommonUtil;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as both the click listener for the three "another batch" buttons and the callback for
 * ApiHelper. All API results therefore arrive in onApiReturn.
 */
public class BookDetailActivity extends MyActivity implements View.OnClickListener, ApiHelper.OnApiCallback {

    /**
     * Created in init with this activity as its callback. Every request method below uses it, so
     * init must run before updateView.
     */
    ApiHelper apihelper = null;
    /**
     * Records which action to resume once a background login succeeds: 1 is borrow, 2 is
     * favourite, 3 is comment. Any other value, including the initial 0, resumes nothing.
     */
    int postAction = 0;
    private ScrollView scrolldetail;

    private LinearLayout btnSameBookType;
    private GridView sameBookTypeGrid;

    private LinearLayout btnSameBookAuther;
    private GridView sameBookAutherGrid;

    private LinearLayout btnAthersBooks;
    private GridView athersBooksGrid;

    private BookFriendRecommendAdapter sameBookTypeAdapter;
    private BookFriendRecommendAdapter sameBookAutherAdapter;
    private BookFriendRecommendAdapter athersBooksAdapter;
    /**
     * While true, each related-book search result triggers the next category's request, so the
     * three grids load one after another.
     */
    private Boolean isfirstShow = true;//是否第一次显示
    private boolean mReplaceClick = false;    //换一批是否点击 点击后 （num>=）且不显示时 第一页
    /**
     * Current page for each related-book grid, counting from 1. A value of 0 marks a short last
     * page, so the next "another batch" click (0 to 1) wraps back to the first page.
     */
    private int sameBookTypePagenum = 1;
    private int sameBookAutherPagenum = 1;
    private int athersBooksPagenum = 1;
    /**
     * Page size sent with every related-book search; a result shorter than this counts as the last
     * page.
     */
    private int pageNum = 3;

    /**
     * Search keys for the related-book requests. updateView copies them from the current book, and
     * requestSearchBookList reads them. type also decides which grid a search result fills.
     */
    private String BookRecNo;
    private String Classno;
    private String Author;
    private String type;

    /**
     * Lists taken straight from the latest search result for each category.
     */
    private List<SearchBook> data1;
    private List<SearchBook> data2;
    private List<SearchBook> data3;

    /**
     * Copies that back the three adapters and the grid item clicks. A tap at position n loads the
     * book at index n of the matching list.
     */
    private List<SearchBook> temp1 = new ArrayList<SearchBook>();
    private List<SearchBook> temp2 = new ArrayList<SearchBook>();
    private List<SearchBook> temp3 = new ArrayList<SearchBook>();

    /**
     * Layout and action bar come first, then ApiHelper, because initView calls updateView, which
     * already sends requests through apihelper.
     */
    @Override
    protected void init(Bundle first) {
        setContentView(getContainerView());
        setupActionBar();
        apihelper = new ApiHelper(this, this, findViewById(R.id.progressbar));
        // attach views
        initView();
    }

    @Override
    protected int getContainerView() {
        return R.layout.activity_n_book_detail;
    }

    /**
     * The action-bar home button closes the activity. Any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean used = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                used = true;
                break;
        }
        if (!used) {
            used = super.onOptionsItemSelected(item);
        }
        return used;
    }

    private void setupActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * 界面
     */
    private void initView() {
        // The borrow, comment, favourite and share buttons are bound by method name. The public
        // methods startBorrow, startComment, startFavorite and startShare must keep those names
        // and their View parameter.
        aq.id(R.id.btn_borrow).clicked(this, "startBorrow");
        aq.id(R.id.btn_comment).clicked(this, "startComment");
        aq.id(R.id.btn_comment).text("0 条评论");
        aq.id(R.id.btn_fav).clicked(this, "startFavorite");
        aq.id(R.id.btn_share).clicked(this, "startShare");

        scrolldetail = (ScrollView) findViewById(R.id.scroll_detail);

        btnSameBookType = (LinearLayout) findViewById(R.id.btn_book_replacement);
        sameBookTypeGrid = (GridView) findViewById(R.id.same_typebook_grid);

        btnSameBookAuther = (LinearLayout) findViewById(R.id.btn_book_auter_replacement);
        sameBookAutherGrid = (GridView) findViewById(R.id.book_auther_grid);

        btnAthersBooks = (LinearLayout) findViewById(R.id.btn_book_reader_replacement);
        athersBooksGrid = (GridView) findViewById(R.id.book_reader_grid);

        btnSameBookType.setOnClickListener(this);
        btnSameBookAuther.setOnClickListener(this);
        btnAthersBooks.setOnClickListener(this);

        // Tapping a related book makes it the current book and reloads this same activity in
        // place: paging is reset and all requests start again.
        sameBookTypeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtility.setCurrentBook(temp1.get(position));
                resetData();
                updateView();
            }
        });
        sameBookAutherGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtility.setCurrentBook(temp2.get(position));
                resetData();
                updateView();
            }
        });
        athersBooksGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtility.setCurrentBook(temp3.get(position));
                resetData();
                updateView();
            }
        });

        // The three adapters start empty and are filled by onApiReturn when search results arrive.
        sameBookTypeAdapter = new BookFriendRecommendAdapter(this, this);
        sameBookTypeGrid.setAdapter(sameBookTypeAdapter);
        sameBookAutherAdapter = new BookFriendRecommendAdapter(this, this);
        sameBookAutherGrid.setAdapter(sameBookAutherAdapter);
        athersBooksAdapter = new BookFriendRecommendAdapter(this, this);
        athersBooksGrid.setAdapter(athersBooksAdapter);

        // The adapters must be set before this call, because its search responses write into them.
        updateView();

        //设置图片默认焦点
        ImageView image = (ImageView)findViewById(R.id.book_img);
        image.setFocusable(true);
        image.setFocusableInTouchMode(true);
        image.requestFocus();

    }
    /**
     * Restores the first-show state for a newly chosen book. Paging returns to page 1, the chained
     * loading is re-enabled, and grids hidden by an empty earlier result are shown again.
     */
    private void resetData() {
        isfirstShow = true;//是否第一次显示
        mReplaceClick = false;    //换一批是否点击 点击后 （num>=）且不显示时 第一页
        sameBookTypePagenum = 1;
        sameBookAutherPagenum = 1;
        athersBooksPagenum = 1;
        sameBookTypeGrid.setVisibility(View.VISIBLE);
        sameBookAutherGrid.setVisibility(View.VISIBLE);
        athersBooksGrid.setVisibility(View.VISIBLE);

    }
    /**
     * Scrolls to the top and fills the text fields from the current book. It then requests library
     * holdings and starts the related-book chain with type "1". The holdings response later calls
     * refreshView and requests Douban comments. If there is no current book, nothing is shown or
     * requested.
     */
    public void updateView() {

        scrolldetail.fullScroll(ScrollView.FOCUS_UP);

        Book bk = AppUtility.getCurrentBook();
        if (bk != null) {
            aq.id(R.id.book_author).text(bk.getAuthor());
            aq.id(R.id.book_title).text(bk.getTitle());
            aq.id(R.id.book_pubdate).text(bk.getPubdate());
            aq.id(R.id.book_publish).text(bk.getPublisher());
            aq.id(R.id.book_summary).text(bk.getSummary());
            aq.id(R.id.book_isbn).text(bk.getIsbn());
            String sImage = bk.getBookjpgs();
            // Only a non-empty path beginning with "/" is turned into a remote cover URL. Null,
            // empty or relative paths show the no_img placeholder.
            if (sImage != null && !sImage.equals("") && sImage.startsWith("/")) {
                String imgUrl = String.format("%s/pics/htdocs/%s", "https://library.example", sImage);
                aq.id(R.id.book_img).progress(R.id.item_progress).image(imgUrl, false, false);
            } else {
                aq.id(R.id.book_img).progress(R.id.item_progress).image(R.drawable.no_img);
            }
            bk.getLibInfo();
            try{
                apihelper.obtainBookLibInfo(bk.getBookRecNo(), bk.getLibcode(), bk.getIsbn(), bk.getClassno());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // These keys are saved here because later "another batch" clicks reuse them without
            // reading the book again.
            BookRecNo = String.valueOf(bk.getBookRecNo());
            Classno = bk.getClassno();
            Author = bk.getAuthor();
            type = "1";
            requestSearchBookList(type,sameBookTypePagenum);
        }
    }

    /**
     * Each "another batch" button moves its own category to the next page and turns off chaining,
     * so only that one grid reloads. Because type is set before each request, the response goes to
     * the right grid. Example: with page 2 shown, a click asks for page 3 of size 3.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_book_replacement:  //同类图书换一批
                mReplaceClick = true;
                sameBookTypePagenum++;
                isfirstShow = false;
                type = "1";
                requestSearchBookList(type,sameBookTypePagenum);
                break;
            case R.id.btn_book_auter_replacement:  //同作者图书换一批
                mReplaceClick = true;
                sameBookAutherPagenum++;
                isfirstShow = false;
                type = "0";
                requestSearchBookList(type,sameBookAutherPagenum);
                break;
            case R.id.btn_book_reader_replacement:  //别人图书换一批
                mReplaceClick = true;
                athersBooksPagenum++;
                isfirstShow = false;
                type = "2";
                requestSearchBookList(type,athersBooksPagenum);
                break;
            default:
                break;
        }

    }
    /**
     * Sends the page number and the page size as strings. Any exception is printed and the grid
     * keeps its old contents.
     */
    private void requestSearchBookList(String type,int num) {
        try {
            apihelper.requestSearchBookList(BookRecNo, type,Classno,Author,String.valueOf(num),String.valueOf(pageNum));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Clears the shared current book so a later screen does not see this one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtility.resetCurrentBook();
    }

    /**
     * Reads the count from the current book and fails if there is no current book.
     */
    public void updateComments(){
        String s = String.format("%d条评论", AppUtility.getCurrentBook().getCommentCount());
        aq.id(R.id.btn_comment).text(s);
    }

    /**
     * Turns a borrow-result code into the message shown to the user. onApiReturn only calls it for
     * 1 and 1054 to 1056; any other code returns an empty string.
     */
    private String getErrorMsg(int iError) {

        String errmsg = "";

        switch(iError) {
            case 1054:
                errmsg = "工作人员正在为您找书.请耐心等待。";
                break;
            case 1055:
                errmsg = "您的借阅已接受，工作人员将尽快处理。";
                break;
            case 1:
            {
                errmsg = "您的借阅已接受，工作人员将尽快处理。";
                break;
            }
            case 1056:
                errmsg = "非常抱歉，您选的书我们没有找到，请选择其他书。";
                break;
        }
        return errmsg;
    }
    /**
     * Reached from the "reserve?" dialog after every copy has been lent. It needs AppUtility.user
     * to be set, since it reads the pick-up point from it. If the district is blank, the fixed
     * default is used. A missing pick-up point shows a prompt instead of sending the request.
     */
    void tryReserveBook()
    {
        try {

            String app = AppUtility.user.getUserAppartment();
            String district = AppUtility.user.getUserDistrict();
            if(district == null || district.equals(""))
                district = "0512001";

            if(app == null || app.equals("")) {
                new AlertDialog.Builder(BookDetailActivity.this)
                        .setTitle("我")
                        .setMessage("请先设置取书点!")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
            else
            {
                apihelper.reserveOrderitem(AppUtility.getCurrentBook().getBookRecNo(),
                        district, app, AppUtility.getCurrentBook().getLibcode());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Dispatches on the handle. The blocks are separate ifs rather than else-ifs, so one result
     * can match more than one block. A successful HANDLE_ADD_FAV matches both the dialog block and
     * the later refresh block.
     */
    @Override
    public void onApiReturn(int handle, int error, String errorString){
        // Borrow result: codes 1 and 1054 to 1056 show a message and then close the screen. Code
        // 1057 offers a reservation. Anything else re-enables the borrow button and shows the
        // server's error text.
        if(handle == ApiHelper.HANDLE_ADD_ORDER)
        {
            if((error >= 1054 && error <= 1056) || (error == 1))
            {
                String info = getErrorMsg(error);
                new AlertDialog.Builder(BookDetailActivity.this)
                        .setTitle("我")
                        .setMessage(info)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishView();
                            }
                        })
                        .show();

            }
            else if (error == 1057) //已全部借出，是否预约
            {
                new AlertDialog.Builder(BookDetailActivity.this)
                        .setTitle("预约书。")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage("书已经全部借出，您需要预约吗？?")
                        .setPositiveButton("预约", new DialogInterface.OnClickListener() {            //单击

                            public void onClick(DialogInterface dialog, int whichButton) {
                                tryReserveBook();
                                dialog.dismiss();
                            }
                        }

                        ).setNegativeButton("不要", new DialogInterface.OnClickListener() {    //取消按键响应函数
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true).show();
            }
            else
            {
                aq.id(R.id.btn_borrow).enabled(true);
                new AlertDialog.Builder(BookDetailActivity.this)
                        .setTitle("我")
                        .setMessage("借阅失败。\r\n" + errorString)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }

        // A background login started by startBorrow, startFavorite or startComment has succeeded.
        // The saved postAction picks which action runs again now that AppUtility.user should be
        // set.
        if(handle == ApiHelper.HANDLE_LOGIN && error == 1) //反复登录
        {
            if(postAction == 1)		//从借阅按钮调来，要重新借一次
            {
                if(AppUtility.user != null)
                    startBorrow(null);
            }
            else if(postAction == 2)
            {
                if(AppUtility.user != null)
                    realStartFavorite();
            }
            else if(postAction == 3)
            {
                if(AppUtility.user != null)
                    realStartComment();
            }
        }

        if(handle == ApiHelper.HANDLE_ADD_FAV) //添加收藏夹
        {
            if(error == 1) {
                new AlertDialog.Builder(BookDetailActivity.this)
                        .setTitle("添加")
                        .setMessage("加入收藏夹成功。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishView();
                            }
                        })
                        .show();
            }
            else {
                Toast.makeText(this, "加入收藏夹失败", Toast.LENGTH_LONG).show();
                new AlertDialog.Builder(BookDetailActivity.this)
                        .setTitle("加入收藏夹失败")
                        .setMessage("不能加入到收藏夹，收藏夹中已经有这本书，或者可能是网络故障，请待会再试。。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }

        // Reservation result: error 1 means success. In both cases the server's text is appended
        // to the message.
        if(handle == ApiHelper.HANDLE_RESERVE_ORDER)
        {
            if(error != 1) {
                new AlertDialog.Builder(BookDetailActivity.this)
                        .setTitle("预约图书")
                        .setMessage("预约失败。\r\n" + errorString)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
            else{
                new AlertDialog.Builder(BookDetailActivity.this)
                        .setTitle("预约图书")
                        .setMessage("预约书成功。\r\n" + errorString)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }
        if(handle == ApiHelper.HANDLE_ADD_FAV && error == 1) //添加收藏夹
        {
            refreshView();
        }
        // Holdings have arrived. The view is refreshed before the Douban request, so the counts
        // show without waiting for comments.
        if(handle == ApiHelper.HANDLE_BOOK_LIBINFO && error == 1)
        {
            refreshView();
            //另外请求获取豆瓣评论
            requestDoubanComment();
        }
        // Adds the number of Douban comments to the book's own comment count. Example: 4 local
        // plus 6 Douban gives "10条评论". A null list leaves the count unchanged.
        if(handle == ApiHelper.HANDLE_DOUBAN_COMMENT && error == 1)
        {
            int commentCount;
            List<DouBanComment> commentList = AppUtility.getDouBanComments().getItems();
            if(commentList != null)	{
                commentCount = AppUtility.getCurrentBook().getCommentCount();
                commentCount += commentList.size();
                AppUtility.getCurrentBook().setCommentCount(commentCount);
            }
            refreshView();
        }
        // The grid is chosen by the current value of type, not by the request. This is why the
        // first-show chain sends the next category only from inside the previous response: 1, then
        // 0, then 2.
        if(handle == ApiHelper.HANDLE_SEARCHBOOKLIST && error == 1)
        {
            if(type.equals("1")){
                data1 = AppUtility.getSearchBook().getSearchBookLists();

                if(!CommonUtil.isEmpty(data1)){
                    // Example with pageNum 3: a page of 2 books sets the page number to 0, so the
                    // next click asks for page 1 again.
                    if(data1.size() < pageNum){
                        sameBookTypePagenum = 0;
                    }
                    sameBookTypeGrid.setVisibility(View.VISIBLE);
                    temp1.removeAll(temp1);
                    temp1.clear();
                    for (SearchBook i : data1) {
                        temp1.add(i);
                    }
                    sameBookTypeAdapter.setData(temp1);
                    sameBookTypeAdapter.notifyDataSetChanged();
                }else if(mReplaceClick && sameBookTypePagenum>1){
                    sameBookTypePagenum = 1;
                    type = "1";
                    requestSearchBookList(type,sameBookTypePagenum);
                }else {
                    sameBookTypeGrid.setVisibility(View.GONE);
                }
                // The chain continues even if this category was empty, so the author grid is still
                // requested.
                if(isfirstShow){
                    type = "0";
                    requestSearchBookList(type,sameBookAutherPagenum);
                }
            }else if(type.equals("0")) {
                data2 = AppUtility.getSearchBook().getSearchBookLists();
                if(!CommonUtil.isEmpty(data2)){
                    if(data2.size() < pageNum){
                        sameBookAutherPagenum = 0;
                    }
                    sameBookAutherGrid.setVisibility(View.VISIBLE);
                    temp2.removeAll(temp2);
                    temp2.clear();
                    for (SearchBook i : data2) {
                        temp2.add(i);
                    }
                    sameBookAutherAdapter.setData(temp2);
                    sameBookAutherAdapter.notifyDataSetChanged();
                }else if(mReplaceClick && sameBookAutherPagenum>1){
                    sameBookAutherPagenum = 1;
                    type = "0";
                    requestSearchBookList(type,sameBookAutherPagenum);
                }else {
                    sameBookAutherGrid.setVisibility(View.GONE);
                }
                // The other-readers category is last in the chain, so its branch below starts no
                // further request.
                if(isfirstShow){
                    type = "2";
                    requestSearchBookList(type,athersBooksPagenum);
                }
            }else {
                data3 = AppUtility.getSearchBook().getSearchBookLists();

                if(!CommonUtil.isEmpty(data3)){
                    if(data3.size() < pageNum){
                        athersBooksPagenum = 0;
                    }
                    athersBooksGrid.setVisibility(View.VISIBLE);
                    temp3.removeAll(temp3);
                    temp3.clear();
                    for (SearchBook i : data3) {
                        temp3.add(i);
                    }
                    athersBooksAdapter.setData(temp3);
                    athersBooksAdapter.notifyDataSetChanged();
                }else if(mReplaceClick && athersBooksPagenum>1){
                    athersBooksPagenum = 1;
                    type = "2";
                    requestSearchBookList(type,athersBooksPagenum);
                }else {
                    athersBooksGrid.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the comment count, the allowed reader types with commas replaced by the Chinese list
     * separator, and the holdings. It needs a current book and a non-null getAllowBorrowReader
     * value. When no copy is available, the borrow button either becomes a reserve button or is
     * disabled if reservations are not allowed.
     */
    private void refreshView() {
        Book bk = AppUtility.getCurrentBook();
        String s = String.format("%d条评论", bk.getCommentCount());
        aq.id(R.id.btn_comment).text(s);

        aq.id(R.id.allow_borrow_reader).text(bk.getAllowBorrowReader().replaceAll(",","、"));

        Book.LibInfo libinfo = bk.getLibInfo();
        if (libinfo != null) {
            aq.id(R.id.book_total).text(String.valueOf(libinfo.totalNumber));
            aq.id(R.id.book_available).text(String.valueOf(libinfo.availableNumber));

            if (libinfo.availableNumber == 0) {
                if (libinfo.reservation > 0) {
                    aq.id(R.id.btn_borrow).text("我要预约");
                } else {
                    aq.id(R.id.btn_borrow).enabled(false);
                }
            }
        }
    }
    /**
     * 加入收藏
     */
    public void startFavorite(View view) {
        // Without a user, saved account details start a background login with postAction 2.
        // Otherwise LoginActivity opens with request code 2, and onActivityResult finishes the
        // job.
        if(AppUtility.user != null) {	//有user
            realStartFavorite();
        }
        else {
            if(AppUtility.checkMyAccount()) {
                //重新登录
                try {
                    postAction = 2;
                    apihelper.startLoginApi(AppUtility.getAccountName(), AppUtility.getAccountPwd());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {//弹出登录界面
                onLogin(2);
            }
        }
    }

    /**
     * Returns the bitmap inside a BitmapDrawable. A NinePatchDrawable is drawn into a new bitmap
     * at its intrinsic size: ARGB_8888 if it is not opaque, otherwise RGB_565 to use half the
     * memory per pixel. Any other drawable type, or null, gives null.
     */
    Bitmap drawable2Bitmap(Drawable drawable)
    {
        Bitmap bitmap=null;
        if (drawable != null)    {
            if (drawable instanceof BitmapDrawable) {
                bitmap=((BitmapDrawable)drawable).getBitmap();
            } else if (drawable instanceof NinePatchDrawable) {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight(),
                        drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565 );
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                drawable.draw(canvas);
            }
        }

        return bitmap;
    }

    /**
     * 分享
     */
    public void startShare(View view) {
        // Builds the share link from the book's record number and library code. It attaches
        // whatever image the cover view currently holds, converted by drawable2Bitmap, so the
        // shared image may be null.
        Book bk = AppUtility.getCurrentBook();
        if(bk != null)
        {
            String shareUri = String.format("%s/cloudils/book/share?bookrenco=%s&libcode=%s", "https://library.example", bk.getBookRecNo(), bk.getLibcode());

            Drawable bmp = aq.id(R.id.book_img).getImageView().getDrawable();

            Bitmap m_b = drawable2Bitmap(bmp);
            setShareContent(this, bk.getTitle() + "的更多详情尽在" + shareUri, shareUri, m_b, R.drawable.launcher);
            addCustomPlatforms();

        }
        else
        {
            Toast.makeText(this, "没有获取到图书详情", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 书评
     */
    public void startComment(View view) {
        // Same login flow as startFavorite, with code 3, ending in realStartComment.
        if(AppUtility.user != null) {	//有user
            realStartComment();
        }
        else {
            if(AppUtility.checkMyAccount()) {
                //重新登录
                try {
                    postAction = 3;
                    apihelper.startLoginApi(AppUtility.getAccountName(), AppUtility.getAccountPwd());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {//弹出登录界面
                onLogin(3);
            }
        }
    }
    /**
     * Refuses a book already in the cached favourites, matched by record number against the
     * favourite's book ID, before sending the add request. If the favourites list is not loaded,
     * the request is sent without this check.
     */
    public void realStartFavorite() {
        Book bk = AppUtility.getCurrentBook();
        MyFavorites myfav = AppUtility.getMyFavs();

        if(bk != null && myfav != null)
        {
            List<Favorites> favs = myfav.getItems();
            if(favs != null)
            {
                for (Favorites f : favs)
                {
                    if(bk.getBookRecNo() == f.getBookID())
                    {
                        new AlertDialog.Builder(BookDetailActivity.this)
                                .setTitle("重复添加")
                                .setMessage("收藏夹已经有这本书。您不能多次添加。")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        return;
                    }
                }
            }
        }
        try {
            apihelper.addFavorites(bk);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns RESULT_START_BORROW to the caller before closing, so the calling screen can react to
     * a finished borrow or favourite.
     */
    private void finishView()
    {
        Intent aintent=new Intent(BookDetailActivity.this, MainActivity.class);
        setResult(Constants.RESULT_START_BORROW,aintent);

        finish();
    }
    /**
     * Opens the comment screen. It passes no extras, so that screen reads the current book itself.
     */
    public void realStartComment() {
        Intent aintent=new Intent(BookDetailActivity.this, CommentActivity.class);
        startActivity(aintent);
    }
    /**
     * 借书
     */
    public void startBorrow(View view) {
        // With a user, it picks the request from the holdings. No copies but reservations allowed
        // sends a reservation. Copies available sends a borrow order. With no copies and no
        // reservations, or no holdings at all, nothing is sent. Without a user, it logs in with
        // postAction 1 or opens LoginActivity with code 1.
        if(AppUtility.user != null)
        {
            // The borrow button is disabled before any check. It is enabled again when the
            // pick-up point is missing or the borrow fails.
            try {
                aq.id(R.id.btn_borrow).enabled(false);

                String app = AppUtility.user.getUserAppartment();
                String district = AppUtility.user.getUserDistrict();
                // If the district is blank, the same fixed default is used as in tryReserveBook.
                if(district == null || district.equals(""))
                    district = "0512001";

                if(app == null || app.equals("")) {
                    aq.id(R.id.btn_borrow).enabled(true);
                    new AlertDialog.Builder(BookDetailActivity.this)
                            .setTitle("我")
                            .setMessage("请先设置取书点!")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
                else
                {
                    Book bk = AppUtility.getCurrentBook();
                    Book.LibInfo libinfo = bk.getLibInfo();

                    if (libinfo != null) {
                        // The counts are shown again from the cached holdings before the choice is
                        // made, so the screen matches the data the decision uses.
                        aq.id(R.id.book_total).text(String.valueOf(libinfo.totalNumber));
                        aq.id(R.id.book_available).text(String.valueOf(libinfo.availableNumber));

                        if (libinfo.availableNumber == 0) {
                            if (libinfo.reservation > 0) {
                                apihelper.reserveOrderitem(bk.getBookRecNo(), district, app, bk.getLibcode());
                            }
                        } else apihelper.addOrderitem(district, app, bk.getLibcode());
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            if(AppUtility.checkMyAccount()) {
                //重新登录
                try {
                    postAction = 1;
                    apihelper.startLoginApi(AppUtility.getAccountName(), AppUtility.getAccountPwd());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {//弹出登录界面
                onLogin(1);
            }
        }
    }

    /**
     * 弹出登录页面
     */
    private void onLogin(int code) {
        // The code is used as both the extra and the request code. onActivityResult passes it to
        // DeliverEventTask to pick the action to resume.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("request.code", code);
        startActivityForResult(intent, code);
    }

    /**
     * Any social-login handler registered for this request code gets the result first. A
     * successful login then replays the action for the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

        if(resultCode == Constants.RESULT_LOGIN_SUCCESS) {
            new DeliverEventTask().execute(requestCode);
        }
    }

    /**
     * Requires a current book, since it passes that book's ISBN. The reply arrives as
     * HANDLE_DOUBAN_COMMENT.
     */
    private void requestDoubanComment() {
        try {
            apihelper.getDoubanComment(AppUtility.getCurrentBook().getIsbn());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the request code from onActivityResult and, in onPostExecute on the UI thread, runs
     * the matching action. The action runs only if login left a user, using the same 1, 2 and 3
     * codes as postAction.
     */
    private class DeliverEventTask extends AsyncTask<Integer, Integer, Long> {
        int code = 0;

        /**
         * Only copies the code; no work is done off the UI thread.
         */
        @Override
        protected Long doInBackground(Integer... codes) {
            code = codes[0];
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Runs after onActivityResult has returned, so the action starts once the activity has
         * resumed.
         */
        @Override
        protected void onPostExecute(Long result) {
            if(AppUtility.user != null) {
                if(code == 1) {
                    startBorrow(null);
                }
                else if(code == 2){
                    realStartFavorite();
                }
                else if(code == 3){
                    realStartComment();
                }
            }
        }
    }


}
