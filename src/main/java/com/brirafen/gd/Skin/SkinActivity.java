/*
 * Lets the user browse skins in a ViewPager and save the chosen one, first bringing member skin
 * images up to date when the server version differs from the local one. onCreate sets the screen
 * background from downloaded metadata or bundled assets, then either builds the pager at once or
 * downloads every profile and background image on a background thread. That thread posts progress
 * to the UI thread, then builds the pager and fades the dim overlay. mSkinPosition carries the
 * stored 1-based skin index in and the 0-based page out, and the arrow buttons and end pages wrap
 * around. A Bluetooth disconnect reported by the service closes the screen.
 */
package com.brirafen.gd.Skin;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brirafen.gd.Common.CustomViews.DoneButton;
import com.brirafen.gd.Common.CustomViews.RoundImageView;
import com.brirafen.gd.Common.CustomViews.Skin_ViewPager_Adapter;
import com.brirafen.gd.Helper.APIClient;
import com.brirafen.gd.Helper.AnimationHelper;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.R;
import com.brirafen.gd.gaiaotau.activities.ModelActivity;
import com.brirafen.gd.gaiaotau.services.OtauBleService;

import java.io.File;
import java.io.IOException;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SkinActivity extends ModelActivity
{
    private Skin_ViewPager_Adapter adapter;
    /**
     * Assigned only at the end of initPagerView, so it stays null while a download is running.
     */
    public RoundImageView skinImageView;
    /**
     * isFirstPage and isLastPage arm the wrap-around in the scroll listener: the first settle on
     * an end page sets the flag and the second wraps. isByClick is set by the arrow buttons and
     * cleared on every scroll state change.
     */
    private boolean isByClick, isFirstPage, isLastPage;
    /**
     * mJsonArraySize is the length of the metadata "images" array, written on the download thread
     * and again in initPagerView. mSkinPosition starts as the stored 1-based skin index and
     * becomes the 0-based page once scroll callbacks run.
     */
    int mJsonArraySize, mSkinPosition;
    /**
     * Counts members whose two downloads have been issued; reset to zero in onCreate before the
     * download can start.
     */
    int downloadIdx;
    
    /**
     * Last disconnect toast, kept so that a new one can cancel it first.
     */
    private Toast mToast;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        
        setContentView(R.layout.activity_skin);
        applySystemBarsPadding();
        setMainSkinBackground();
        
        // Read before setMemberSkinImage, because initPagerView uses it to pick the starting page.
        mSkinPosition = GeneralHelper.from(this).getCurrentSkinIdx();
        
        downloadIdx = 0;
        
        initSkinInfoLabel();
        // Must run before setMemberSkinImage, which makes the overlay opaque again when a download
        // is needed.
        initDownloadView();
        
        setMemberSkinImage();
        
        refreshUI();
    }

    
    @Override
    protected void onPause()
    {
        Log.e("SkinActivity", "========> onPause()");
        // Raised on every pause, whether or not a new skin was saved.
        GeneralHelper.from(this).setChangeSkin(true);
        super.onPause();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Picks the screen background: a downloaded file when main_skin_version.json loads with a
     * version other than 1.0, otherwise a bundled asset for the current skin, otherwise
     * bg_skin_image. When the version is exactly 1.0, ignoring case, no image is set and the
     * layout's own background stays.
     */
    private void setMainSkinBackground()
    {
        try
        {
            JSONObject jsonObject = DownloadHelper.getInstance(this).loadSkinMetaData("main_skin_version.json");
            ImageView imageView = findViewById(R.id.imageView2);
            
            if(jsonObject!=null)
            {
                if(!jsonObject.getString("version").equalsIgnoreCase("1.0"))
                {
                    String backgroundName = jsonObject.getString("backgroundName");
                    // Even when the metadata parsed, the downloaded image is used only if the
                    // metadata file itself is on disk.
                    File metaDataFile = new File(getFilesDir(), "main_skin_version.json");
                    if(metaDataFile.exists())
                    {
                        Uri destinationUri = Uri.fromFile(new File(getFilesDir().getPath() + "/" + backgroundName));
                        // Both Glide caches are skipped so that a background file replaced under
                        // the same name is read fresh from disk.
                        Glide.with(this)
                                .load(destinationUri)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(imageView);
                    }
                    else
                    {
                        metaDataFile.delete();
                        int idxForMember = GeneralHelper.from(this).getCurrentSkinIdx();
                        // A reset index of -1 from doReset and an index of 0 both map to asset
                        // index 0.
                        SkinImage skinImage = GeneralHelper.getInstance(this).getAssetFolderFile("background", idxForMember > 0 ? idxForMember : 0);
                        if(skinImage!=null)
                        {
                            try
                            {
                                imageView.setImageDrawable(Drawable.createFromStream(getAssets().open(skinImage.filePath), null));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            imageView.setImageResource(R.drawable.bg_skin_image);
                        }
                    }
                }
            }
            else
            {
                int idxForMember = GeneralHelper.from(this).getCurrentSkinIdx();
                SkinImage skinImage = GeneralHelper.getInstance(this).getAssetFolderFile("background", idxForMember > 0 ? idxForMember : 0);
                if(skinImage!=null)
                {
                    try
                    {
                        imageView.setImageDrawable(Drawable.createFromStream(getAssets().open(skinImage.filePath), null));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    imageView.setImageResource(R.drawable.bg_skin_image);
                }
            }
        }
        catch(Exception e)
        {
            // Any failure, such as a missing version or backgroundName key, falls back to the
            // built-in background.
            ImageView imageView = findViewById(R.id.imageView2);
            imageView.setImageResource(R.drawable.bg_skin_image);
            e.printStackTrace();
        }
    }
    
    /**
     * Downloads member profile and background images only when the stored server version differs
     * from the local one; on a match the pager is built straight away. Example: server "2" and
     * local "1" make the overlay opaque and start the download thread.
     */
    private void setMemberSkinImage()
    {
        Log.d("다운로드 확인","응응");
        String server_version = GeneralHelper.getInstance(this).getMemberSkinServerVersion();
        String local_version = GeneralHelper.getInstance(this).getMemberSkinLocalVersion();
        
        if(server_version.equalsIgnoreCase(local_version))
        {
            initPagerView();
            Log.d("다운로드 확인","다운로드 안함");
            return;
        }
        
        RelativeLayout dim_layout = findViewById(R.id.skin_dim_layout);
        // Made fully opaque at once, not animated, so the overlay covers the screen before the
        // background work starts.
        dim_layout.setAlpha(1);
        
        // AsyncTask.execute runs the loop on a background executor, so every view change inside it
        // goes through runOnUiThread.
        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    JSONObject versionObject = DownloadHelper.getInstance(SkinActivity.this).loadSkinMetaData("members_skin_version.json");
                    // If loadSkinMetaData returns null, this call throws and control goes to the
                    // catch below.
                    mJsonArraySize = versionObject.getJSONArray("images").length();
                    
                    for(int i = 0; i < mJsonArraySize; i++)
                    {
                        downloadIdx++;
                        Log.d("다운로드 확인", "응응" + i);
                        
                        String profileImage = versionObject.getJSONArray("images").getJSONObject(i).getString("profilePath");
                        String profileName = versionObject.getJSONArray("images").getJSONObject(i).getString("profileName");
                        String backgroundPath = versionObject.getJSONArray("images").getJSONObject(i).getString("backgroundPath");
                        String backgroundName = versionObject.getJSONArray("images").getJSONObject(i).getString("backgroundName");
                        String member_name = (String)versionObject.getJSONArray("images").getJSONObject(i).getJSONObject("member").get("name");
                        
                        // Each entry's profile and background are fetched by appending its paths
                        // to the API base URLs and are saved under the entry's names.
                        DownloadHelper.getInstance(SkinActivity.this).doDownload(APIClient.getProfileImageUrl() + profileImage, profileName);
                        DownloadHelper.getInstance(SkinActivity.this).doDownload(APIClient.getBackgroundImageUrl() + backgroundPath, backgroundName);
                        
                        // The count is taken now, so only the post after the last member's
                        // downloads marks them all done; a failed download never posts.
                        final int downloaded = downloadIdx;
                        SkinActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                AutofitTextView progressTitleView = findViewById(R.id.skin_progresstitleview);
                                // With three entries the label reads 1 / 3, then 2 / 3, then 3 /
                                // 3.
                                progressTitleView.setText(downloaded + " / " + mJsonArraySize);
                                
                                if(downloaded == mJsonArraySize)
                                {
                                    // The local version is advanced only when every entry has been
                                    // processed, so a later visit skips the download.
                                    GeneralHelper.getInstance(SkinActivity.this).setMemberSkinDownload(true);
                                    GeneralHelper.getInstance(SkinActivity.this).setMemberSkinLocalVersion(server_version);
                                }
                            }
                        });
                    }
                }
                catch(Exception e)
                {
                    // Any failure leaves the local version unchanged, so the next visit compares
                    // unequal and downloads again.
                    GeneralHelper.getInstance(SkinActivity.this).setMemberSkinDownload(false);
                }
                finally
                {
                    // Queued after every progress post, so it runs last on the UI thread, building
                    // the pager and hiding the overlay whether or not the download succeeded.
                    SkinActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            initPagerView();
                            hideDimView();
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Loads the three asset fonts on each call and applies bold, light and regular weights to the
     * title, button and progress views.
     */
    public void refreshUI()
    {
        Typeface light = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf");
        Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");
        
        AutofitTextView navititleView = findViewById(R.id.skin_navititleview);
        AutofitTextView titleView = findViewById(R.id.skin_titleview);
        DoneButton doneButton = findViewById(R.id.skin_donebutton);
        AutofitTextView downititleview = findViewById(R.id.skin_downloadititleview);
        AutofitTextView progresstitleview = findViewById(R.id.skin_progresstitleview);
    
        navititleView.setTypeface(bold);
        titleView.setTypeface(light);
        doneButton.setTypeface(bold);
        downititleview.setTypeface(regular);
        progresstitleview.setTypeface(light);
    }
    
    public void showDimView()
    {
        RelativeLayout dim_layout = findViewById(R.id.skin_dim_layout);
        AnimationHelper.getInstance().alphaAnimation(dim_layout, true, 1);
    }
    
    /**
     * Called from the download thread's final UI post to take the overlay down after the pager is
     * built.
     */
    public void hideDimView()
    {
        RelativeLayout dim_layout = findViewById(R.id.skin_dim_layout);
        AnimationHelper.getInstance().alphaAnimation(dim_layout, false, 1);
    }
    
    @Override
    public void finish()
    {
        // The exit animation is set after super.finish, so it applies to every close path: back,
        // done, reset and disconnect.
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }
    
    /**
     * @Function_Name initPagerView
     * @Function_Description : 뷰페이저를 초기화 한다.
     */
    public void initPagerView()
    {
        // Prefers the downloaded metadata, then the copy bundled in assets. If neither loads, the
        // pager is left without an adapter.
        JSONObject jsonObject = DownloadHelper.getInstance(this).loadSkinMetaData("members_skin_version.json");
        if (jsonObject == null){
            jsonObject = DownloadHelper.getInstance(this).loadSkinMetaDataFromAssets("members_skin_version.json");
        }
	    if(jsonObject == null)
		    return;

        try
        {
            JSONObject job = jsonObject;
            // A parse failure is only logged, and mJsonArraySize keeps its earlier value.
            mJsonArraySize = job.getJSONArray("images").length();
        }
        catch(JSONException e){
            e.printStackTrace();
        }
        
        adapter = new Skin_ViewPager_Adapter(this);
        
        ViewPager pager = findViewById(R.id.viewpager);
        pager.setAdapter(adapter);
        // mSkinPosition still holds the stored 1-based index here, so a stored 3 opens page 2. A
        // stored -1 after a reset, or a stored 0, asks for a negative page, which ViewPager clamps
        // to page 0.
        pager.setCurrentItem(mSkinPosition - 1);
        
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // Tracks the page that scroll reports as current, so mSkinPosition changes while
                // dragging, before the page settles.
                mSkinPosition = position;
            }
            
            @Override
            public void onPageSelected(int position)
            {
            }
            
            @Override
            public void onPageScrollStateChanged(int state)
            {
                // On settle, an end page needs two settles to wrap. With 5 pages, the first stop
                // on page 4 sets isLastPage and a second stop there jumps to page 0. Page 0
                // likewise jumps to getCount(), which ViewPager clamps to the last page.
                if(state == ViewPager.SCROLL_STATE_IDLE)
                {
                    if(mSkinPosition == 0)
                    {
                        if(!isFirstPage)
                        {
                            isFirstPage = true;
                        }
                        else
                        {
                            mSkinPosition = pager.getAdapter().getCount();
                            isFirstPage = false;
                        }
                    }
                    else if(mSkinPosition == pager.getAdapter().getCount() - 1)
                    {
                        if(!isLastPage)
                        {
                            isLastPage = true;
                        }
                        else
                        {
                            mSkinPosition = 0;
                            isLastPage = false;
                        }
                    }
                    else
                    {
                        // Any middle page disarms both ends.
                        isFirstPage = false;
                        isLastPage = false;
                    }
                    
                    // Re-applied without animation so that a wrap jumps instead of scrolling
                    // across every page.
                    pager.setCurrentItem(mSkinPosition, false);
                }
                isByClick = false;
            }
        });
        
        skinImageView = findViewById(R.id.skin_imageView);
    }
    
    /**
     * @Function_Name initSkinInfoLabel
     * @Function_Description : 스킨 제목 라벨을 초기화 한다.
     */
    public void initSkinInfoLabel()
    {
        TextView titleview = findViewById(R.id.skin_titleview);
        titleview.setText(getString(R.string.kSTRING_SKIN_TITLE));
    }
    
    /**
     * @Function_Name initDownloadView
     * @Function_Description : 스킨 다운로드 Dim 화면을 초기화한다.
     */
    public void initDownloadView()
    {
        RelativeLayout dim_layout = findViewById(R.id.skin_dim_layout);
        // Starts transparent and stays that way unless a download is needed.
        dim_layout.setAlpha(0);
    }

    /**
     * @Function_Name doBack
     * @Function_Description : 이전 화면으로 돌아간다.
     */
    public void doBack(View button)
    {
        back();
    }
    
    /**
     * @Function_Name doSkinRight
     * @Function_Description : 스킨뷰 우측 화살표 버튼을 클릭하였을 때 다음 레이아웃으로 이동한다.
     */
    public void doSkinRight(View button)
    {
        isByClick = true;
        ViewPager pager = findViewById(R.id.viewpager);
        // Example with 4 pages: from page 3 the next index, 4, is past the end and wraps to 0.
        int currentPage = pager.getCurrentItem() + 1;
        
        Log.d("currentPage + 1 : ", String.valueOf(currentPage));
        
        if(currentPage >= pager.getAdapter().getCount())
        {
            currentPage = 0;
        }
        
        // Only the wrap to page 0 skips the animation, so it jumps instead of sliding back over
        // every page.
        if(currentPage != 0)
        {
            pager.setCurrentItem(currentPage, true);
        }
        else
        {
            pager.setCurrentItem(currentPage, false);
        }
    }
    
    /**
     * @Function_Name doSkinLeft
     * @Function_Description : 스킨뷰 좌측 화살표 버튼을 클릭하였을 때 이전 레이아웃으로
     * 이동한다.
     */
    public void doSkinLeft(View button)
    {
        isByClick = true;
        ViewPager pager = findViewById(R.id.viewpager);
        int currentPage = pager.getCurrentItem();
        int viewPagerCount = pager.getAdapter().getCount();
        
        Log.d("currentPage", String.valueOf(currentPage));
        // Example with 4 pages: from page 0 the index becomes -1 and wraps to 3, the last page.
        currentPage = currentPage - 1;
        if(currentPage < 0)
        {
            currentPage = viewPagerCount - 1;
        }
        Log.d("preIdx", String.valueOf(currentPage));
        
        // The last page can only be reached here through that wrap, so it is shown without
        // animation.
        if(currentPage != viewPagerCount - 1)
        {
            pager.setCurrentItem(currentPage, true);
        }
        else
        {
            pager.setCurrentItem(currentPage, false);
        }
    }
    
    /**
     * @Function_Name doReset
     * @Function_Description : 스킨 선택 기능을 초기화 한다.
     */
    public void doReset(View button)
    {
        // -1 marks no chosen skin, which setMainSkinBackground treats as index 0. The screen
        // closes only when the alert's button is pressed.
        GeneralHelper.from(this).setCurrentSkinIdx(-1);
        showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_SKIN_RESET_DONE), this, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
    }
    
    /**
     * @Function_Name doDone
     * @Function_Description : 선택한 스킨을 저장하고 이전 화면으로 돌아간다.
     */
    public void doDone(View button)
    {
        // idx 1부터 시작
        GeneralHelper.from(this).setCurrentSkinIdx(mSkinPosition + 1);
        // The saved value is the page from the last scroll callback plus one, so page 2 is stored
        // as 3 and initPagerView subtracts one to reopen it.
        finish();
    }
    
    public void back()
    {
        // Shared close path for doBack and the disconnect handler.
        finish();
    }

    @Override
    protected void handleMessageFromService(Message msg)
    {
        // Only connection-state changes are handled and other message types are ignored; msg.obj
        // is cast to Integer and unboxed.
        switch(msg.what)
        {
            // connection state change
            case OtauBleService.MessageType.CONNECTION_STATE_HAS_CHANGED:
                onConnectionStateHasChanged((Integer) msg.obj);
                break;
        }
    }


    private void onConnectionStateHasChanged(int newState)
    {
        // Other adapter states, such as connecting or connected, are ignored; only a disconnect
        // closes the screen.
        if(newState == BluetoothAdapter.STATE_DISCONNECTED)
        {
            if(mToast != null)
            {
                // Cancelling the previous toast keeps repeated disconnects from queueing several
                // messages.
                mToast.cancel();
            }

            // Clears the stored firmware version to a single space before the screen closes.
            GeneralHelper.getInstance(this).setDeviceFirmwareVersion(" ");

            mToast = Toast.makeText(this, R.string.kSTRING_DISCONNECTED_DEVICE, Toast.LENGTH_SHORT);
            mToast.show();

            back();
        }
    }


    /**
     * Nothing is done when the service connects; this screen reacts only to connection-state
     * messages.
     */
    @Override
    protected void onServiceConnected()
    {

    }


    @Override
    protected void onServiceDisconnected()
    {

    }

}
