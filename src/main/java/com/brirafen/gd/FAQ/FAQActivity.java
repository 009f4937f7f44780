/*
 * Shows the FAQ screen. On creation it applies fonts, the title and the app version label, and on
 * every resume it reapplies the background skin. The background comes from the first available of
 * three sources: a downloaded member skin file matched by skin index, a bundled asset, or the main
 * skin download. Custom animations play on entry and on finish. The screen can also report
 * RESULT_OK to the activity that started it.
 */
package com.brirafen.gd.FAQ;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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

public class FAQActivity extends BaseActivity {

    private static final String TAG = "FAQActivity";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.actList.add(this);

        // Called right after startup so that the custom enter animation replaces the default one.
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

        setContentView(R.layout.activity_qna);
        applySystemBarsPadding();
        refreshUI();

    }

    @Override
    protected void onResume() {
        super.onResume();
        initSkinImage();
    }

    /**
     * Posts to the UI thread and loads the stored main skin download through Glide, skipping both
     * caches so a replaced file is not served stale. An empty value leaves the view unchanged.
     */
    private void showMainBackground(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String downloadContent = GeneralHelper.getInstance(FAQActivity.this).getMainSkinDownload();
                if (!"".equals(downloadContent)) {
                    ImageView mainSkinImageview = findViewById(R.id.bg_imageview);

                    Glide.with(FAQActivity.this)
                            .load(downloadContent)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(mainSkinImageview);
                }
            }
        });
    }

    /**
     * A negative index means no numbered skin is selected, so the main background is used. Member
     * metadata is used only when it exists and the member download flag is set. Otherwise the
     * background comes from the bundled assets for that index.
     */
    public void initSkinImage() {
        int skinIdx = GeneralHelper.from(this).getCurrentSkinIdx();
        ImageView skinImageview = findViewById(R.id.bg_imageview);
        Log.d("skinIdx", "" + skinIdx);
        if (skinIdx < 0) {
            showMainBackground();
            return;
        }else {
            JSONObject metaInfo = DownloadHelper.getInstance(this).loadSkinMetaData("members_skin_version.json");
            Boolean isMemberDownload = GeneralHelper.getInstance(this).getMemberSkinDownload();
            if (metaInfo != null && isMemberDownload) {
                int nMetaInfo = 0;
                try {
                    // If "images" is missing, the code falls back to the main background, and
                    // nMetaInfo stays 0 so the loop does not run.
                    nMetaInfo = metaInfo.getJSONArray("images").length();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMainBackground();
                }

                for (int i = 0; i < nMetaInfo; ++i) {
                    Log.d("다운로드 확인", "응응"+i);
                    try {
                        JSONObject memberInfo = metaInfo.getJSONArray("images").getJSONObject(i).getJSONObject("member");
                        String name = (String) memberInfo.get("name");

                        // The entry whose member order equals the current skin index supplies the
                        // background file name.
                        if (skinIdx == (Integer) memberInfo.get("order")) {
                            String filePath = metaInfo.getJSONArray("images").getJSONObject(i).getString("backgroundName");

                            // An empty file name ends the method and leaves the current image in
                            // place.
                            if (filePath == null || filePath.length() <= 0) {
                                return;
                            }

                            // The file is read from the app's private files directory. Caching is
                            // turned off so a re-downloaded file with the same name is shown.
                            Glide.with(this)
                                    .load("file://" + getFilesDir() + "/" + filePath)
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .into(skinImageview);
                            Log.d(TAG, "load from local disk");
                            return;
                        }
                    } catch (JSONException e) {
                        // A malformed entry triggers the main background, but the loop keeps
                        // going, so a later matching entry can still replace it.
                        e.printStackTrace();
                        showMainBackground();
                    }
                }
            } else {
                SkinImage skinImg = GeneralHelper.getInstance(this)
                        .getAssetFolderFile("background", skinIdx <= 0 ? 0 : skinIdx);
                if (skinImg != null) {
                    // Try-with-resources closes the asset stream even when decoding fails.
                    try (InputStream asset = getAssets().open(skinImg.filePath)) {
                        skinImageview.setImageDrawable(Drawable.createFromStream(
                                asset,
                                null));

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    showMainBackground();
                }
                Log.d("MainActivity", "load from resource");

            }
        }
    }

    /**
     * Alternate loader that ignores the member download flag and the negative-index case. Without
     * metadata it falls back to a bundled asset or the built-in drawable. Otherwise it shows the
     * matching downloaded file through mImageLoader.
     */
    public void initSkinImage_org() {
        int skinIdx = GeneralHelper.from(this).getCurrentSkinIdx();
        ImageView skinImageview = findViewById(R.id.bg_imageview);

        JSONObject metaInfo = DownloadHelper.getInstance(this).loadSkinMetaData("members_skin_version.json");

        if (metaInfo == null) {
            SkinImage skinImg = GeneralHelper.getInstance(this).getAssetFolderFile("background",  skinIdx <= 0 ? 0 : skinIdx);
            if (skinImg != null) {
                try (InputStream asset = getAssets().open(skinImg.filePath)) {
                    skinImageview.setImageDrawable(Drawable.createFromStream(asset, null));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                skinImageview.setImageResource(R.drawable.bg_skin_image);
            }

            return;
        }

        int nMetaInfo = 0;
        try {
            nMetaInfo = metaInfo.getJSONArray("images").length();
        } catch( JSONException e ) {
            e.printStackTrace();
        }

        for( int i=0; i<nMetaInfo; ++i) {
            Log.d("다운로드 확인", "응응"+i);
            try {
                JSONObject memberInfo = metaInfo.getJSONArray("images").getJSONObject(i).getJSONObject("member");
                String name = (String) memberInfo.get("name");

                if (skinIdx == (Integer) memberInfo.get("order")) {
                    String filePath = metaInfo.getJSONArray("images").getJSONObject(i).getString("backgroundName");

                    // break, rather than return, ends the search but leaves nothing else to run
                    // after the loop.
                    if (filePath == null || filePath.length() <= 0)
                        break;

                    mImageLoader.displayImage("file://" + getFilesDir() + "/" + filePath, skinImageview);
                    Log.d("MainActivity3", "load from local disk");
                    break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void finish() {
        // The exit animation is set after finish so that it replaces the default close transition.
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    /**
     * Loads both typefaces from assets on each call, then sets the title text and the fonts of
     * every label. If the package lookup fails, the version label ends up as the label text
     * followed by " : " and an empty name.
     */
    public void refreshUI() {
        Typeface typeLight = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface typeBold = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");

        AutofitTextView navititle = findViewById(R.id.qna_navititleview);
        AutofitTextView gpretitle = findViewById(R.id.qna_guide_pretitle);
        AutofitTextView gsubtitle1 = findViewById(R.id.qna_guide_subtitleview1);
        AutofitTextView gsubtitle2 = findViewById(R.id.qna_guide_subtitleview2);
        AutofitTextView gsubtitle3 = findViewById(R.id.qna_guide_subtitleview3);
        AutofitTextView gsubtitle4 = findViewById(R.id.qna_guide_subtitleview4);
        AutofitTextView gsubtitle5 = findViewById(R.id.qna_guide_subtitleview5);
        AutofitTextView gsubtitle6 = findViewById(R.id.qna_guide_subtitleview6);

        AutofitTextView subtitle1 = findViewById(R.id.qna_subtitleview1);
        AutofitTextView subtitle2 = findViewById(R.id.qna_subtitleview2);
        AutofitTextView subtitle3 = findViewById(R.id.qna_subtitleview3);
        AutofitTextView subtitle4 = findViewById(R.id.qna_subtitleview4);

        AutofitTextView version =  findViewById(R.id.qna_version);

        navititle.setText(getString(R.string.kSTRING_LEFT_FAQ));
        navititle.setTypeface(typeBold);

        gpretitle.setTypeface(typeLight);
        gsubtitle1.setTypeface(typeLight);
        gsubtitle2.setTypeface(typeLight);
        gsubtitle3.setTypeface(typeLight);
        gsubtitle4.setTypeface(typeLight);
        gsubtitle5.setTypeface(typeLight);
        gsubtitle6.setTypeface(typeLight);

        subtitle1.setTypeface(typeLight);
        subtitle2.setTypeface(typeLight);
        subtitle3.setTypeface(typeLight);
        subtitle4.setTypeface(typeLight);

        String versionName = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        version.setText(String.format(getString(R.string.kSTRING_APPLICATION_VERSION) + " : " + versionName));

        GeneralHelper.getInstance(this).getAppUseFirmwareInit();
    }

    /**
     * The View parameter gives this method the signature that an XML onClick handler needs.
     */
    public void doBack(View view) {
        back();
    }

    public void back() {
        finish();
    }

    /**
     * Sends RESULT_OK with an empty intent to the activity that started this one for a result,
     * then closes with the exit animation.
     */
    public void firmwareInitializeStart(View v) {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
