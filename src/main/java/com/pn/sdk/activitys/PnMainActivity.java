/*
 * Hosts the SDK's screens in one activity. onCreate reads the intent's "type" extra and shows one
 * matching fragment through a new SingleFragmentManager bound to frameLayout, passing a Bundle
 * with a page url and selected intent extras. With no matching type, a data Uri whose scheme is
 * "pnsdk" is handled as a deep link: the app's launch intent is started, a purchase request may be
 * broadcast, and the task is finished. Any other intent falls through to the login page. While the
 * activity is resumed, a receiver reports sign-in to DataHelper. Back presses go first to
 * PnBackHandlerHelper and then to onBackEvent, which may confirm quitting, step the web view back
 * or finish the activity.
 */
package com.pn.sdk.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pn.sdk.PnSDK;
import com.pn.sdk.R;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnAppReviewFragment;
import com.pn.sdk.fragment.PnLoginFragment;
import com.pn.sdk.fragment.PnNavigateFragment;
import com.pn.sdk.fragment.PnPaymentFragment;
import com.pn.sdk.fragment.PnRequestLoginFragment;
import com.pn.sdk.fragment.PnServiceFragment;
import com.pn.sdk.fragment.PnStorereviewFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.PnWebviewFragment;
import com.pn.sdk.fragment.SingleFragmentManager;
import com.pn.sdk.fragment.backHandler.PnBackHandlerHelper;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.List;
import java.util.Map;

/**
 * SDK 主界面 activity , 根据 intent 中的 type 加载对应的 fragment
 *
 */
public class PnMainActivity extends BaseActivity {

    /**
     * Container passed to every SingleFragmentManager created here. The close button finds the
     * current fragment by this container's id.
     */
    FrameLayout  frameLayout;
    RelativeLayout btnLayout;
    Button backBtn;
    Button closeBtn;

    private final String TAG = "PnSDK PnMainActivity";

    /**
     * Receiver currently registered by this activity. registBroadcast replaces it and onDestroy
     * unregisters it, so this field holds at most one receiver.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * 跳转类型 , 由 intent 的 "type" 传入:
     * pnpaymentfragment --> type:"payment"
     * pnservicefragment --> type:"openService"
     * pnnavigatefragment --> type:"userCenter/bugReport"
     * pnstorereviewfragment--> type:"storereview"
     */
    /**
     *  访问 user center /bug report 跳转类型
     */
    public static final String TYPE_USERCENTER   = "userCenter";
    public static final String TYPE_BUGREPORT    = "bugReport";

    /**
     *  打开 service 跳转类型
     */
    public static final String TYPE_OPEN_SERVICE = "openService";

    /**
     *  request payment 跳转类型
     */
    public static final String TYPE_PAYMENT = "payment";

    /**
     *  store review 跳转类型
     */
    public static final String TYPE_STOREREVIEW = "storereview";

    /**
     *  request open app review
     */
    public static final String TYPE_APP_REVIEW = "appreview";


    /**
     *  打开指定 url 跳转类型
     */
    public static final String TYPE_OPEN_URL = "openUrl";

    /**
     * Type that opens the provider login page, forwarding the intent's provider, openid and extra
     * extras.
     */
    public static final String TYPE_REQUEST_LOGIN = "requestLogin";

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.pn_activity_main);

        frameLayout     = findViewById(R.id.frameLayout);
        btnLayout       = findViewById(R.id.btnLayout);
        backBtn         = findViewById(R.id.backBtn);
        closeBtn        = findViewById(R.id.closeBtn);

        // Each listener is attached only if its button was found in the layout.
        if(null != backBtn){
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PnLog.d(TAG,"点击返回按钮");
                    // 模拟返回键 , 回退
                    onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                }
            });
        }

        if(null != closeBtn) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    JsUtils.executeMain(new Runnable() {
                        @Override
                        public void run() {

                            // Takes whichever fragment occupies the container now. Only a
                            // BaseFragment is closed, because only it exposes the
                            // SingleFragmentManager that removes it.
                            Fragment curFragment = getSupportFragmentManager().findFragmentById(R.id.frameLayout);

                            if (null == curFragment) {
                                PnLog.e(TAG, "curFragment is null , return!");
                            } else if (curFragment instanceof BaseFragment) {

                                BaseFragment baseFragment = (BaseFragment) curFragment;
                                PnLog.v(TAG, "closeBtn , close start...");
                                SingleFragmentManager singleFragmentManager = baseFragment.getSingleFragmentManager();
                                if (null != singleFragmentManager) {
                                    PnLog.d(TAG, "closeBtn ," + " 关闭 Fragment: " + baseFragment + "before, fragments num:" + singleFragmentManager.getFragmentNum());
                                    singleFragmentManager.removeFragment(baseFragment);
                                    PnLog.d(TAG, "closeBtn , " + "after, fragments num:" + singleFragmentManager.getFragmentNum());
                                    // If removing this fragment leaves the manager with zero
                                    // fragments, the activity is closed instead of leaving an
                                    // empty container.
                                    if (singleFragmentManager.getFragmentNum() == 0) {
                                        PnLog.v(TAG, "closeBtn , " + "close 关闭页面");
                                        singleFragmentManager.finishActivity();
                                    }
                                }
                                PnLog.d(TAG, "closeBtn , close end.");
                            } else {
                                PnLog.e(TAG, "curFragment is not BaseFragment , return!");
                            }
                        }
                    });
                }
            });
        }

        // The first type that matches shows its fragment and returns. The deep-link path and the
        // login fallback therefore run only for a missing or unknown type. TextUtils.equals
        // accepts a null type, which matches no constant. For example, "bugReport" reaches
        // initNavigateFragment, which forwards the same type in its bundle.
        Intent intent = getIntent();
        if(null != intent){
            String type = intent.getStringExtra("type");
            // 支付
            if(TextUtils.equals(type,TYPE_PAYMENT)){
                initPaymentFragment();
                return;
            }
            // 个人中心 / bug report
            if(TextUtils.equals(type,TYPE_USERCENTER) || TextUtils.equals(type,TYPE_BUGREPORT)){
                initNavigateFragment();
                return;
            }
            // open service
            if(TextUtils.equals(type,TYPE_OPEN_SERVICE)){
                initServiceFragment();
                return;
            }
            // store review
            if(TextUtils.equals(type,TYPE_STOREREVIEW)){
                initStorereviewFragment();
                return;
            }
            if(TextUtils.equals(type,TYPE_APP_REVIEW)){
                initAppReviewFragment();
                return;
            }
            if(TextUtils.equals(type,TYPE_REQUEST_LOGIN)){
                requestLoginFragment();
                return;
            }
            if(TextUtils.equals(type,TYPE_OPEN_URL)){
                openUrlFragment();
                return;
            }

            // The data string is only logged. The Uri below drives the deep-link handling.
            String dataString = intent.getDataString(); //获得url
            PnLog.d(TAG,"--dataString--: " + dataString);
            Uri uri = intent.getData(); // 获得uri , 可能为空

            if(null != uri){
                String scheme = uri.getScheme();  // 获得scheme
                String host = uri.getHost(); // 获得host
                PnLog.d(TAG,"--scheme--: " + scheme);
                PnLog.d(TAG,"--host--: " + host);

                if(TextUtils.equals(scheme,"pnsdk")){
                    PnLog.d(TAG,"start launchIntent by deeplink!");

                    // The app's own launcher screen is started before parseAction runs.
                    // finishAffinity then closes this activity together with the activities below
                    // it in the task that share its affinity, and no SDK fragment is shown.
                    PackageManager pm = getPackageManager();
                    Intent launchIntent= pm.getLaunchIntentForPackage(getPackageName());
                    startActivity(launchIntent);

                    parseAction(uri.toString());
                    finishAffinity();
                    return;
                }
            }
        }



        // Reached with a null intent, an unknown type, no Uri or a Uri that is not "pnsdk". In
        // each case the login page is shown.
        initLoginFragment();
    }

    // uri 形如 pnsdk://host?action=purchaseIntent&productIdentifier=xxx
    //action 判断是否为 purchaseIntent , productIdentifier 确定 productid
    private void parseAction(String uriStr){

        // Takes the full deep-link string built from the Uri in onCreate.
        PnLog.v(TAG,"**--parseAction()--**");

        if(TextUtils.isEmpty(uriStr)){
            PnLog.d(TAG, "parseAction,uriStr is empty,return");
            return;
        }

        // This substring test only rejects strings that lack either name anywhere. The real query
        // values are read below and may still be null.
        if(!(uriStr.contains("action") && uriStr.contains("productIdentifier"))){
            PnLog.d(TAG, "parseAction,uriStr not contains action or productIdentifier,return");
            return;
        }

        Uri uri = Uri.parse(uriStr);
        String action = uri.getQueryParameter("action");
        String productIdentifier = uri.getQueryParameter("productIdentifier");
        PnLog.d(TAG, "parseAction: " + "action= " + action + " productIdentifier: " + productIdentifier);

        // Only the purchaseIntent action broadcasts. The productid extra carries productIdentifier
        // as parsed, which may be null. The broadcast goes through PnApplication.mPnApplication
        // rather than this activity, which finishAffinity closes right after this method returns.
        if(TextUtils.equals(action,"purchaseIntent")){
            PnLog.v(TAG,"sendBroadcast ACTION_REQUEST_PAYMENT");
            Intent intent = new Intent("PnSDKRequestPaymentNotification");
            intent.putExtra("productid", productIdentifier);
            PnApplication.mPnApplication.sendBroadcast(intent);
        }else{
            PnLog.d(TAG,"action !equals  purchaseIntent");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // 监听登录/登出通知 , 已登录时通知 DataHelper
        registBroadcast(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String type = intent.getAction();
                if(TextUtils.equals(type,"PnSDKPassportNotification")){
                    Map<String, Object> accountInfo = PnSDK.getAccountInfo();
                    // Sign-in is reported only when PnSDK returns account info. A null map makes
                    // the notification a no-op.
                    if(null != accountInfo){
                        DataHelper.didSignIn(PnMainActivity.this);
                    }
                }
            }
        });
    }

    /**
     * Called on every onResume. The previous receiver is unregistered first, because otherwise
     * each resume would add another receiver and one notification could call DataHelper.didSignIn
     * several times.
     */
    private void registBroadcast(BroadcastReceiver broadcastReceiver){
        PnLog.d(TAG, "registBroadcast.");
        // 先注销上一次注册的 receiver , 避免重复注册
        if(null != mBroadcastReceiver){
            unregisterReceiver(mBroadcastReceiver);
        }
        mBroadcastReceiver = broadcastReceiver;
        IntentFilter filter = new IntentFilter();
        // The only action this receiver listens for, matching the check in onResume's receiver.
        filter.addAction("PnSDKPassportNotification");
        registerReceiver(mBroadcastReceiver, filter);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 第三方登录的返回结果
        GoogleHelper.onActivityResult(this, requestCode, resultCode, data);
        // Every result goes to both helpers in this order, whatever its requestCode.
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the receiver last registered in onResume.
        if(null != mBroadcastReceiver){
            PnLog.d(TAG,"unregisterReceiver mBroadcastReceiver");
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    //-------布局-----初始化布局------初始化---初始化布局-------------

    /** 跳转到支付界面 */
    private void  initPaymentFragment() {

        // The page url is fixed. product, srvid, nonce and extra are copied straight from the
        // intent, so a missing extra is stored as null.
        Bundle bundle = new Bundle();
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/delivery.html");
        bundle.putString("product",getIntent().getStringExtra("product"));
        bundle.putString("srvid",getIntent().getStringExtra("srvid"));
        bundle.putString("nonce",getIntent().getStringExtra("nonce"));
        bundle.putString("extra",getIntent().getStringExtra("extra"));
        // Each init method builds its own SingleFragmentManager over the same container and shows
        // exactly one fragment class.
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnPaymentFragment.class, bundle, false);
    }

    /** 跳转到评分界面  */
    private void initStorereviewFragment() {

        Bundle bundle = new Bundle();
        // Store review passes only the page url, with no intent extras.
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/storereview.html");
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnStorereviewFragment.class, bundle, false);
    }

    private void initAppReviewFragment(){
        PnLog.v(TAG,"initAppReviewFragment()");
        Bundle bundle = new Bundle();
        // Uses the same page as store review, but also forwards srvid, nickname, version and
        // extra, and shows PnAppReviewFragment.
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/storereview.html");
        bundle.putString("srvid",getIntent().getStringExtra("srvid"));
        bundle.putString("nickname",getIntent().getStringExtra("nickname"));
        bundle.putString("version",getIntent().getStringExtra("version"));
        bundle.putString("extra",getIntent().getStringExtra("extra"));


        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnAppReviewFragment.class, bundle, false);
    }

    /** 跳转到 user center */
    private void  initNavigateFragment() {

        Bundle bundle = new Bundle();
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/navigate.html");
        // The original type is forwarded so the page receives userCenter or bugReport unchanged.
        bundle.putString("type", getIntent().getStringExtra("type"));
        bundle.putString("srvid", getIntent().getStringExtra("srvid") );
        bundle.putString("nickname", getIntent().getStringExtra("nickname"));
        bundle.putString("version", getIntent().getStringExtra("version"));
        bundle.putString("extra",getIntent().getStringExtra("extra"));

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnNavigateFragment.class, bundle, false);
    }


    /** 跳转到 service 界面 */
    private void  initServiceFragment() {

        Bundle bundle = new Bundle();
        // Shares the navigate page with user center, but forwards name instead of srvid, nickname
        // and version.
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/navigate.html");
        bundle.putString("type", getIntent().getStringExtra("type"));
        bundle.putString("name", getIntent().getStringExtra("name") );
        bundle.putString("extra",getIntent().getStringExtra("extra"));

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnServiceFragment.class, bundle, false);
    }


    /** 跳转到登录界面 */
    private void  initLoginFragment() {
        Bundle bundle = new Bundle();

        // Default page, reached through the fallback at the end of onCreate.
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/main.html");

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnLoginFragment.class, bundle, false);
    }


    private void requestLoginFragment(){
        PnLog.v(TAG,"requestLoginFragment");
        Bundle bundle = new Bundle();
        // Forwards provider, openid and extra with the provider page url.
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/android_provider.html");
        bundle.putString("provider",getIntent().getStringExtra("provider"));
        bundle.putString("openid",getIntent().getStringExtra("openid"));
        bundle.putString("extra",getIntent().getStringExtra("extra"));


        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnRequestLoginFragment.class, bundle, false);
    }

    private void openUrlFragment(){
        PnLog.v(TAG,"openUrlFragment");

        // The url comes unchanged from the openUrl extra and is null if the extra is absent.
        String openUrl = getIntent().getStringExtra("openUrl");
        PnLog.v(TAG,"openUrlFragment , openUrl: " + openUrl);

        Bundle bundle = new Bundle();
        bundle.putString("url", openUrl);

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnWebviewFragment.class, bundle, false);
    }



    // 返回键先交给 fragment 处理 , 未处理时再由 onBackEvent 处理 , 都未处理才走默认返回
    @Override
    public void onBackPressed() {
        // The default back behaviour runs only when neither the helper nor onBackEvent reports the
        // press as handled.
        if (!PnBackHandlerHelper.handleBackPress(this)) {
            if(!onBackEvent()){
                super.onBackPressed();
            }
        }
    }

    private boolean onBackEvent() {
        // Returns true only when the press was consumed, by the quit dialog or a web view step
        // back. It returns false otherwise, even after calling finish(), so onBackPressed then
        // runs its default behaviour as well.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments(); // 得到fragment栈中所有的fragment
        if (null != fragmentList && fragmentList.size() > 0) {
            // The last fragment in the manager's list is treated as the one on screen.
            Fragment currentFragment = fragmentList.get((fragmentList.size()) - 1);    // 获取当前fragment
            if (null != currentFragment && currentFragment.isVisible() && currentFragment instanceof BaseFragment) {

                // 等待界面 , 询问是否退出游戏
                if(TextUtils.equals(currentFragment.getClass().getName(), PnWaitFragment.class.getName())){
                    askExitGame();
                    return true;
                }

                PnLog.d(TAG,"onKeyDown: currentFragment: " + currentFragment.getClass().getName());
                // The login page and every other page get the same check: with the close button
                // hidden, back asks to quit instead of navigating.
                if(TextUtils.equals(currentFragment.getClass().getName(),PnLoginFragment.class.getName())){    // 登录界面
                    if(((BaseFragment) currentFragment).isHiddenClose()){    // 隐藏了关闭按钮 , 询问是否退出游戏
                        askExitGame();
                        return true;
                    }
                }
                else{
                    if(((BaseFragment) currentFragment).isHiddenClose()){    // 其他页面隐藏了关闭按钮 , 询问是否退出游戏
                        askExitGame();
                        return true;
                    }
                }



                PnWebView pnWebView = ((BaseFragment) currentFragment).getPnWebview();
                // 如果webview可以返回  ,回退
                if(pnWebView.canGoBack()){
                    PnLog.d(TAG, "pnWebView canGoBackOrForward(-1): " + pnWebView.canGoBackOrForward(-1));
                    pnWebView.goBack();
                    PnLog.d(TAG, "pnWebView canGoBackOrForward(-1): " + pnWebView.canGoBackOrForward(-1));
                    if(pnWebView.canGoBackOrForward(-1)){   // 回退后仍可继续回退 , 本次已处理
                        return true;
                    }
                    else{   // 回退到了第一页 , 显示该页 , 本次已处理
                        PnLog.d(TAG, "pnWebView can not GoBack -1 , back to the first page! ");
                        return true;
                    }
                }
                else {      // 如果webview不可以返回  ,退出页面
                    PnLog.d(TAG, "pnWebView can not GoBack!");
                    //结束当前activity
                    if(getSupportFragmentManager().getBackStackEntryCount() == 1 || fragmentList.size() == 1) {  // 只剩一个fragment , 直接退出
                        PnLog.d(TAG, "pnWebView can not GoBack , last one fragment,finish!");
                        finish();
                    }
                }
            }
            // 非 BaseFragment 且不可见时 , 主动结束 activity
            if(!(currentFragment instanceof BaseFragment) && !(currentFragment.isVisible())){
                currentFragment.getActivity().finish();
            }


        }

        return false;
    }

    private void askExitGame() {
        // The dialog texts come from PnUtils.getTextTranslate keys, so they follow the SDK's
        // translations.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(PnUtils.getTextTranslate("QUIT_CONFIRM_CONTENT"));//"确定退出游戏吗?"
        builder.setNegativeButton(PnUtils.getTextTranslate("CANCEL"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only logs and dismisses the dialog, leaving the current page as it was.
                PnLog.d(TAG, "不退出游戏");
            }
        });

        builder.setPositiveButton(PnUtils.getTextTranslate("OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming finishes this activity first, then hands it to PnUtils.exit.
                finish();
                PnUtils.exit(PnMainActivity.this);
            }
        });

        builder.create().show();
    }
    //-------布局-----初始化布局------初始化---初始化布局-------------
}
