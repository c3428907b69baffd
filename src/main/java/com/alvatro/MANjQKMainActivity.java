/*
 * Hosts one full-screen WebView on the portal URL and turns what happens in that page into Adjust
 * and AppsFlyer attribution events. Events arrive in two ways: the page calls the JavaScript
 * bridge methods, or filter matches intercepted non-asset request URLs against regexes that the
 * page supplies through settings. Both routes end in logReg, logLogin, logFirstPay or
 * purchaseCheck. These share the isPayed flag, which is persisted as "init" in the "status"
 * preferences, so a first payment is reported once until a registration or normal payment clears
 * it. settings must run before initCheck can start either SDK, because the tokens and on-switches
 * arrive there, while static asset requests are served from an MD5-named disk cache under
 * files/assets.
 */
package com.alvatro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MANjQKMainActivity extends Activity {
    /**
     * Loaded at start and also the reference for isPortal: bridge calls act only when the current
     * page has this scheme and this host or a subdomain of it.
     */
    public static String baseUrl = "https://casino-portal.example";
    /**
     * Static, so the switches and tokens set by settings outlive this activity instance and apply
     * to later initCheck calls.
     */
    public static boolean adjustEventOn;
    public static boolean afEventOn;
    public static String afToken = "";
    public static String adjustToken = "";
    /**
     * Event tokens passed to AdjustEvent; they stay empty until settings reads them from the
     * nested "ext" object.
     */
    public String adjustEventLogin = "";
    public String adjustEventReg = "";
    public String adjustEventFirstPay = "";
    public String adjustEventNormalPay = "";
    /**
     * SimpleDateFormat is not thread-safe, and shouldInterceptRequest runs on WebView worker
     * threads, so callers lock this shared instance. Locale.US keeps day and month names in
     * English, as an HTTP Date header needs.
     */
    static final SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss", Locale.US);
    static {
        // GMT matches the literal " GMT" suffix added when the Date header is built.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    /**
     * Names under which this activity is exposed to page script; both reach the same bridge
     * methods.
     */
    private String eventObjectName = "Android";
    /**
     * When false, asset requests skip the disk cache and load normally; settings changes it
     * through the "cache" key.
     */
    public boolean isCachePic = true;
    private String eventObjectName2 = "androidJs";
    /**
     * When set, srvRegPre must match some URL before srvReg can count a registration, and
     * srvRegPreClicked carries that state between requests.
     */
    public String srvRegPre = null;
    public boolean srvRegPreClicked = false;
    public String srvReg = null;
    public String srvLoginReg = null;
    public String srvPayReg = null;
    public String srvPayAmountReg = null;
    /**
     * Script run through a javascript: URL after each portal page finishes loading.
     */
    public String srvJs = null;

    /**
     * Text captured by group 1 of srvPayAmountReg; it is parsed only when a pay URL matches, and
     * becomes 0 if it does not parse.
     */
    public String lastAmount = "0";
    private final String TAG = MANjQKMainActivity.class.toString();
    /**
     * True once a first payment is saved; onCreate restores it, and logReg and normal-pay calls to
     * purchaseCheck clear it.
     */
    private boolean isPayed = false;
    private boolean mainError = false;
    /**
     * Starts each SDK at most once per activity instance. The adjustInited and afInited flags are
     * set before setup, so a later call only starts an SDK that was skipped earlier because its
     * switch was off or its token empty. The Adjust branch also registers AdjustLifecycleCallbacks
     * so Adjust sees resume and pause of every activity in the app.
     */
    public void initCheck(Application myApplication) {
        // Nothing left to do once both SDKs are running.
        if (adjustInited && afInited) {
            return;
        }
        if (!adjustInited && adjustEventOn && !TextUtils.isEmpty(adjustToken)) {
            // The flag is set before setup, so if the SDK setup throws, later calls do not retry
            // it.
            adjustInited = true;

            String appToken = adjustToken;
            String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
            AdjustConfig config = new AdjustConfig(myApplication, appToken, environment);
            config.setLogLevel(LogLevel.WARN);
            Adjust.onCreate(config);
            myApplication.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        }
        if (!afInited && afEventOn && !TextUtils.isEmpty(afToken)) {
            afInited = true;

            // Apart from logging a conversion-data failure, the callbacks are empty; the listener
            // only fills the argument of init.
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                }

                @Override
                public void onConversionDataFail(String errorMessage) {
                    Log.e("APP", "error getting conversion data: " + errorMessage);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                }
            };

            // AppsFlyer has to be given the key through init before start begins tracking.
            AppsFlyerLib.getInstance().init(afToken, conversionListener, myApplication);
            AppsFlyerLib.getInstance().start(myApplication);
        }
    }
    private ProgressBar progressbar;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Request code that links onActivityResult back to the chooser launched from
     * onShowFileChooser.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 7301;

    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置显示布局
        try {
            // Any Throwable is swallowed, so removing the title bar is optional and the activity
            // still starts.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Throwable e) {
        }

        webView = new WebView(this);//创建webview
        RelativeLayout v = new RelativeLayout(this);
        v.setFitsSystemWindows(true);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(v);
        // Children added later draw above earlier ones, so the spinner added below sits on top of
        // the WebView.
        v.addView(webView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        try {
            progressbar = new ProgressBar(this);
            RelativeLayout.LayoutParams pbParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            pbParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressbar.setLayoutParams(pbParam);
            progressbar.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            progressbar.setMax(100);
            // These size setters exist only from API 29, so older devices keep the default spinner
            // size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                progressbar.setMinHeight(156);
                progressbar.setMaxHeight(156);
                progressbar.setMinWidth(156);
                progressbar.setMaxWidth(156);
            }
            progressbar.setIndeterminate(true);
            // ProgressBar.setMin exists only from API 26.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                progressbar.setMin(0);
            progressbar.setProgress(0);
            v.addView(progressbar);
        }catch(Exception e){}

        initWebView();
        initCheck(getApplication());

        // "init" in "status" is the stored form of isPayed, written by save.
        SharedPreferences spf = getSharedPreferences("status", MODE_PRIVATE);
        if (spf != null) {
            isPayed = spf.getBoolean("init", false);
        }
    }

    /**
     * Sends a login event to each SDK whose switch is on; AppsFlyer gets an empty value map.
     */
    private void logLogin() {
        if (adjustEventOn) {
            AdjustEvent adjEvevnt = new AdjustEvent(adjustEventLogin);
            Adjust.trackEvent(adjEvevnt);
        }
        
        if (afEventOn) {
        	HashMap<String, Object> eventValues = new HashMap<>();
            AppsFlyerLib.getInstance().logEvent(this, "login", eventValues);
        }
    }

    /**
     * A new registration clears isPayed in memory only, so the next pay URL or bridge payment
     * counts as a first payment again.
     */
    private void logReg() {
        isPayed = false;
        if (adjustEventOn) {
            AdjustEvent adjEvevnt = new AdjustEvent(adjustEventReg);
            Adjust.trackEvent(adjEvevnt);
        }
        
        if (afEventOn) {
        	HashMap<String, Object> eventValues = new HashMap<>();
            AppsFlyerLib.getInstance().logEvent(this, "register", eventValues);
        }
    }

    /**
     * Both sends are skipped when isPayed is already true, and save then sets it. Example: amount
     * 25.0 with both switches on gives Adjust revenue 25.0 USD and AppsFlyer amount 25.0; amount 0
     * still sets Adjust revenue 0 but leaves the AppsFlyer amount out.
     */
    private void logFirstPay(Double amount) {
        if (adjustEventOn && !isPayed) {
            AdjustEvent adjEvevnt = new AdjustEvent(adjustEventFirstPay);
            if (amount != null) {
                adjEvevnt.setRevenue(amount, "USD");
            }
            Adjust.trackEvent(adjEvevnt);
        }
        if (afEventOn && !isPayed) {
            HashMap<String, Object> eventValues = new HashMap<>();
            if (null != amount && amount!=0) {
            	eventValues.put("amount", amount);
            }
            AppsFlyerLib.getInstance().logEvent(this, "first_pay", eventValues);
        }
        // Runs even when neither SDK is on, so the payment is still recorded as done.
        save();
    }

    /**
     * Writes "init"=true with a synchronous commit and only then sets isPayed; when isPayed is
     * already true nothing is written. A Throwable during the write leaves isPayed unchanged.
     */
    private void save() {
        if (!isPayed) {
            try {
                SharedPreferences spf = getSharedPreferences("status", MODE_PRIVATE);
                if (spf != null) {
                    SharedPreferences.Editor editor = spf.edit();
                    if (editor != null) {
                        editor.putBoolean("init", true);
                        editor.commit();
                    }
                }

                isPayed = true;
            } catch (Throwable e) {
            }
        }
    }

    private ImageView bgImg = null;
    private WebView webView;
    private boolean adjustInited = false;
    private boolean afInited = false;
    /**
     * volatile because onPageStarted writes it on the UI thread while bridge methods read it on a
     * WebView background thread.
     */
    private volatile String pageUrl = null;

    /**
     * 控制显示页面内容
     */
    private void initWebView() {
        WebSettings settings = webView.getSettings();
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);//允许javascript弹出窗口
        settings.setJavaScriptEnabled(true);//访问javascript
        settings.setDomStorageEnabled(true);//开启DomStorage缓存
        settings.setLoadWithOverviewMode(true);//使其适应屏幕
        settings.setDatabaseEnabled(true); //开启数据库存储

        settings.setSupportZoom(true);//支持缩放
        settings.setUseWideViewPort(true);
        settings.setDisplayZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        webView.loadUrl(baseUrl);

        try{
            // The cache directory is created ahead of time because shouldInterceptRequest writes
            // files straight into it; failure is swallowed.
            String cachefile = getFilesDir().getAbsoluteFile() + "/assets/";
            File file = new File(cachefile);
            file.mkdirs();
        }catch(Throwable e){}

        webView.addJavascriptInterface(this, eventObjectName);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                try {
                    String url = request.getUrl().toString();

                    // endsWith tests the whole URL, so an asset with a query string such as
                    // "a.png?v=2" skips this branch and is passed to filter instead.
                    if (url.endsWith(".gif") || url.endsWith(".png") || url.endsWith(".jpg")
                            || url.endsWith(".js") || url.endsWith(".css") || url.endsWith(".webp")
                            || url.endsWith(".svg") || url.endsWith(".ttf") || url.endsWith(".woff2")
                            || url.endsWith(".mp3") || url.endsWith(".ogg")
                    ) {

                        String end = url.substring(url.lastIndexOf("."));
                        if (end.lastIndexOf("?") > -1) {
                            end = end.substring(0, end.lastIndexOf("?"));
                        }

                        if (isCachePic && !TextUtils.isEmpty(url)
                                && url.startsWith("http")) {
                            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end.substring(1));
                            // Only GET requests with a known MIME type are cached; the rest fall
                            // through to a normal load.
                            if (request.getMethod().equalsIgnoreCase("GET") && !TextUtils.isEmpty(mime)) {

                                // The MD5 hex of the full URL is the file name, so each distinct
                                // URL has its own cache file.
                                String filename = md5(url);

                                File cacheDir = getFilesDir();
                                if (null == cacheDir) {
                                    return super.shouldInterceptRequest(view, request);
                                }

                                File res = new File(cacheDir.getAbsoluteFile() + "/assets/" + filename);
                                if (!res.exists()) {

                                    // The download goes to a temporary file named after the thread
                                    // and is renamed into place afterwards. Two worker threads
                                    // fetching the same URL therefore never write one file
                                    // together, and res only appears once a download has finished.
                                    File part = new File(res.getPath() + "." + Thread.currentThread().getId());
                                    try {
                                        URL webUrl = new URL(url);
                                        HttpURLConnection conn = (HttpURLConnection) webUrl.openConnection();
                                        conn.setConnectTimeout(5000);
                                        conn.setRequestMethod("GET");
                                        conn.setDoInput(true);

                                        // Only a 200 response is stored; any other code leaves no
                                        // file, so the code below logs "failed" and the request
                                        // loads normally.
                                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                            try (FileOutputStream fos = new FileOutputStream(part)) {
                                                //获取流的相应数据存入fos中
                                                byte[] buffer = new byte[1024];
                                                int temp;
                                                while ((temp = conn.getInputStream().read(buffer)) != -1) {
                                                    fos.write(buffer, 0, temp);
                                                }
                                                conn.getInputStream().close();
                                            }
                                            part.renameTo(res);
                                        }
                                    } catch (IOException e) {
                                        // A partial temporary file is removed so it cannot pile up
                                        // after a failed download.
                                        if (part.exists()) {
                                            try {
                                                part.delete();
                                            } catch (Throwable t) {
                                            }
                                        }
                                        e.printStackTrace();
                                    }
                                }
                                // Either a file cached earlier or the one just written.
                                if (res.exists()) {

                                    try {
                                        // 解决cors跨域问题
                                        Date date = new Date();
                                        String format;
                                        synchronized (formatter) {
                                            format = formatter.format(date);
                                        }
                                        // The MIME type from the extension is passed here as the
                                        // response type, separately from the header map built
                                        // below.
                                        WebResourceResponse rep = new WebResourceResponse(mime, "UTF-8", new FileInputStream(res));
                                        Map<String, String> header = rep.getResponseHeaders();
                                        if (header == null) {
                                            header = new HashMap<>();
                                        }
                                        // These headers let pages from other origins read the
                                        // cached file; the Date value comes from the shared
                                        // formatter under its lock.
                                        header.put("Connection", "close");
                                        header.put("Date", format + " GMT");
                                        header.put("Access-Control-Allow-Origin", "*");
                                        header.put("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, OPTIONS");
                                        header.put("Content-Type", "text/plain");
                                        header.put("Access-Control-Max-Age", "600");
                                        header.put("Access-Control-Allow-Credentials", "true");
                                        header.put("Access-Control-Allow-Headers", "accept, authorization, Content-Type");
                                        header.put("Via", "via: 1.1 varnish");
                                        rep.setResponseHeaders(header);
                                        rep.setStatusCodeAndReasonPhrase(HttpURLConnection.HTTP_OK, "OK");
                                        return rep;
                                    } catch (Exception e) {
                                        Log.d(TAG, "Exception " + e);
                                        return super.shouldInterceptRequest(view, request);
                                    }

                                } else {
                                    Log.d(TAG, "failed " + url);
                                }
                            }
                        }
                        return super.shouldInterceptRequest(view, request);
                    }

                    // Non-asset URLs feed event detection; filter is synchronized, so worker
                    // threads run it one at a time.
                    filter(url);
                    return super.shouldInterceptRequest(view, request);
                } catch (Throwable e) {
                }

                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the URL that isPortal checks before a bridge call acts.
                pageUrl = url;
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error hides the WebView; the next onPageStarted makes it visible again.
                if (webView != null)
                    webView.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return checkUrlIsApp(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Hides the background image on the UI thread if one is set.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bgImg != null) {
                            bgImg.setVisibility(View.GONE);
                        }
                    }
                });

                // The script runs only on portal pages; a stored script without the "javascript:"
                // prefix gets one, so "init()" becomes "javascript:init()".
                if (srvJs != null && !TextUtils.isEmpty(srvJs) && isPortal(url)) {
                    String q = srvJs;
                    if (!srvJs.startsWith("javascript:")) {
                        q = "javascript:" + srvJs;
                    }
                    view.loadUrl(q);
                }
            }
        });

        webView.addJavascriptInterface(this, eventObjectName2);
        // Back walks the WebView history; when there is none, false lets the activity handle the
        // key.
        webView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {//表示按返回键，点击返回上一层
                    webView.goBack();
                    return true;
                }
            }
            return false;
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        webView.loadUrl(url);
                        return true;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            	// The spinner hides at 100 and shows for any lower value.
            	progressbar.setProgress(newProgress);
				if (newProgress == 100) {
					progressbar.setVisibility(View.GONE);
				} else {
					progressbar.setVisibility(View.VISIBLE);
				}
				super.onProgressChanged(view, newProgress);
            }
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
									 JsResult result) {
				Toast.makeText(getApplicationContext(), message,
					   Toast.LENGTH_LONG).show();
				result.confirm();
				return true;
			}

			// Legacy chooser hooks left empty.
			public void openFileChooser(ValueCallback<Uri> valueCallback) {
			}

			public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
			}

			public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
			}
	
			@Override
			public boolean onShowFileChooser(WebView webView,
											 ValueCallback<Uri[]> filePathCallback,
											 WebChromeClient.FileChooserParams fileChooserParams) {
				uploadMessageAboveL = filePathCallback;
				openImageChooserActivity();
				return true;
			}
        });
    }

    /**
     * Opens a system chooser for openable images; the result comes back with
     * FILE_CHOOSER_RESULT_CODE.
     */
    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Upload File Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == uploadMessage && null == uploadMessageAboveL) {
                return;
            }
            // null when the picker was cancelled or returned no intent; only the older single-Uri
            // callback uses this value.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        } else {
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
            else if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
        }
    }

    /**
     * Builds the Uri array for the newer callback. A data string replaces any ClipData list, so
     * when both are present a single Uri is returned; cancelling gives null.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * Returns true when the navigation is handled here and the WebView must not load it. intent:
     * URLs open a matching app or its store page and otherwise return false; http is reloaded as
     * https; https, ftp and file load normally; other schemes are opened through ACTION_VIEW. An
     * exception outside the intent branch falls to the final true, so the WebView skips that URL.
     */
    private boolean checkUrlIsApp(WebView view, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        try {
            if (url.startsWith("intent:")) {
                try {
                    // BROWSABLE is added and the component and selector are cleared, so the
                    // page-supplied intent resolves only to activities that accept browsable
                    // links.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (intent.resolveActivity(this.getPackageManager()) != null) {
                        this.startActivity(intent);
                        return true;
                    }
                    // 如果没有找到已安装的应用程序，尝试在Google Play上搜索
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    if (marketIntent.resolveActivity(this.getPackageManager()) != null) {
                        this.startActivity(marketIntent);
                        return true;
                    }
                } catch (Throwable e) {
                }

                return false;
            } else if (url.startsWith("http") || url.startsWith("https")
                    || url.startsWith("ftp") || url.startsWith("file")) {
                if (url.startsWith("http://")) {
                    url = url.replace("http://", "https://");
                    view.loadUrl(url);
                    return true;
                }
                return false;
            } else {
                // A URL without a scheme returns false and is left to the WebView.
                Uri u = Uri.parse(url);
                String scheme = u.getScheme();
                if (TextUtils.isEmpty(scheme)) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, u);
                if (isInstall(intent)) {
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        } catch (Throwable e) {
        }

        return true;
    }

    /**
     * Compiled srvPayAmountReg, built on first use in filter and reset to null by settings when
     * "mount" changes.
     */
    Pattern patternAmount = null;
    private synchronized void filter(String url) {
        log(url);

        if (null != url && null != srvPayAmountReg && !"".equals(srvPayAmountReg)) {
            try {
                if (patternAmount == null) {
                    patternAmount = Pattern.compile(srvPayAmountReg);
                }

                Matcher m = patternAmount.matcher(url);
                if (m.find()) {
                    // The amount regex needs a capturing group; without one group(1) throws, the
                    // error is swallowed and lastAmount keeps its value.
                    lastAmount = m.group(1);
                }
            } catch (Throwable e) {
            }
        }

        // Once matched, the pre-step flag stays set until a registration URL matches.
        if (srvRegPre != null) {
            if (Pattern.matches(srvRegPre, url)) {
                srvRegPreClicked = true;
            }
        }

        // Without srvRegPre every srvReg match counts; with it, only the first srvReg match after
        // each pre-step match counts, because the flag is cleared here.
        if ((srvRegPreClicked || srvRegPre == null) && srvReg != null) {
            if (Pattern.matches(srvReg, url)) {
                srvRegPreClicked = false;
                logReg();
            }
        }

        if (srvPayReg != null
                && Pattern.matches(srvPayReg, url)) {
            // A lastAmount that does not parse gives 0.
            double tc = 0;
            try {
                tc = Double.parseDouble(lastAmount);
            } catch (Throwable e) {
            }
            logFirstPay(tc);
        }

        if (srvLoginReg != null
                && Pattern.matches(srvLoginReg, url)) {
            logLogin();
        }
    }

    /**
     * Case-insensitive substring test: names containing "reg" or "signup" count as a registration
     * and names containing "login" as a login, so "register_login" sends both. Login is sent only
     * when an Adjust login token is set, even to AppsFlyer. The result is always "success".
     */
    public synchronized String onEvent(String event, String label, String tag) {
        if (event.toLowerCase().contains("reg") || event.toLowerCase().contains("signup")) {
            logReg();
        }
        
        if (event.toLowerCase().contains("login") && adjustEventLogin != null && !"".equals(adjustEventLogin)) {
            logLogin();
        }
        
        return "success";
    }

    /**
     * Chooses between a first-pay and a normal-pay event. With normalPay false, the choice follows
     * isPayed; with normalPay true, isPayed is cleared and firstPay picks the branch. Example:
     * adjustEvent("deposit-success", 30) arrives with firstPay false and normalPay true and sends
     * normal_pay with 30.0, while "first-deposit-success" sends first_pay. save runs in every
     * case, so isPayed ends true.
     */
    public synchronized void purchaseCheck(String amount, String currency, String event, boolean firstPay, boolean normalPay) {
        // An empty or unparseable amount leaves 0.0.
        Double tc = 0.0;
        if (amount != null && !"".equals(amount)) {
            try {
                tc = Double.parseDouble(amount);
            } catch (Throwable e) {
            }
        }

        if (normalPay) {
            isPayed = false;
        }

        if (!normalPay ? !isPayed : firstPay) {
            if (adjustEventOn && !isPayed) {
                AdjustEvent adjEvevnt = new AdjustEvent(adjustEventFirstPay);
                if (tc != null) {
                    adjEvevnt.setRevenue(tc, "USD");
                }
                Adjust.trackEvent(adjEvevnt);
            }
            if (afEventOn && !isPayed) {
                HashMap<String, Object> eventValues = new HashMap<>();
                if (tc != null) {
            		eventValues.put("amount", tc);
                }
                AppsFlyerLib.getInstance().logEvent(this, "first_pay", eventValues);
            }
        } else {
            // A normal payment goes to Adjust only with its own token from ad_pay2; AppsFlyer
            // needs only its switch.
            if (adjustEventOn && !TextUtils.isEmpty(adjustEventNormalPay)) {
                AdjustEvent adjEvevnt2 = new AdjustEvent(adjustEventNormalPay);
                if (tc != null) {
                	adjEvevnt2.setRevenue(tc, "USD");
                }
                Adjust.trackEvent(adjEvevnt2);
            }
            if (afEventOn) {
            	HashMap<String, Object> eventValues = new HashMap<>();
                if (tc != null) {
                	eventValues.put("amount", tc);
                }
                AppsFlyerLib.getInstance().logEvent(this, "normal_pay", eventValues);
            }
        }
        
        save();
    }

    @JavascriptInterface
    public void adjustEvent(String event) {
        if (!isPortal(pageUrl)) return;
        Log.i(TAG, event);
        onEvent(event, "", "");
    }

    @JavascriptInterface
    public void adjustEvent(String event, int amount) {
        if (!isPortal(pageUrl)) return;
        Log.i(TAG, event);
        if (event.contains("signup")) {
            onEvent(event, "", "");
        } else {
            if (event.equals("deposit-success") || event.equals("first-deposit-success")) {
                boolean firstPay = false;
                if (event.equals("first-deposit-success")) {
                    firstPay = true;
                }
                purchaseCheck("" + amount, "USD", event, firstPay, true);
            }
        }
    }

    @JavascriptInterface
    public void shareText(String value, final String replace) {
        if (!isPortal(pageUrl)) return;
        handlePageCommand(value, replace);
    }

    @JavascriptInterface
    public void onEvent(String event, String label) {
        if (!isPortal(pageUrl)) return;
        onEvent(event, null, null);
    }

    @JavascriptInterface
    public void onPurchase(String amount, String currency, String event) {
        if (!isPortal(pageUrl)) return;
        Log.i(TAG, amount);
        purchaseCheck(amount, currency, event, false, false);
    }

    /**
     * Runs on the UI thread through runOnUiThread. "ads" applies a JSON config through settings,
     * "p" exposes this activity to page script under the name in details, and "0" runs filter on
     * details as if it were a request URL; any other key does nothing.
     */
    public void handlePageCommand(final String key, final String details) {
        Log.i(TAG, key);
        runOnUiThread(() -> {
            if (key.equals("ads")) {
                settings(details);
            } else if (key.equals("p")) {
                if (webView != null) {
                    webView.addJavascriptInterface(MANjQKMainActivity.this, details);
                }
            } else if (key.equals("0")) {
                filter(details);
            }
        });
    }

    /**
     * Only keys present in the JSON overwrite fields, so a partial object keeps earlier values.
     * "ext" holds a nested JSON string of SDK tokens: a non-empty ad_token turns Adjust on and
     * sets its event tokens, and af_token turns AppsFlyer on. initCheck follows so new tokens
     * start the SDKs; malformed outer JSON is swallowed and skips it.
     */
    public synchronized void settings(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            if (jsonObject.has("cache")) {
                isCachePic = jsonObject.optBoolean("cache", true);
            }

            if (jsonObject.has("reg")) {
                srvReg = jsonObject.optString("reg");
            }
            if (jsonObject.has("js")) {
                srvJs = jsonObject.optString("js");
            }
            if (jsonObject.has("pay")) {
                srvPayReg = jsonObject.optString("pay");
            }
            if (jsonObject.has("login")) {
                srvLoginReg = jsonObject.optString("login");
            }
            if (jsonObject.has("mount")) {
                srvPayAmountReg = jsonObject.optString("mount");
                // Cleared so filter compiles the new amount regex on its next call.
                patternAmount = null;
            }
            if (jsonObject.has("regpre")) {
                srvRegPre = jsonObject.optString("regpre");
            }
            if (!jsonObject.optString("ext").equals("")) {
                JSONObject extObject = new JSONObject(jsonObject.optString("ext"));
                try {
                    if (!extObject.optString("ad_token").equals("")) {
                        adjustEventOn = true;
                        adjustToken = extObject.optString("ad_token");
                        if (extObject.has("ad_login")) {
                            adjustEventLogin = extObject.optString("ad_login");
                        }
                        // optString yields "" for a missing key, so ad_pay, ad_pay2 and ad_reg are
                        // overwritten even when absent, while ad_login keeps its earlier value.
                        adjustEventFirstPay = extObject.optString("ad_pay");
                        adjustEventNormalPay = extObject.optString("ad_pay2");
                        adjustEventReg = extObject.optString("ad_reg");
                    }
                    if (extObject.has("af_token")) {
                        afEventOn = true;
                        afToken = extObject.optString("af_token");
                    }

                } catch (Throwable e) {
                }
            }
            initCheck(this.getApplication());
        } catch (Throwable e) {
        }
    }

    /**
     * Hex MD5 of the URL's bytes in the platform default charset. BigInteger drops leading zeros,
     * so a name can be shorter than 32 characters, but it is still the same for a given URL, which
     * is what the cache lookup relies on. Returns "" if MD5 is unavailable.
     */
    private String md5(String url) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            BigInteger md5BigInteger = new BigInteger(1, md5.digest(url.getBytes()));
            return md5BigInteger.toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    private boolean isPortal(String url) {
        Uri page = Uri.parse(url == null ? "" : url);
        Uri portal = Uri.parse(baseUrl);
        String host = page.getHost();
        return TextUtils.equals(page.getScheme(), portal.getScheme()) && host != null
                && (host.equals(portal.getHost()) || host.endsWith("." + portal.getHost()));
    }

    /**
     * Always true, so each URL with a non-web scheme goes to startActivity; one no app can handle
     * throws there and ends in checkUrlIsApp's catch.
     */
    private boolean isInstall(Intent intent) {
        return true;
    }

    /**
     * Empty hook called at the start of filter.
     */
    private void log(String s) {
    }

    /**
     * Forwards resume and pause of any activity in the app to Adjust; the other callbacks only
     * log.
     */
    public static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.d("Adjust", "onActivityStopped");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.d("Adjust", "onActivitySaveInstanceState");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d("Adjust", "onActivityDestroyed");
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.d("Adjust", "onActivityCreated");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // no op.
        }
    }
}
