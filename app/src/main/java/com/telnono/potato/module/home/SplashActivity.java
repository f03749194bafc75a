/*
 * Runs the launch screen. Once the function parameters are read, it may first ask for consent to
 * the user agreement and privacy policy. It then starts a short skip countdown and, alongside it,
 * a two-step network chain: fetch an app secret, then use that secret to sign a hot-update query.
 * mFetchSecretStatus is the state both paths share. goIndexPage, called by the countdown or by a
 * skip tap, navigates only after the chain has set the status to 1, and the chain calls
 * goIndexPage itself if it finishes after the skip view was hidden. A failure anywhere in the
 * chain sets -1, and goIndexPage then restarts the chain one second later.
 */
package com.telnono.potato.module.home;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.ScreenUtils;
import com.liys.dialoglib.LDialog;
import com.telnono.architecture.network.ApiClient;
import com.telnono.architecture.network.NetworkScheduler;
import com.telnono.architecture.network.ResponseException;
import com.telnono.example.network.ApiResponse;
import com.telnono.example.network.ApiService;
import com.telnono.potato.App;
import com.telnono.potato.R;
import com.telnono.potato.activity.WebViewActivity;
import com.telnono.potato.base.BaseActivity;
import com.telnono.potato.data.api.ApiBuilder;
import com.telnono.potato.data.api.AppSecretApi;
import com.telnono.potato.data.model.AppSecret;
import com.telnono.potato.data.model.ComplianceBean;
import com.telnono.potato.data.model.GuideBean;
import com.telnono.potato.data.model.HotUpdateInfo;
import com.telnono.potato.module.hotupdate.FunctionHelper;
import com.telnono.potato.module.hotupdate.HotUpdate;
import com.telnono.potato.util.PrefUtils;
import com.telnono.potato.util.StringUtils;
import com.telnono.util.tool.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity {
    private static final String TAG = "SplashActivity";

    @BindView(R.id.tv_skip)
    TextView mTvSkip;

    /**
     * Seconds left on the skip countdown. Each tick shows the value and then decrements it, and
     * the tick that finds 0 navigates. Starting from 1, ticks run at 0 s (shows 1) and at 1 s
     * (shows 0, then navigates).
     */
    private int count = 1;
    /**
     * Shared by the countdown and by the one-shot retry in goIndexPage, so cancelTimer stops
     * whichever of them is pending.
     */
    private Timer mTimer = null;
    private int mFetchSecretStatus = 0; // 0：请求secret中，-1：请求失败，1：请求成功
    /**
     * Set only by showUpdateProgressDialog, so both stay null unless a forced update began; the
     * download callbacks check for null before using them.
     */
    private ProgressBar mProgressBar;
    private AlertDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        ButterKnife.bind(this);
        // checkCompliance runs as the callback of read rather than directly, so the consent check
        // and all startup work after it begin from that callback.
        FunctionHelper.Companion.getInstance().read(() -> checkCompliance());
    }

    private void splash() {
        // count starts at 1 and only the timer lowers it, so the countdown starts here; the else
        // branch hides the skip view outright.
        if (count > 0) {
            startTimer();
        } else {
            mTvSkip.setVisibility(View.GONE);
        }
    }

    private void checkCompliance() {
        boolean isAgreeCompliance = PrefUtils.getEnablePolicy(this);
        ComplianceBean complianceBean = FunctionHelper.Companion.getInstance().getOnlineFunParam(FunctionHelper.FUN_COMPLIANCE, ComplianceBean.class);
        // The dialog appears only if consent was not stored before, the compliance parameter
        // exists, and at least one of its two links is non-empty; otherwise startup continues at
        // once. When the dialog is shown, startup resumes from its click handler instead of from
        // here.
        if (!isAgreeCompliance && complianceBean != null && (!TextUtils.isEmpty(complianceBean.getPrivacyUrl()) || !TextUtils.isEmpty(complianceBean.getUserUrl()))) {
            showComplianceDialog(complianceBean);
            PrefUtils.setAppFirstRun(this, false);
            return;
        }
        splash();
        getSecret();
    }

    private void showComplianceDialog(ComplianceBean complianceBean) {
        LDialog dialog = new LDialog(this, R.layout.dialog_protocol);
        dialog.with()
                .setMaskValue(0.8f)
                .setGravity(Gravity.BOTTOM)
                .setBgColor(Color.TRANSPARENT)
                .setWidthPX(ScreenUtils.getScreenWidth())
                .setAnimationsStyle(R.style.dialog_translate)
                .setOnClickListener((v, dialog1) -> {
                    int id = v.getId();
                    // Agree and disagree both dismiss the dialog and continue startup; the only
                    // difference is the policy flag that gets stored.
                    if (id == R.id.tv_agree || id == R.id.tv_disagree) {
                        dialog.dismiss();
                        PrefUtils.setEnablePolicy(this, id == R.id.tv_agree);
                        splash();
                        getSecret();
                    }
                }, R.id.tv_agree, R.id.tv_disagree)
                .show();
        dialog.setCanceledOnTouchOutside(false);
        TextView content = (TextView) dialog.getView(R.id.tv_content);
        // offsets of the two links inside the notice text
        int positionA = getString(R.string.app_name).length() + 10;
        int positionB = positionA + 7;
        SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.user_agreement_notice, getString(R.string.app_name)));
        ClickableSpan userAgreement = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 用户协议
                WebViewActivity.startActivity(SplashActivity.this, complianceBean.getUserUrl(), "用户协议");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.theme_blue));
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan privacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 隐私政策
                WebViewActivity.startActivity(SplashActivity.this, complianceBean.getPrivacyUrl(), "隐私政策");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.theme_blue));
                ds.setUnderlineText(false);
            }
        };
        // With a four-character app name, positionA is 14 and the first link covers [14, 20);
        // positionB is 21 and the second covers [21, 27). The offsets depend on the layout of the
        // formatted notice string, so changing that resource means changing these numbers.
        builder.setSpan(userAgreement, positionA, positionA + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(privacyPolicy, positionB, positionB + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what routes taps to the ClickableSpans; without it the links are
        // coloured but cannot be tapped.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setText(builder);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown or a pending retry, so neither calls goIndexPage nor getSecret after
        // the activity is destroyed.
        cancelTimer();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            // Skipping early still goes through goIndexPage. While the status is 0 it only hides
            // the skip view, and the fetch chain then navigates on completion because the view is
            // no longer shown.
            case R.id.tv_skip:
                goIndexPage();
                break;

            default:
                break;
        }
    }

    private void startTimer() {
        mTimer = new Timer();
        // With delay 0 and period 1000 ms, the first tick runs immediately. The body is posted to
        // the UI thread because it touches views.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    mTvSkip.setText(count + "s 跳过");
                    if (count == 0) {
                        goIndexPage();
                    } else {
                        count--;
                    }
                });
            }
        }, 0, 1000);
    }

    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void goIndexPage() {
        // Cancelling first stops the countdown from calling here again. Making the skip view
        // INVISIBLE is what later tells the fetch callbacks, through isShown, that the countdown
        // is over and they must navigate themselves.
        cancelTimer();
        mTvSkip.setVisibility(View.INVISIBLE);
        // Status 0 (still fetching) matches neither branch, so nothing happens until a fetch
        // callback calls this method again.
        if (mFetchSecretStatus == 1) {
            GuideBean guideBean = FunctionHelper.Companion.getInstance().getOnlineFunParam(FunctionHelper.FUN_GUIDE, GuideBean.class);
            ArrayList<String> urlList = null;
            // urlList is non-null exactly when guideBean is, so the size check below only runs on
            // a real list; entries with empty image URLs are dropped.
            if (guideBean != null) {
                urlList = new ArrayList<>();
                for (int i = 0; i < guideBean.getImgList().size(); i++) {
                    if (!TextUtils.isEmpty(guideBean.getImgList().get(i).getImgUrl())) {
                        urlList.add(guideBean.getImgList().get(i).getImgUrl());
                    }
                }
            }
            // The guide is shown only if it is enabled, its versionCode differs from the stored
            // one, and at least one image URL is left. For example, stored 3, online 4 and two
            // URLs opens GuideActivity, while stored 4 goes to IndexActivity.
            if (guideBean != null && FunctionHelper.Companion.getInstance().isGuideEnable()
                    && guideBean.getVersionCode() != PrefUtils.getGuideVersionCode(this)
                    && urlList.size() >= 1) { // 引导页
                Intent intent = new Intent(this, GuideActivity.class);
                intent.putExtra("versionCode", guideBean.getVersionCode());
                intent.putStringArrayListExtra("guidePic", urlList);
                startActivity(intent);
                finish();
            } else {
                startActivity(new Intent(this, IndexActivity.class));
                finish();
            }
        } else if (mFetchSecretStatus == -1 && !isFinishing()) {
            // One second apart, so a failing server or network is not asked again at once, and
            // not at all once the screen is left.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getSecret();
                }
            }, 1000);
        }
    }

    /**
     * Posts the app key and device id as JSON. On success the secret is stored on the App instance
     * and getHotUpdateInfo starts, which signs with that secret, so the two requests must run in
     * this order. The status stays 0 until the second request settles.
     */
    private void getSecret() {
        ((ApiService) ApiClient.Companion.getService())
                .getSecret(new AppSecretApi("YOUR_APP_KEY", PrefUtils.getDeviceId(this)).toJsonString())
                .compose(NetworkScheduler.INSTANCE.compose())
                .subscribe(new ApiResponse<AppSecret>() {
                    @Override
                    public void onFailure(ResponseException e) {
                        // Status -1 makes goIndexPage retry the secret request a second later.
                        mFetchSecretStatus = -1;
                        runOnUiThread(SplashActivity.this::goIndexPage);
                    }

                    @Override
                    public void onSuccess(AppSecret result) {
                        App.Companion.getInstance().appSecret = result.getAppSecret();
                        getHotUpdateInfo();
                    }
                });
    }

    private void getHotUpdateInfo() {
        String jsonParam = ApiBuilder.Companion.addParam("app_key", "YOUR_APP_KEY")
                .addParam("app_type", 1L)
                .addParam("version_code", AppUtils.getAppVersionCode(this))
                .toJsonString();
        // The string signed is the method-name prefix followed by the JSON body. The HMAC-MD5 key
        // is the fetched secret.
        String sign = "com.telnono.appframe.AppBaseInfo.hotInfoGetV2" + jsonParam;
        // appSecret here is the value that getSecret's onSuccess stored just before calling this
        // method.
        String signature = StringUtils.hmacMD5(sign, App.Companion.getInstance().appSecret);
        ((ApiService) ApiClient.Companion.getService())
                .getHotUpdateInfo(signature, PrefUtils.getDeviceId(this), jsonParam)
                .compose(NetworkScheduler.INSTANCE.compose())
                .subscribe(new ApiResponse<List<HotUpdateInfo>>() {
                    @Override
                    public void onFailure(ResponseException e) {
                        // A hot-update failure also sets -1, so the retry in goIndexPage restarts
                        // from getSecret rather than from this request.
                        mFetchSecretStatus = -1;
                        runOnUiThread(SplashActivity.this::goIndexPage);
                    }

                    @Override
                    public void onSuccess(List<HotUpdateInfo> result) {
                        // An empty or null list means nothing to download, so the chain is done.
                        // It navigates here only if the skip view is already hidden; while the
                        // view is still shown, the countdown's own goIndexPage call will find
                        // status 1.
                        if (result == null || result.size() <= 0) {
                            mFetchSecretStatus = 1;
                            if (!mTvSkip.isShown()) {
                                runOnUiThread(SplashActivity.this::goIndexPage);
                            }
                            return;
                        }
                        // Only the first entry is used, and versionStatus 0 marks a forced update.
                        // The blocking progress dialog appears only when the update is forced and
                        // the HTML is not already the latest.
                        boolean isForceUpdate = result.get(0).getVersionStatus() == 0;
                        HotUpdate.Companion.getInstance().setHotUpdateInfo(result.get(0));
                        if (!HotUpdate.Companion.getInstance().isHtmlLatest() && isForceUpdate) {
                            showUpdateProgressDialog();
                        }
                        // onSuccess and onError both set status 1, so a failed download never
                        // holds up startup.
                        HotUpdate.Companion.getInstance().syncUpdate(isForceUpdate, new HotUpdate.OnDownloadListener() {
                            @Override
                            public void onProgress(int progress) {
                                // Null when no forced-update dialog was shown.
                                if (mProgressBar != null) {
                                    mProgressBar.setProgress(progress);
                                }
                            }

                            @Override
                            public void onSuccess() {
                                mFetchSecretStatus = 1;
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }
                                if (!mTvSkip.isShown()) {
                                    runOnUiThread(SplashActivity.this::goIndexPage);
                                }
                            }

                            @Override
                            public void onError() {
                                mFetchSecretStatus = 1;
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }
                                if (!mTvSkip.isShown()) {
                                    runOnUiThread(SplashActivity.this::goIndexPage);
                                }
                            }
                        });
                    }
                });
    }

    private void showUpdateProgressDialog() {
        View customView = LayoutInflater.from(this).inflate(R.layout.dialog_upgrade_progress, null);
        mProgressDialog = new AlertDialog
                .Builder(this)
                .setView(customView)
                .show();
        mProgressBar = customView.findViewById(R.id.pb_upgrade);
        // Not cancelable, so the user cannot dismiss it; it closes only from the syncUpdate
        // listener's onSuccess or onError.
        mProgressDialog.setCancelable(false);
    }
}
