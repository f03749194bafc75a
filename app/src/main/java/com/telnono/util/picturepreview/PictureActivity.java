/*
 * Full-screen image viewer. The static start method packs picture URLs, captions, orientation,
 * start index and a save-icon flag into an Intent, and onCreate reads them back to set up a paged
 * view. A page listener keeps picPosition and the "n/total" title in step with the page shown. The
 * save icon downloads the URL at picPosition on a new thread, writes it under external storage or
 * the cache dir, and reports the result in a toast on the UI thread.
 */
package com.telnono.util.picturepreview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PictureActivity extends AppCompatActivity {

    public static final String PICTURE_LIST = "pictureList";
    public static final String CAPTION_LIST = "captionList";
    public static final String DIRECTION = "direction";
    public static final String POSITION = "position";
    public static final String ISSHOWSAVEICON = "isShowSaveIcon";

    private List<String> mPictureList;
    private List<String> mCaptionList;
    private loadDataThread loadDataThread;
    private LayoutInflater inflater;
    private TextView tv_title;
    private PhotoViewPager viewPager;

    private int position = 0;
    private int direction = 0;
    //是否显示保存按钮
    private int isShowSaveIcon = 0;
    //当前显示第几张图片
    private int picPosition = 0;

    /**
     * 必须将图片信息传进来
     *
     * @param context
     * @param direction      显示方向，1随传感器、2横屏、3竖屏、其他不变
     * @param pictures       图片链接地址
     * @param captionList    图片说明信息
     * @param position       当前点击的图片在图片链接地址列表中的位置索引；
     * @param isShowSaveIcon 是否显示保存按钮，1显示
     */
    public static void start(Context context, int direction, List<String> pictures, List captionList, int position, int isShowSaveIcon) {

        // Both lists are cast to ArrayList, so callers must pass ArrayList instances or the cast
        // throws ClassCastException.
        Intent intent = new Intent();
        intent.putStringArrayListExtra(PICTURE_LIST, (ArrayList<String>) pictures);
        intent.putStringArrayListExtra(CAPTION_LIST, (ArrayList<String>) captionList);
        intent.putExtra(DIRECTION, direction);
        intent.putExtra(POSITION, position);
        intent.putExtra(ISSHOWSAVEICON, isShowSaveIcon);
        intent.setClass(context, PictureActivity.class);
        // If a viewer is already in the task, the activities above it are cleared and that
        // instance is brought forward instead of a second one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_picture);
        //必须将图片信息传进来
        mPictureList = new ArrayList<>();
        mCaptionList = new ArrayList<>();

        // The default 4 is outside 1 to 3, so a missing extra leaves the orientation as it is.
        direction = getIntent().getIntExtra(DIRECTION, 4);
        // These replace the empty lists built just above; without the picture extra mPictureList
        // is null, and the later size() calls throw NullPointerException, so the extra is
        // required.
        mPictureList = getIntent().getStringArrayListExtra(PICTURE_LIST);
        mCaptionList = getIntent().getStringArrayListExtra(CAPTION_LIST);
        position = getIntent().getIntExtra(POSITION, 0);
        isShowSaveIcon = getIntent().getIntExtra(ISSHOWSAVEICON, 0);

        //根据要求修改屏幕显示
        if (direction == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else if (direction == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (direction == 3) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        inflater = LayoutInflater.from(this);

        viewPager = findViewById(R.id.preview_pager);
        tv_title = findViewById(R.id.picture_title);
        ImageView downloadIcon = findViewById(R.id.iv_download);

        // Only the value 1 shows the icon; any other value hides it, but the click listener is
        // still attached.
        if (isShowSaveIcon == 1) {
            //显示保存按钮
            downloadIcon.setVisibility(View.VISIBLE);
        } else {
            //不显示保存按钮
            downloadIcon.setVisibility(View.GONE);
        }

        //点击保存图片
        downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page listener updates picPosition, so this saves the page shown now, not the
                // one first opened.
                savePic(mPictureList.get(picPosition));
            }
        });

        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //默认显示几张图片
        MyImageAdapter imageAdapter = new MyImageAdapter(mPictureList, this);
        viewPager.setAdapter(imageAdapter);
        //显示点击的图片
        viewPager.setCurrentItem(position);
        // picPosition must match the first page so that saving works before any swipe; the title
        // is 1-based, so position 0 of 3 pictures reads 1/3.
        picPosition = position;
        //显示页码
        tv_title.setText((position + 1) + "/" + mPictureList.size());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            //页面选择响应函数
            @Override
            public void onPageSelected(int position) {

                //记录当前显示第几张图片
                tv_title.setText((position + 1) + "/" + mPictureList.size());
                // The callback parameter hides the field of the same name, hence the qualified
                // PictureActivity.this.
                PictureActivity.this.picPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        setStatusBarColor(Color.BLACK);
    }


    /**
     * 保存当前图片
     *
     * @param url
     */
    private void savePic(String url) {
        // Each click starts its own thread; the field holds only the latest one.
        loadDataThread = new loadDataThread(url);
        loadDataThread.start();
    }

    public class loadDataThread extends Thread {
        private String path;

        public loadDataThread(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            // Exceptions that showLoadingImage does not catch itself, such as runtime ones, are
            // only logged here, so no toast appears for them.
            try {
                //下载网络图片
                showLoadingImage(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the download thread, so network and file work stay off the main thread; every toast
     * is posted with runOnUiThread because toasts must be shown from the main thread.
     */
    public void showLoadingImage(String urlPath) {
        try {
            URL url = new URL(urlPath);

            // The file name is the current time in milliseconds plus .png, such as 12345.png,
            // whatever the image's real format.
            final String filePath = createDir(this, System.currentTimeMillis() + ".png", "/APP");

            byte[] buffer = new byte[1024 * 8];
            int len = 0;
            //通过输入流获取图片数据
            try (BufferedInputStream bis = new BufferedInputStream(url.openStream());

                 BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {

                // read returns -1 at end of stream; only the len bytes just read are written,
                // because the rest of the buffer may still hold data from an earlier pass.
                while ((len = bis.read(buffer)) > -1) {
                    bos.write(buffer, 0, len);
                }
                bos.flush();
            }

            // Reached only if the copy finished without an IOException; try-with-resources has
            // already closed both streams.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The media-scan broadcast asks the system to index the new file so it appears
                    // in the gallery.
                    Toast.makeText(PictureActivity.this, "保存成功\n" + filePath, Toast.LENGTH_SHORT).show();
                    //通知系统相册刷新
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
                }
            });

        } catch (final IOException e) {

            // MalformedURLException is an IOException, so a bad URL also ends here and shows the
            // failure toast with its message.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PictureActivity.this, "保存失败" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            e.printStackTrace();
        }


    }

    /**
     * Creates the directory on disk but not the file itself. subdir is appended to the parent path
     * as it stands, so it must begin with a slash. With "/APP" and external storage at
     * /storage/emulated/0, the result is /storage/emulated/0/APP/filename. An empty or null subdir
     * falls back to /PictureSelector.
     */
    public static String createDir(Context context, String filename, String subdir) {
        String path = null;

        File parent;
        // External storage is used only when it is mounted; otherwise the app's own cache dir is
        // used.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            parent = Environment.getExternalStorageDirectory();
        } else {
            parent = context.getCacheDir();
        }

        if (!TextUtils.isEmpty(subdir)) {
            parent = new File(parent.getAbsolutePath() + subdir);
        } else {
            parent = new File(parent.getAbsolutePath() + "/PictureSelector");
        }


        if (!parent.exists()) {
            parent.mkdirs();
        }
        path = parent + "/" + filename;

        return path;
    }


    //设置状态栏颜色
    public void setStatusBarColor(int statusColor) {
        Window window = getWindow();
        //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //取消设置透明状态栏,使 ContentView 内容不再覆盖状态栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        //设置状态栏颜色
        window.setStatusBarColor(statusColor);
    }

}
