/*
 * Collects a feedback text and an optional photo and submits them through ApiHelper. onCreateView
 * inflates the layout, binds the views, fills the read-only phone field from AppUtility.user and
 * makes this fragment the click listener. Tapping the photo shows a chooser. A camera or gallery
 * result goes to the system crop screen, and the cropped image ends up as bytes in photoByte,
 * which the submit button sends along with the text. The server's reply comes back through
 * onApiReturn and is shown as a toast.
 */
package com.renlavan.mylib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.push.StringUtils;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;
import com.renlavan.mylib.util.FileUtils;
import com.renlavan.mylib.util.ImageUtils;

import java.io.File;

public class WriteFeedBackFragment extends Fragment implements View.OnClickListener ,ApiHelper.OnApiCallback{
     /**
      * These request codes let onActivityResult tell gallery, camera and crop results apart, so
      * they must stay distinct.
      */
     private static final int IMAGE_REQUEST_CODE = 1;
     private static final int CAMERA_REQUEST_CODE = 2;
     private static final int RESULT_REQUEST_CODE = 3;
     
     	private EditText editPhone;//手机号码
     	private EditText editContent;//反馈内容
     	private ImageView imagePhoto;//照片
     	private Button btnSubmit;
     	
     	private LinearLayout takeImageLayout;
     	private View rootView;
     	private String resultMsg;
     	
     private String errorResult;
	 private static final int HANDLER_SUCCESS = 4; 
     private static final int HANDLER_FAILED = 5; 
     
     //拍照上传照片
 	private Button btnPhotograph, btnGallery, btnCancel;// 拍照按钮、从相册选取按钮、取消
 	
 	private ImageUtils imageUtils;
 	private FileUtils fileUtils;
 	ApiHelper apihelper=null;
 	
 	/**
 	 * Bytes of the last successfully cropped image. This stays null until a crop succeeds and is
 	 * sent as is with the feedback.
 	 */
 	private byte[] photoByte;
 	/**
 	 * Path of temp.png, set before the camera or gallery is started. The camera writes into this
 	 * file, and onActivityResult falls back to it when a result carries no Uri.
 	 */
 	private String filePath;
 	private ProgressBar progress;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_write_feed_back, container, false);
		// Order matters here: initData and setListener use the views that findViewId binds, so
		// calling either one first would hit null fields.
		findViewId();
		initData();
		setListener();
		return rootView;
	}

	public void findViewId() {

		editPhone = (EditText) rootView.findViewById(R.id.edit_feedback_phone);//手机号码
		editContent = (EditText) rootView.findViewById(R.id.edit_feedback);//反馈内容
		imagePhoto = (ImageView) rootView.findViewById(R.id.info_image_photo);//照片
		btnSubmit = (Button) rootView.findViewById(R.id.btn_feedback_submit);
		takeImageLayout = (LinearLayout) rootView.findViewById(R.id.layout_get_photo); //拍照选择布局
		btnPhotograph = (Button) rootView.findViewById(R.id.btn_binding_photograph); //通过相机获取照片
		btnGallery = (Button) rootView.findViewById(R.id.btn_binding_gallery);  //通过相册获取照片
		btnCancel = (Button) rootView.findViewById(R.id.btn_binding_cancle); //取消
		progress=(ProgressBar)rootView.findViewById(R.id.progressbar);
	}

	public void setListener() {
		btnSubmit.setOnClickListener(this);
		imagePhoto.setOnClickListener(this);
		btnPhotograph.setOnClickListener(this);
 		btnGallery.setOnClickListener(this);
 		btnCancel.setOnClickListener(this);
	}

	public void initData() {
		this.imageUtils = new ImageUtils();
		// The helper gets this fragment as its callback, so replies arrive in onApiReturn. It also
		// gets the progress bar, which it can show.
		apihelper=new ApiHelper(this,getActivity(),progress);
		//初始化手机号码，不可编辑
		editPhone.setEnabled(false); //手机号不可编辑
		// With no logged-in user, the phone field is left empty.
		if(AppUtility.user!=null){
			editPhone.setText(AppUtility.user.getUserMobile());
		}
		
	}
	
	/**
 	 * 隐藏键盘方法
 	 */
 	public static void hideKeyboard(Context context) {
 		// 隐藏键盘
 		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
 		// The context is cast to MyActivity, so callers must pass that activity type. When no view
 		// has focus there is no window token, and nothing is hidden.
 		if (((MyActivity) context).getWindow() != null && ((MyActivity) context).getWindow().getCurrentFocus() != null) {
 			imm.hideSoftInputFromWindow(((MyActivity) context).getWindow().getCurrentFocus().getWindowToken(), 0);
 		}
 	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_image_photo: //获取照片
			takeImageLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_feedback_submit:
			String mNo = editPhone.getText().toString();
			String content = editContent.getText().toString();
			check( mNo,content);
			break;
		case R.id.btn_binding_photograph:
 			hideKeyboard(getActivity());
 			try {
 				takeImageLayout.setVisibility(View.GONE);
 				filePath = ImageUtils.initImagePath(getActivity(),"temp.png");
 				File out = new File(filePath);
 				Uri uri = Uri.fromFile(out);
  
 				// 获取拍照后未压缩的原图片，并保存在uri路径中
 				Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
 				// The camera writes the full-size picture into this file instead of returning it
 				// in the result intent.
 				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
 				startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
  
 			} catch (Exception e) {
  			}
  			break;
  		case R.id.btn_binding_gallery:
 			hideKeyboard(getActivity());
 			try {
 				takeImageLayout.setVisibility(View.GONE);
 				// The path is set for the gallery too, so a result without a Uri can fall back to
 				// the same file.
 				filePath = ImageUtils.initImagePath(getActivity(), "temp.png");
  
 				Intent intentFromGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	 			startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
	 			
 			} catch (Exception e) {
 			}
 			
 			break;
 		case R.id.btn_binding_cancle: // 取消
 			takeImageLayout.setVisibility(View.GONE);
 			break;
 		default:
 			break;
		}

	}

	/***********
	 * 照相并把照片显示到控件上
	 **************/
	private void startPhotoZoom(Uri uri) { // 调用系统的裁剪功能
		if (uri == null) {
			return;
		}
			try{
	 		// Asks the system crop activity for a 1:1, 100 by 100 PNG. Because return-data is set,
	 		// the cropped bitmap comes back inside the result intent, which the
	 		// RESULT_REQUEST_CODE branch hands to setImageToView.
	 		Intent intent = new Intent("com.android.camera.action.CROP");
	 		intent.setDataAndType(uri, "image/*");
	 		intent.putExtra("crop", "true");
	 		intent.putExtra("aspectX", 1); // 横纵比例
	 		intent.putExtra("aspectY", 1);
	 		intent.putExtra("outputX", 100); // 输出截图大小
	 		intent.putExtra("outputY", 100);
	 		intent.putExtra("noFaceDetection", true);// 是否启用人脸识别
	 		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
	 		intent.putExtra("return-data", true);
	 		startActivityForResult(intent, RESULT_REQUEST_CODE);
	 		}catch(Exception e){}
	 	}
	
@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
 		case IMAGE_REQUEST_CODE: // 从相册选取
 			if (resultCode != Activity.RESULT_OK) {
 				return;
 			}
 			Uri uri = null;
 			// A gallery app normally returns the picked image's Uri. Only when none comes back is
 			// the temp file cropped instead.
 			if (data != null && data.getData() != null) {
 				uri = data.getData();	
 			} else {
 	 				uri = Uri.fromFile(new File(filePath));
 	 			}
 			startPhotoZoom(uri);
 			break;
 		case CAMERA_REQUEST_CODE: // 拍照
 			if (resultCode != Activity.RESULT_OK) {
 				return;
 			}
 			// 首先存储图片
 			
 			if (FileUtils.checkSaveLocationExists()) {
 				// This branch runs only when FileUtils finds a save location. Because EXTRA_OUTPUT
 				// was set, the camera result may carry no data Uri, and then the temp file the
 				// camera wrote is cropped.
 				Uri uri1 = null;
				if(data != null && data.getData() != null){
 					uri1 = data.getData();
 					}else {
 	 				uri1 = Uri.fromFile(new File(filePath));
 	 			}
 				startPhotoZoom(uri1);
 			} else {
 				StringUtils.showMsg(getActivity(), "未找到存储卡，无法存储照片！");
 			}
 			break;
 		case RESULT_REQUEST_CODE: // 返回处理方法
 			if (resultCode != Activity.RESULT_OK) {
 				return;
 			}
 			if (data != null) {
 				// setImageToView shows the cropped image in imagePhoto and returns its bytes. A
 				// cancelled crop returns early and keeps the previous photoByte.
 				photoByte = imageUtils.setImageToView(getActivity(), data, imagePhoto, filePath);
 			} 
 			break;
 		default:
 			break;
		}
	}

	private void check(String mNo,String content) {
		// Only null or an empty string is refused. Text made only of spaces still goes on to
		// requestFeedback.
		if (content == null || "".equals(content)) {
			StringUtils.showMsg(getActivity(), "请输入反馈意见！");
			return;
		}
		requestFeedback(content);
	}

	
	 private void requestFeedback(String content){
		 try{
			 // The reply arrives through onApiReturn. The cropped photo, if any, goes with the text.
			 apihelper.submitFeedback(content, photoByte);
		 }catch(Exception ex){}
	 }

	@Override
	public void onApiReturn(int handle, int success, String message) {
		// Replies with other handles are ignored. The server message is shown without checking the
		// success value.
		if(handle==ApiHelper.HANDLE_SUBMIT_FEEDBACK){//意见反馈
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}
	
}
