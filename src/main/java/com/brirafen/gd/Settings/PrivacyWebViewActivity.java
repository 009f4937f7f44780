/*
 * Shows a web page inside a WebView with a skin background image behind it. The caller passes the
 * page address and a view type as intent extras. onCreate picks the title from the view type, adds
 * the current language as a query parameter and loads the page. Each onResume redraws the
 * background, using downloaded skin files when skin metadata can be loaded and bundled assets
 * otherwise. The overridden finish plays the closing animation on every exit path.
 */
package com.brirafen.gd.Settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.brirafen.gd.Base.BaseActivity;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.R;
import com.brirafen.gd.Skin.SkinImage;

import java.io.IOException;
import java.io.InputStream;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyWebViewActivity extends BaseActivity {

    private Context     mContext;
    private WebView     mWebView;
    private String      mUrl;
    /**
     * Index into the title table in onCreate; it is 0 when the intent carries no "viewtype" extra.
     */
    private Integer     mViewType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_privacy_webview);
        applySystemBarsPadding();

        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        // The WebView must be looked up here, before the loadUrl call further down uses it.
        initWebView();

        Intent intent = getIntent();
        if (intent != null) {
            mUrl = intent.getStringExtra("url");
            mViewType = intent.getIntExtra("viewtype", 0);
        }

        AutofitTextView navi_title = findViewById(R.id.privacy_navititleview);
        // The view type picks the title: 0 privacy, 1 open-source list, 2 permission guide.
        int[] titles = {R.string.kSTRING_SETTING_PRIVACY, R.string.kSTRING_SETTING_OPENSOURCE_LIST, R.string.kSTRING_SETTING_PERMISSION_GUIDE};
        navi_title.setText(getResources().getString(titles[mViewType]));

        String language = GeneralHelper.getInstance(mContext).getLanguage();
        // The language is passed as a query string, so a url ending in "/privacy" with language
        // "en" becomes "/privacy?lang=en".
        String url = mUrl + "?lang=" + language;
        mWebView.loadUrl(url);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume rather than once in onCreate, so a skin changed on another screen
        // shows when the user returns.
        initSkinImage();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the closing animation replaces the default one; doBack and
        // doDone both end up here.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    public void doBack(View v) {
        finish();
    }
    public void doDone(View v) {
        finish();
    }

    public void initSkinImage() {
        int skinIdx = GeneralHelper.from(this).getCurrentSkinIdx();
        ImageView bgImageView = findViewById(R.id.privacy_webview_bg_imageview);
        // A null result means no downloaded skin metadata is available, which selects the bundled
        // asset background below.
        JSONObject metaData = DownloadHelper.getInstance(this).loadSkinMetaData("members_skin_version.json");
        if (metaData == null)
        {
            SkinImage skinImage = GeneralHelper.getInstance(this).getAssetFolderFile("background", skinIdx > 0 ? skinIdx : 0);
            if (skinImage != null) {
                try {
                    InputStream ims = getAssets().open(skinImage.filePath);
                    Drawable d = Drawable.createFromStream(ims, null);
                    // The stream is closed once decoded; on IOException the view keeps whatever
                    // image it already had.
                    ims.close();
                    bgImageView.setImageDrawable(d);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            else {
                bgImageView.setImageResource(R.drawable.bg_skin_image);
            }
        }
        else
        {
            int nCount = 0;
            try {
                nCount = metaData.getJSONArray("images").length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Uses the first image entry whose member order equals the current skin index and
            // loads its downloaded background from the app files directory; with no match the view
            // keeps its current image.
            for (int i = 0; i < nCount; i++) {
                Log.d("다운로드 확인", "응응"+i);
                try {
                    JSONObject memberJson = metaData.getJSONArray("images").getJSONObject(i).getJSONObject("member");
                    String id = (String) memberJson.get("name");
                    int order = (int) memberJson.get("order");
                    if (skinIdx == order) {
                        String downBackgroundName = metaData.getJSONArray("images").getJSONObject(i).getString("backgroundName");
                        if (downBackgroundName != null && downBackgroundName.length() > 0) {
                            mImageLoader.displayImage("file://" + getFilesDir() + "/" + downBackgroundName, bgImageView);
                            Log.d("MainActivity1", "load from local disk");
                        }
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void initWebView(){

        mWebView = findViewById(R.id.privacy_webview);
        // Transparent so the skin image behind the WebView shows through the page.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
    }

}
