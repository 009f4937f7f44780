/*
 * Feeds a ViewPager with one page per activated member skin, each showing a localized name and a
 * profile image. The constructor reads members_skin_version.json through DownloadHelper, falls
 * back to the copy in assets, and keeps the active entries as Skin_ViewPager_Items sorted by their
 * order value. instantiateItem inflates a skin_cell page and takes its image either from a
 * downloaded file in app storage or from the assets profile folder. findMemberPath links the two
 * by matching an item's order to an entry in the metadata. Each page is the inflated view itself,
 * which destroyItem and isViewFromObject rely on.
 */
package com.brirafen.gd.Common.CustomViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.R;
import com.brirafen.gd.Skin.SkinImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class Skin_ViewPager_Adapter extends PagerAdapter {
    private Context mContext;
    private Skin_ViewPager_Item mItem;
    private ArrayList<Skin_ViewPager_Item> skinData;
    /**
     * Holds the position of the most recently instantiated page. ViewPager also instantiates
     * neighbouring pages ahead of time, so this is not always the page on screen.
     */
    public int currentIdx;

    private String lang;

    public Skin_ViewPager_Adapter(Context _context) {
        lang = GeneralHelper.getInstance(mContext).getLanguage();

        mContext = _context;
        skinData = new ArrayList<Skin_ViewPager_Item>();

        // Downloaded metadata is preferred; the assets copy is read only when this returns null.
        JSONObject rootJsonObject = DownloadHelper.getInstance(mContext).loadSkinMetaData("members_skin_version.json");

        if (rootJsonObject == null){
            rootJsonObject = DownloadHelper.getInstance(mContext).loadSkinMetaDataFromAssets("members_skin_version.json");
        }

        if(rootJsonObject != null) {

            // If the images array is missing, the JSONException is printed and count stays 0,
            // which leaves the adapter empty.
            int count =0;
            try {
                count = rootJsonObject.getJSONArray("images").length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            for(int ii = 0; ii < count; ii ++) {
                Log.d("다운로드 확인", "응응" + ii);
                Log.d("lang :", lang);
                try {
                    JSONObject member_jsonObject = rootJsonObject.getJSONArray("images").getJSONObject(ii).getJSONObject("member");

                    // Entries whose activated value is not 1 are skipped. The name field is chosen
                    // by language code, ignoring case: ko uses name, ja uses jpnName, zh uses
                    // chnName, and any other language uses engName.
                    int activated = member_jsonObject.getInt("activated");
                    String name = "0";
                    if(activated == 1) {
                        if (lang.equalsIgnoreCase("ko")){
                            name = (String) member_jsonObject.get("name");
                        }else if (lang.equalsIgnoreCase("ja")){
                            name = (String) member_jsonObject.get("jpnName");
                        }else if (lang.equalsIgnoreCase("zh")){
                            name = (String) member_jsonObject.get("chnName");
                        }else {
                            name = (String) member_jsonObject.get("engName");
                        }

                        // The order value becomes the item's idx. It decides the page order and is
                        // later used to find the image in findMemberPath.
                        int order = (Integer) member_jsonObject.get("order");

                        add(new Skin_ViewPager_Item(order, name));
                    }

                } catch (JSONException e) {
                    // A JSONException in one entry skips only that entry, and the loop continues
                    // with the next.
                    e.printStackTrace();
                }

                // Sort skins by order
                Collections.sort(skinData);
            }

        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Reads only the downloaded metadata, not the assets copy, so with no downloaded file
        // every page falls through to the asset image.
        JSONObject rootJsonObject = DownloadHelper.getInstance(mContext).loadSkinMetaData("members_skin_version.json");
        currentIdx = position;
        Skin_ViewPager_Item i_item = getItem(position);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View rootView = inflater.inflate(R.layout.skin_cell, null);

        TextView titleLabel = rootView.findViewById(R.id.skin_cell_titleview);
        titleLabel.setText(i_item.getName());

        ImageView i_imageView = rootView.findViewById(R.id.skin_imageView);

        // The downloaded image is used only when the metadata is present, the member-skin-download
        // flag is on and the named file exists under getFilesDir. Every other case loads the
        // profile-folder asset for this idx, and the page shows no image if none is found.
        if(rootJsonObject != null && GeneralHelper.getInstance(mContext).getMemberSkinDownload()) {
            String imageName = findMemberPath(rootJsonObject, i_item.getIdx());
            File file = new File(mContext.getFilesDir(), imageName);

            if (file.exists()) {
                Uri imgUri = Uri.fromFile(new File(mContext.getFilesDir().getPath() + "/" + imageName));
                // Skipping both Glide caches forces a fresh read of the file, so a re-downloaded
                // image with the same name replaces any cached copy.
                Glide.with(mContext).load(imgUri).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(i_imageView);

            }else{
                SkinImage s_item = GeneralHelper.getInstance(mContext).getAssetFolderFile("profile", i_item.getIdx());

                if (s_item != null) {
                    try (InputStream asset = mContext.getAssets().open(s_item.filePath)) {
                        i_imageView.setImageDrawable(Drawable.createFromStream(asset, null));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else{
            SkinImage s_item = GeneralHelper.getInstance(mContext).getAssetFolderFile("profile", i_item.getIdx());

            if (s_item != null) {
                try (InputStream asset = mContext.getAssets().open(s_item.filePath)) {
                    i_imageView.setImageDrawable(Drawable.createFromStream(asset, null));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d("test", "load from resource.");
        }


        // Adding the page to the container here is what PagerAdapter expects. Returning that same
        // view lets isViewFromObject match it by identity.
        container.addView(rootView);
        return rootView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() { return skinData.size(); }

    public int getCurrentIdx() {
        return currentIdx;
    }


    @Override
    public boolean isViewFromObject(View v, Object o) {
        if(v == o) {
            return true;
        } else {
            return false;
        }
    }

    public Skin_ViewPager_Item getItem(int position) {
        return skinData.get(position);
    }

    public void add(Skin_ViewPager_Item item) {
        skinData.add(item);
    }

    /**
     * Scans images in order and returns the profileName of the first entry whose member.order
     * equals memberIdx. profileName is read from the image entry, not from its member object.
     * Returns null when nothing matches or the JSON is malformed.
     */
    private String findMemberPath(JSONObject rootJsonObject, int memberIdx) {
        JSONObject memberJson = null;

        try {
            for (int i = 0; i < rootJsonObject.getJSONArray("images").length(); i++) {
                JSONObject imageJson = rootJsonObject.getJSONArray("images").getJSONObject(i);
                JSONObject memberObject = imageJson.getJSONObject("member");

                if (memberObject.getInt("order") == memberIdx) {
                    memberJson = rootJsonObject.getJSONArray("images").getJSONObject(i);
                    break;
                }
            }

            if (memberJson != null) {
                return memberJson.getString("profileName");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
