/*
 * Lets a user take a photo or pick one from the gallery, shows it scaled (and, for camera shots,
 * turned upright), writes it as a JPEG and uploads it over one of two paths chosen by the saved
 * connect protocol. onResume picks the path: with "CORESERVICE" it registers with the shared
 * CoreDispatcher and hears back through the MQTT event methods; otherwise it builds a
 * DCBeamDispatcher that reports through the API event methods. onActivityResult fills the shared
 * bitmap and uploadFileNameString, which uploadPicture later sends. deleteBitmap clears both, and
 * the files on disk, after an upload succeeds or fails. The six area buttons store the chosen area
 * in a static field that the dispatcher upload and the page-push message carry.
 */
package com.velnedor.hiLearningMobile;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velnedor.hiLearningMobile.beam.DCBeamDispatcher;
import com.velnedor.hiLearningMobile.coreUtil.CoreDispatcher;
import com.velnedor.hiLearningMobile.coreUtil.CoreMessageFormatUtil;
import com.velnedor.hiLearningMobile.coreUtil.MqttPreferenceUtil;
import com.velnedor.hiLearningMobile.dc.BitmapUtil;
import com.velnedor.hiLearningMobile.eventsubject.APIEventSubject;
import com.velnedor.hiLearningMobile.eventsubject.MqttEventSubject;
import com.velnedor.hiLearningMobile.util.ApplicationContextUtil;
import com.velnedor.hiLearningMobile.util.CheckConfirmUtil;
import com.velnedor.hiLearningMobile.util.CommonDialogUtil;
import com.velnedor.hiLearningMobile.util.EBookUtilities;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;
import com.velnedor.hiLearningMobile.util.WidgetUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Implements both event interfaces so one screen can take callbacks from whichever dispatcher
 * onResume sets up.
 */
public class DCBeamActivity extends Activity implements APIEventSubject<String>, MqttEventSubject<String>
{
    /**
     * Request codes given to startActivityForResult; onActivityResult compares against them to
     * tell a camera capture from a gallery pick.
     */
    protected static final int CAMERA = 91000; //拍照常數編號
    protected static final int PHOTO = 92000; //存取相簿常數編號
    protected int lightGreen = Color.rgb(132, 196, 77);
    protected int white = Color.rgb(255, 255, 255);
    protected RadioGroup sourceSwitch;
    protected ImageView pictureView;
    protected  TextView dcBeamTapHint;
    protected ImageButton photoCencel;
    protected ImageButton photoSend;
    /**
     * Replaced at each step of decode, scale and rotate; deleteBitmap sets it back to null once an
     * upload ends.
     */
    protected Bitmap bitmap = null; //將下載的圖片放到bitmap變數品中
    protected DisplayMetrics phone=new DisplayMetrics(); //用來測量手機解析度及螢幕尺寸
    /**
     * Filled from the display metrics in onCreate.
     */
    protected int phonewidth,phoneheight; //取得螢幕寬、長，單位為px
    protected FrameLayout imgRelativeLayout;
    protected TextView cameraAreaButton1;
    protected TextView cameraAreaButton2;
    protected TextView cameraAreaButton3;
    protected TextView cameraAreaButton4;
    protected TextView cameraAreaButton5;
    protected TextView cameraAreaButton6;
    protected LinearLayout cameraAreaLayout;
    protected TextView cameraAreaLayoutText;
    /**
     * Static, so the chosen area outlives this activity instance and is re-highlighted by
     * showSelectArea on each resume; the six listeners only ever set 1 to 6.
     */
    private static int area = 1;
    /**
     * Set in onCreate to the package name plus ".fileprovider"; it must match a FileProvider
     * authority declared for the app, or getUriForFile throws.
     */
    private String mAuthority = "";

    private PreferencesUtil preferencesUtil = PreferencesUtil.getInstance();
    public MqttPreferenceUtil mqttPreferenceUtil = MqttPreferenceUtil.getInstance();

    /**
     * Path of the JPEG to upload, newly generated for every camera or gallery result and deleted
     * by deleteBitmap.
     */
    public static String uploadFileNameString = "";
    /**
     * Fixed path the camera writes its full-size output to; onActivityResult reads both the pixels
     * and the EXIF orientation back from it.
     */
    public static String uploadTempString = EBookUtilities.PhotoFolder + "temp.png";

    /**
     * Matched in onRequestPermissionsResult to recognise the camera permission request.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 10;

    /**
     * Only one of these two is set on a given resume, depending on the connect protocol.
     */
    public DCBeamDispatcher dcBeamDispatcher;
    private CoreDispatcher coreDispatcher;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_fragment);

        //拍照與相簿來源切換
        sourceSwitch = (RadioGroup)this.findViewById(R.id.radioGroupLR);
        //圖片控制使imageView
        pictureView = (ImageView)this.findViewById(R.id.pictureView);
        //點擊提示
        dcBeamTapHint = (TextView)this.findViewById(R.id.dcBeamTapHint);
        //拍照取消按鈕
        photoCencel = (ImageButton)this.findViewById(R.id.photoCencel);
        //拍照傳送按鈕
        photoSend = (ImageButton)this.findViewById(R.id.photoSend);
        //相機按鈕
        imgRelativeLayout = (FrameLayout)this.findViewById(R.id.imgRelativeLayout);
        //區域按鈕
        cameraAreaButton1 = (TextView) this.findViewById(R.id.cameraAreaButton1);
        cameraAreaButton2 = (TextView) this.findViewById(R.id.cameraAreaButton2);
        cameraAreaButton3 = (TextView) this.findViewById(R.id.cameraAreaButton3);
        cameraAreaButton4 = (TextView) this.findViewById(R.id.cameraAreaButton4);
        cameraAreaButton5 = (TextView) this.findViewById(R.id.cameraAreaButton5);
        cameraAreaButton6 = (TextView) this.findViewById(R.id.cameraAreaButton6);
        cameraAreaLayoutText = (TextView) this.findViewById(R.id.camera_area_layout_text);
        cameraAreaLayout = (LinearLayout) this.findViewById(R.id.camera_area_layout);

        //按鈕綁定事件
        imgRelativeLayout.setOnClickListener(openCamera);
        //按鈕switch
        sourceSwitch.setOnCheckedChangeListener(switchButton);

        photoCencel.setOnClickListener(returnToIrs);

        cameraAreaButton1.setOnClickListener(selectArea1);
        cameraAreaButton2.setOnClickListener(selectArea2);
        cameraAreaButton3.setOnClickListener(selectArea3);
        cameraAreaButton4.setOnClickListener(selectArea4);
        cameraAreaButton5.setOnClickListener(selectArea5);
        cameraAreaButton6.setOnClickListener(selectArea6);

        // getMetrics fills the phone object in place; width and height are then copied out in
        // pixels.
        getWindowManager().getDefaultDisplay().getMetrics(phone);
        phonewidth = phone.widthPixels;
        phoneheight = phone.heightPixels;

        // Creates the photo folder only if it is absent; mkdir makes just the last level of the
        // path.
        File photofiledir = new File(PreferencesUtil.getInstance().getPhotoPath());
        if (!photofiledir.exists()) {
            photofiledir.mkdir(); //建立照片資料夾
        }

        // Built once here and reused by both openCamera and the camera branch of onActivityResult,
        // so the URI for the temp file is the same in both.
        mAuthority = getApplicationContext().getPackageName() + ".fileprovider";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-chosen on every resume, so a protocol change saved while away takes effect when the
        // screen returns.
        if(preferencesUtil.getConnectProtocol().equals("CORESERVICE")) {
            coreDispatcher = CoreDispatcher.getInstance();
            coreDispatcher.registSubject(this);
        }else{
            dcBeamDispatcher = new DCBeamDispatcher(DCBeamActivity.this,this);
        }
        // The layout starts unhighlighted after onCreate, so the remembered static area has to be
        // painted again here.
        showSelectArea();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //存取拍照後回傳之結果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){

        //拍照完成和存取相簿
        if (requestCode == CAMERA && resultCode == RESULT_OK) {
            //取得上傳檔名
            uploadFileNameString = EBookUtilities.getUploadFileNameString();

            // From Android N the temp file is opened through a FileProvider content URI; older
            // versions decode it straight from its path. openCamera switches at M instead, so on
            // API 23 the camera writes through the URI and the file is then read by path, which is
            // the same file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ContentResolver cr = this.getContentResolver();
                Uri uri = FileProvider.getUriForFile(DCBeamActivity.this, mAuthority, new File(uploadTempString));
                try {
                    InputStream cameraInput = cr.openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(cameraInput);
                    cameraInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {

                bitmap = BitmapFactory.decodeFile(uploadTempString);
            }
            // A photo that can't be read leaves no picture to send.
            if (bitmap == null) return;
            //圖片timage等比例縮小
            bitmap = BitmapUtil.scaleImage(bitmap, 1366);
            //bitmap畫面旋轉矩陣
            Matrix bitmapMatrix = new Matrix();
            // If the EXIF block cannot be read, the matrix stays identity and the picture is kept
            // as decoded.
            try {
                // The camera's file keeps the orientation; the JPEG made from it has none.
                ExifInterface exif = new ExifInterface(uploadTempString);
                // A missing tag defaults to NORMAL, which leaves the matrix unchanged. Flip and
                // transpose values match no case and are left unrotated too. Example: ROTATE_90 on
                // a 400x300 bitmap yields a 300x400 one in createBitmap.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bitmapMatrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bitmapMatrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmapMatrix.postRotate(270);
                        break;
                }
            }catch (IOException e) {
                e.printStackTrace();
            }
            //依矩陣旋轉縮小後的圖片
            try{
                // The last argument, true, turns on filtering for smoother edges when rotating. On
                // OutOfMemoryError the scaled but unturned bitmap is kept and not shown, yet it is
                // still written out below.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), bitmapMatrix, true);
                pictureView.setImageBitmap(bitmap); //圖片重新呈現
            }catch (OutOfMemoryError e){

            }
            // If the output file cannot be opened, the error is only printed and the picture stays
            // on screen.
            FileOutputStream b = null;
            try {
                //做出JPG檔案
                b = new FileOutputStream(uploadFileNameString);
                // JPEG quality 70 is applied to the scaled, turned bitmap before upload.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, b);
                b.close();
            }catch (FileNotFoundException e){
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A gallery pick is handled whenever data came back; getData gives the content URI of the
        // chosen image.
        if (requestCode == PHOTO && intent != null){
            //取得上傳檔名
            uploadFileNameString = EBookUtilities.getUploadFileNameString();
            Uri uri = intent.getData();
            InputStream input = null;
            try{
                input = getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A picture that can't be opened leaves none to send.
            if (input == null || bitmap == null) return;
            // Unlike the camera branch, no EXIF rotation is applied to a gallery picture.
            bitmap = BitmapUtil.scaleImage(bitmap, 1366);
            // Copies into ARGB_8888, whatever format the decoder chose, before JPEG encoding;
            // false makes the copy immutable.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888,false);

            FileOutputStream b = null;
            try {
                b = new FileOutputStream(uploadFileNameString);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, b);
                b.close();
            }catch (FileNotFoundException e){
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
            }
            // Shown only after the JPEG is written, the reverse of the camera branch's order.
            pictureView.setImageBitmap(bitmap); //圖片重新呈現
        }
        // Called for every result, including ones this method ignored or returned early from.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Listener of switch for camera or photo album
     */
    protected RadioGroup.OnCheckedChangeListener switchButton = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            RadioButton checkedRadioButton = (RadioButton)group.findViewById(checkedId);
            if (checkedRadioButton == null || checkedId <= -1) return;

            if (checkedId == R.id.radioButtonR) {
                imgRelativeLayout.setOnClickListener(openCamera);
            }else {
                imgRelativeLayout.setOnClickListener(openPhoto);
            }
        }
    };

    /**
     * Same swap for a single CompoundButton: checked opens the camera, unchecked opens the
     * gallery.
     */
    private CompoundButton.OnCheckedChangeListener selectPhotoCamera = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) {
                imgRelativeLayout.setOnClickListener(openCamera);
            }else{
                imgRelativeLayout.setOnClickListener(openPhoto);
            }
        }
    };

    /**
     * 開啟相簿點擊事件
     */
    private View.OnClickListener openPhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, PHOTO);
        }
    };

    /**
     * From Android M the camera needs a runtime permission. When it is missing, the request's
     * answer arrives in onRequestPermissionsResult, which calls openCamera() on grant, so the
     * camera opens on either route.
     */
    protected View.OnClickListener openCamera = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(ApplicationContextUtil.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    ActivityCompat.requestPermissions(DCBeamActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_PERMISSIONS);
                }
            }else{
                openCamera();
            }
        }
    };

    /**
     * All six listeners clear every highlight first, because showSelectArea only paints the chosen
     * button and never resets the others.
     */
    protected View.OnClickListener selectArea1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            unSelectAllArea();
            area = 1;
            showSelectArea();
        }
    };
    protected View.OnClickListener selectArea2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            unSelectAllArea();
            area = 2;
            showSelectArea();
        }
    };
    protected View.OnClickListener selectArea3 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            unSelectAllArea();
            area = 3;
            showSelectArea();
        }
    };
    protected View.OnClickListener selectArea4 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            unSelectAllArea();
            area = 4;
            showSelectArea();
        }
    };
    protected View.OnClickListener selectArea5 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            unSelectAllArea();
            area = 5;
            showSelectArea();
        }
    };
    protected View.OnClickListener selectArea6 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            unSelectAllArea();
            area = 6;
            showSelectArea();
        }
    };

    /**
     * EXTRA_OUTPUT sends the camera's full-size image to the temp file rather than back in the
     * result intent, which is why onActivityResult reads from uploadTempString. From M a content
     * URI with read and write grants is passed; earlier versions get a file URI.
     */
    private void openCamera() {

        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Intent CameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Uri photoURI = FileProvider.getUriForFile(DCBeamActivity.this, mAuthority, new File(uploadTempString));

            CameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            CameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Besides the intent flags, grants the same read and write access on the URI to the
            // package named in this call.
            grantUriPermission("com.velnedor.hilearning_mobile_2", photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(CameraIntent, CAMERA);
        }else{
            CameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(uploadTempString)));
            startActivityForResult(CameraIntent, CAMERA);
        }
    }
    /**
     * 切換到IRS點擊事件
     */
    protected View.OnClickListener returnToIrs = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteBitmap();
            finish();
        }
    };

    /**
     * Paints only the button for the current area; any value outside 1 to 6 highlights nothing.
     */
    protected void showSelectArea(){
        switch (area){
            case 1:{
                cameraAreaButton1.setBackgroundResource(R.drawable.camera_area_button_select);
                cameraAreaButton1.setTextColor(lightGreen);
                break;
            }
            case 2:{
                cameraAreaButton2.setBackgroundResource(R.drawable.camera_area_button_select);
                cameraAreaButton2.setTextColor(lightGreen);
                break;
            }
            case 3:{
                cameraAreaButton3.setBackgroundResource(R.drawable.camera_area_button_select);
                cameraAreaButton3.setTextColor(lightGreen);
                break;
            }
            case 4:{
                cameraAreaButton4.setBackgroundResource(R.drawable.camera_area_button_select);
                cameraAreaButton4.setTextColor(lightGreen);
                break;
            }
            case 5:{
                cameraAreaButton5.setBackgroundResource(R.drawable.camera_area_button_select);
                cameraAreaButton5.setTextColor(lightGreen);
                break;
            }
            case 6:{
                cameraAreaButton6.setBackgroundResource(R.drawable.camera_area_button_select);
                cameraAreaButton6.setTextColor(lightGreen);
                break;
            }
        }
    }

    /**
     * Resets all six buttons to the plain background and white text, so a following showSelectArea
     * leaves exactly one highlighted.
     */
    private void unSelectAllArea(){
        cameraAreaButton1.setBackgroundResource(R.drawable.camera_area_button);
        cameraAreaButton1.setTextColor(white);

        cameraAreaButton2.setBackgroundResource(R.drawable.camera_area_button);
        cameraAreaButton2.setTextColor(white);

        cameraAreaButton3.setBackgroundResource(R.drawable.camera_area_button);
        cameraAreaButton3.setTextColor(white);

        cameraAreaButton4.setBackgroundResource(R.drawable.camera_area_button);
        cameraAreaButton4.setTextColor(white);

        cameraAreaButton5.setBackgroundResource(R.drawable.camera_area_button);
        cameraAreaButton5.setTextColor(white);

        cameraAreaButton6.setBackgroundResource(R.drawable.camera_area_button);
        cameraAreaButton6.setTextColor(white);
    }

    /**
     * For type_shared 1 the action is Page.Push, for 2 it is Beam.Push; under CORESERVICE any
     * other value stores the timestamp and name but uploads nothing. The blob name is timestamp,
     * member tag and "_1.jpg", e.g. 1234 and tag A7 give "1234_A7_1.jpg". Timestamp, name and
     * action are saved so onMqttDispatchSuccessful can build the push message once the upload
     * reports back.
     */
    public void uploadPicture(int type_shared){
        if(preferencesUtil.getConnectProtocol().equals("CORESERVICE")) {
            long timeStamp = System.currentTimeMillis();
            preferencesUtil.setTimeStamp(timeStamp);
            String uploadFileName = String.valueOf(timeStamp)+"_"+mqttPreferenceUtil.getMemberTag()+"_1.jpg";
            preferencesUtil.setUploadFileName(uploadFileName);
            if (type_shared == 1) {
                mqttPreferenceUtil.setAction("Page.Push");
                coreDispatcher.uploadtoBlod(uploadFileNameString, uploadFileName);
            } else if (type_shared == 2) {
                mqttPreferenceUtil.setAction("Beam.Push");
                coreDispatcher.uploadtoBlod(uploadFileNameString, uploadFileName);
            }
        }else {
            // This progress dialog is closed by deleteBitmap when onDispatchSuccessful or
            // onDispatchError runs.
            CommonDialogUtil.getInstance().displayCommonProgressDialog(this, R.string.sending);
            dcBeamDispatcher.uploadFile(area, uploadFileNameString, type_shared);
        }
    }

    /**
     * The status text is not read; any success clears the picture and shows the success hint.
     */
    @Override
    public void onDispatchSuccessful(String status) {
        deleteBitmap();
        WidgetUtil.getInstance().displayHintMessage(getResources().getString(R.string.upload_file_success), Gravity.CENTER);
    }

    @Override
    public void onDispatchError(Exception excepion) {
        deleteBitmap();
        WidgetUtil.getInstance().displayHintMessage(getResources().getString(R.string.upload_file_failure), Gravity.CENTER);
    }

    /**
     * Closes any progress dialog, empties the view, and deletes the upload JPEG, the pack file at
     * EBookUtilities.PackFileFullPath and the camera temp file, each only if it exists.
     */
    private void deleteBitmap(){
        CommonDialogUtil.getInstance().closeCommonProgressDialog();
        bitmap = null;
        pictureView.setImageBitmap(bitmap);
        File deleteFile = new File(uploadFileNameString);
        if (deleteFile.exists()) {
            deleteFile.delete();
        }
        File deleteFile2 = new File(EBookUtilities.PackFileFullPath);
        if (deleteFile2.exists()) {
            deleteFile2.delete();
        }
        File deleteFile3 = new File(uploadTempString);
        if (deleteFile3.exists()) {
            deleteFile3.delete();
        }
    }

    /**
     * Handles two stages. UPLOAD_SUCCESS, after the blob upload, builds a beam or page push
     * message from the saved action and hands it to uploadSuccess tagged BEAM_SUCCESS or
     * PAGE_SUCCESS. Those two statuses then show the success hint. Origin and new blob path are
     * both the saved upload name. The pack name is timestamp, tag and ".apack", e.g. 1234 and A7
     * give "1234_A7.apack". Other statuses are ignored.
     */
    @Override
    public void onMqttDispatchSuccessful(String status) {
        String newBlobPath = preferencesUtil.getUploadFileName();
        String newPackPath = preferencesUtil.getTimeStamp() + "_" + mqttPreferenceUtil.getMemberTag() + ".apack";
        String originBlobPath = preferencesUtil.getUploadFileName();
        switch (status) {
            case "UPLOAD_SUCCESS": {
                String mMsgId = UUID.randomUUID().toString();
                if (mqttPreferenceUtil.getAction().equals("Beam.Push")) {
                    String msg = CoreMessageFormatUtil.beamPush(mqttPreferenceUtil.getMemberTag(),mMsgId, originBlobPath, newBlobPath, newPackPath );
                    coreDispatcher.uploadSuccess("BEAM_SUCCESS",msg);
                } else if (mqttPreferenceUtil.getAction().equals("Page.Push")) {
                    LinkedHashMap<String, String> fileNamePath = new LinkedHashMap<String, String>();
                    fileNamePath.put(originBlobPath, newBlobPath);
                    String msg = CoreMessageFormatUtil.pagePush(mqttPreferenceUtil.getMemberTag(),mMsgId, "", fileNamePath, newPackPath, area);
                    coreDispatcher.uploadSuccess("PAGE_SUCCESS",msg);
                }
                // The picture and files are cleared here already, before the push message is
                // confirmed.
                deleteBitmap();
                break;
            }
            case "BEAM_SUCCESS":
            case "PAGE_SUCCESS": {
                deleteBitmap();
                WidgetUtil.getInstance().displayHintMessage(getResources().getString(R.string.upload_file_success), Gravity.CENTER);
                break;
            }
            // Shows a group-close dialog and leaves the current picture and files in place.
            case "GroupClose": {
                CheckConfirmUtil checkConfirmUtil = new CheckConfirmUtil(this);
                checkConfirmUtil.displayGroupCloseDialog();
                break;
            }
        }
    }

    @Override
    public void onMqttDispatchError(final Exception excepion) {
        // For a plain Exception, toString is "java.lang.Exception: " plus its message, so
        // stripping that prefix leaves the message; e.g. new Exception("UPLOAD_FAILED") gives
        // "UPLOAD_FAILED". Every other status is ignored.
        String status = excepion.toString().replaceAll("java.lang.Exception: ","");
        switch (status){
            case "UPLOAD_FAILED":{
                deleteBitmap();
                WidgetUtil.getInstance().displayHintMessage(getResources().getString(R.string.upload_file_failure), Gravity.CENTER);
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Acts only on this activity's request code, a non-empty result and CAMERA as the first
        // permission; a denial shows a hint instead of opening the camera.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS && grantResults.length > 0 && permissions[0].equals(Manifest.permission.CAMERA)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else
                WidgetUtil.getInstance().displayHintMessage(getResources().getString(R.string.camera_permission_denied), Gravity.CENTER);
        }
    }
}
