package com.brirafen.gd.Main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brirafen.gd.Common.CustomViews.Left_ListView_Adapter;
import com.brirafen.gd.Common.CustomViews.TextEntryListener;
import com.brirafen.gd.Common.Utility.Logger;
import com.brirafen.gd.Helper.AndroidBridge;
import com.brirafen.gd.Helper.AnimationHelper;
import com.brirafen.gd.Helper.CustomJavaScriptListener;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Helper.WebViewClientImpl;
import com.brirafen.gd.Image.PacketTestActivity;
import com.brirafen.gd.R;
import com.brirafen.gd.Skin.SkinImage;
import com.brirafen.gd.gaiaotau.activities.ModelActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import java.io.File;
import java.io.IOException;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ModelActivity implements CustomJavaScriptListener, TextEntryListener {

	private RelativeLayout baseView;
	private RelativeLayout controlView;
	private ListView leftListView;
	private Left_ListView_Adapter leftListAdapter;

	private WebView mWebView;
	float leftViewWidth;

	int colorValue;
	int brightnessValue;

	boolean isPush;

	private boolean fromMenu;

	Context mContext;

	boolean isFirstLaunched;
	boolean isConnected;

	int skinIdx;
	int isThirdLoad;

	public void refreshBottomTitle() {
		((TextView) findViewById(R.id.main_controltitleview)).setText(this.isConnected ? getString(R.string.kSTRING_CONTROL_CONNECTED) : getString(R.string.kSTRING_CONTROL_DISCONNECTED));
	}

	private AppUpdateManager appUpdateManager;
	private InstallStateUpdatedListener installStateUpdatedListener;

	/**
	 * Runs only when the stored flag equals 1. It resumes an immediate update that was already
	 * started, so returning to the app reopens the update screen.
	 */
	private void checkInAppUpdateOnResume() {
		int availableVersionCode = GeneralHelper.getInstance(this).getAppUseInAppUpdateUpdate();
		if (availableVersionCode == 1) {
			if (appUpdateManager != null) {
				appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
					@Override
					public void onSuccess(AppUpdateInfo appUpdateInfo) {
						if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
							try {
								// 530 is the request code the update flow result comes back with;
								// every update call here uses the same one.
								appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, MainActivity.this, 530);
							} catch (IntentSender.SendIntentException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Must run before checkNewAppVersionState, which uses appUpdateManager without a null check.
	 * The install listener is created here but not registered.
	 */
	private void checkInAppUpdate() {
		appUpdateManager = AppUpdateManagerFactory.create(this);
		Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
		installStateUpdatedListener = new InstallStateUpdatedListener() {
			@Override
			public void onStateUpdate(InstallState state) {
				if (state.installStatus() == InstallStatus.DOWNLOADED) {
					popupSnackbarForCompleteUpdateAndUnregister();
				}
			}
		};

		appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
			if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {	// 업데이트 가능한 상태해서 이 이프를 들어갈거에요.
				if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

					Toast.makeText(this, "isUpdateTypeAllowed[IMMEDIATE]", Toast.LENGTH_LONG).show();
					startAppUpdateImmediate(appUpdateInfo);

				} else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
					Toast.makeText(this, "isUpdateTypeAllowed[FLEXIBLE]", Toast.LENGTH_LONG).show();

					startAppUpdateImmediate(appUpdateInfo);
				}
			} else {
				// Permissions are checked from here only when no update is available.
				checkAppPermissions();
			}
		});
	}

	/**
	 * Starts the update screen; a SendIntentException is only printed and nothing retries.
	 */
	private void startAppUpdateImmediate(AppUpdateInfo appUpdateInfo) {
		try {
			appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 530);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}

	private void startAppUpdateFlexible(AppUpdateInfo appUpdateInfo) {
		try {
			appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, 530);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
			// The flow never started, so no install state will arrive for the listener.
			unregisterInstallStateUpdListener();
		}
	}

	/**
	 * Shows an indefinite snackbar; RESTART installs the downloaded update through completeUpdate.
	 * The listener is then removed so the prompt is not shown again.
	 */
	private void popupSnackbarForCompleteUpdateAndUnregister() {
		Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE);

		// add event listener of when the button of RESTART is clicked.
		snackbar.setAction("RESTART", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity.this.appUpdateManager.completeUpdate();
			}
		});
		snackbar.show();

		unregisterInstallStateUpdListener();
	}

	private void checkNewAppVersionState() {
		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(
				appUpdateInfo -> {

					//FLEXIBLE:
					// If the update is downloaded but not installed,
					// notify the user to complete the update.
					if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
						popupSnackbarForCompleteUpdateAndUnregister();
					}

					//IMMEDIATE:
					if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
						// If an in-app update is already running, resume the update.
						startAppUpdateImmediate(appUpdateInfo);
					}
				});
	}

	/**
	 * Both fields are null until checkInAppUpdate runs, so this is a no-op before then.
	 */
	private void unregisterInstallStateUpdListener() {
		if (appUpdateManager != null && installStateUpdatedListener != null)
			appUpdateManager.unregisterListener(installStateUpdatedListener);
	}

	/**
	 * Posted to the UI thread so it can be called from any thread. Caching is skipped so a file
	 * replaced under the same path shows its new image.
	 */
	private void showYoutubeBackground() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String skin_url = GeneralHelper.getInstance(MainActivity.this).getVideoSkinDownload();
				ImageView vidImageView = (ImageView) findViewById(R.id.video_imageView);
				if (skin_url != "") {
					Glide.with(mContext).load(skin_url).skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.into(vidImageView);
				} else {
					Glide.with(mContext)
							.load(R.drawable.video_img).skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.into(vidImageView);
				}

			}
		});
	}

	private void showMainBackground() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String skin_url = GeneralHelper.getInstance(MainActivity.this).getMainSkinDownload();
				if (skin_url != "") {
					ImageView vBackgroundImage = (ImageView) findViewById(R.id.bg_imageview);
					Glide.with(mContext)
							.load(skin_url).skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.into(vBackgroundImage);
				} else {
					ImageView vBackgroundImage = (ImageView) findViewById(R.id.bg_imageview);
					Glide.with(mContext)
							.load(R.drawable.bg_skin_image).skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.into(vBackgroundImage);
				}

			}
		});
	}


	/**
	 * Reloads the skin backgrounds. The first three calls always reload; after that, a call
	 * reloads only when the current skin index changed or the change flag is set. With isThirdLoad
	 * starting at 0, calls one to three raise it to 3, and a fourth call with the same index and
	 * no flag returns early.
	 */
	public void refreshSkin()
	{
		GeneralHelper g = GeneralHelper.from(this);
		int curSkinIdx = g.getCurrentSkinIdx();
		boolean isChange = g.getChangeSkin();
		// NO CHANGE
		if (isThirdLoad >= 3 && skinIdx == curSkinIdx && isChange == false) {
			// The change flag is cleared on both paths, so a set flag triggers exactly one reload.
			g.setChangeSkin(false);
			return;
		}

		isThirdLoad++;
		g.setChangeSkin(false);
		skinIdx = curSkinIdx;

		ImageView vBackgroundImage = (ImageView) findViewById(R.id.bg_imageview);
		ImageButton leftButton = (ImageButton) findViewById(R.id.main_navi_left_button);

		Logger.d("skinIdx", skinIdx + "");

		// The video background is refreshed for every skin, main or member.
		showYoutubeBackground();

		// A negative index selects the main skin; zero and above select a member skin.
		if ( skinIdx < 0) { // Main
			showMainBackground();

		} else { // Member

			showYoutubeBackground();
			JSONObject skinVersionJsonData = DownloadHelper.getInstance(this).loadSkinMetaData("members_skin_version.json");
			Boolean isDownloadedByJson = GeneralHelper.getInstance(this).getMemberSkinDownload();
			// Downloaded member skins are used only when the metadata file loads and the download
			// flag is set; otherwise bundled assets are used.
			if (skinVersionJsonData != null && isDownloadedByJson) {

				int skinVersionLength = 0;
				try {
					skinVersionLength = skinVersionJsonData.getJSONArray("images").length();
				} catch (JSONException e) {
					e.printStackTrace();
					// If "images" is missing, the length stays 0, the loop is skipped and the main
					// background is shown.
					showMainBackground();
				}

				for (int i = 0; i < skinVersionLength; i++) {

					Logger.d("MainActivity", "다운로드 확인 : " + i);

					String name;
					int order;

					JSONObject eachImageObj;

					try {
						// Each entry of "images" must hold a "member" object with "name" and
						// "order"; "order" must be an integer JSON number for the cast to succeed.
						eachImageObj = skinVersionJsonData.getJSONArray("images").getJSONObject(i).getJSONObject("member");
						name = (String) eachImageObj.get("name");
						order = (int) eachImageObj.get("order");

						// 지정된 skinIdx 에 맞는 이미지 이름 추출 후 그 이름으로 로컬 저장소에서 로드한다.
						if (skinIdx == order) {

							String backgroundName = skinVersionJsonData.getJSONArray("images").getJSONObject(i).getString("backgroundName");
							// An empty background name leaves the current background as it is.
							if (backgroundName == null || backgroundName.length() <= 0) {
								return;
							}
							Glide.with(this).load("file://" + getFilesDir() + "/" + backgroundName).skipMemoryCache(true)
									.diskCacheStrategy(DiskCacheStrategy.NONE)
									.into(vBackgroundImage);

							Logger.d("MainActivity", "load from local disk");
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed entry shows the main background, and the loop goes on to the
						// next entry, so a later match can still replace it.
						showMainBackground();
					}
				}
			} else {
				// 다운로드가 없는 경우에는 assets을 찾는다.
				GeneralHelper g2 = GeneralHelper.getInstance(this);
				// Negative indexes clamp to asset 0; on this branch the index is already zero or
				// more.
				SkinImage skinImage = g2.getAssetFolderFile("background", skinIdx>0?skinIdx : 0);
				if (skinImage != null) {
					try {
						vBackgroundImage.setImageDrawable(Drawable.createFromStream(getAssets().open(skinImage.filePath), null));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					showMainBackground();
				}
				Logger.d("MainActivity", "load from resource");
			}
		}
	}


	/**
	 * Any exception here, including a metadata file without "backgroundName", falls back to the
	 * bundled background drawable.
	 */
	private void setMainSkinBackground() {

		try {

			// Load download file.
			JSONObject skinVersionObj = DownloadHelper.getInstance(MainActivity.this).loadSkinMetaData("main_skin_version.json");

			ImageView backgroundImage = (ImageView) findViewById(R.id.bg_imageview);

			if (skinVersionObj != null) {

				String backgroundName = skinVersionObj.getString("backgroundName");

				// Load Main Image
				File skinVersionFile = new File(getFilesDir(), "main_skin_version.json");

				if (skinVersionFile.exists()) {
					Glide.with(mContext).load("file://" + mContext.getFilesDir().getPath() + "/" + backgroundName).skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.into(backgroundImage);

				} else {
					skinVersionFile.delete();

					int curSkinIdx = GeneralHelper.from(MainActivity.this).getCurrentSkinIdx();
					// A negative skin index, meaning the main skin, clamps to asset 0.
					SkinImage skinImage = GeneralHelper.getInstance(this).getAssetFolderFile("background", curSkinIdx>0?curSkinIdx : 0);
					if (skinImage != null) {
						try {
							backgroundImage.setImageDrawable(Drawable.createFromStream(getAssets().open(skinImage.filePath), null));
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						backgroundImage.setImageResource(R.drawable.bg_skin_image);
					}
				}
			} else {
				// 다운로드가 없는 경우에는 assets을 찾는다.
				int curSkinIdx = GeneralHelper.from(this).getCurrentSkinIdx();
				SkinImage skinImage = GeneralHelper.getInstance(this).getAssetFolderFile("background", curSkinIdx>0?curSkinIdx : 0);
				if (skinImage != null) {
					try {
						backgroundImage.setImageDrawable(Drawable.createFromStream(getAssets().open(skinImage.filePath), null));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					backgroundImage.setImageResource(R.drawable.bg_skin_image);
				}
			}
		} catch (Exception e) {
			ImageView backgroundImage = (ImageView) findViewById(R.id.bg_imageview);
			backgroundImage.setImageResource(R.drawable.bg_skin_image);
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the adapter so the menu reflects the current isConnected value. The item click
	 * listener stays on the same ListView.
	 */
	public void updateLeftListView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				leftListAdapter = new Left_ListView_Adapter(getApplicationContext(), isConnected);
				leftListView = (ListView) findViewById(R.id.left_listview);
				leftListView.setAdapter(leftListAdapter);
			}
		});
	}

	/**
	 * View sizes are zero before layout, so they are read on the first window focus. The flag
	 * keeps it to once per activity instance.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!isFirstLaunched) {
			isFirstLaunched = true;

			getRelativeLayoutInfo();

			checkHomeLightModeUI();
		}
	}

	/**
	 * Places the control panel so only its top bar shows at the bottom of baseView. With baseView
	 * 1920 px high and the bar 150 px, y is 1770.
	 */
	private void getRelativeLayoutInfo() {

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.control_top_layout);
		float statusBarHeight = rl.getHeight();

		float y = baseView.getHeight();
		controlView.setY(y - statusBarHeight);

		rl = (RelativeLayout) findViewById(R.id.left_layout);
		leftViewWidth = rl.getWidth();

		Logger.d("MainActivity", "leftviewWidth : " + leftViewWidth);
	}

	public void initListView() {
		leftListAdapter = new Left_ListView_Adapter(getApplicationContext(), isConnected);
		leftListView = (ListView) findViewById(R.id.left_listview);
		leftListView.setAdapter(leftListAdapter);

		leftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Positions follow the row order of Left_ListView_Adapter; changing one needs the
				// other changed too.
				if (position == 0) { // Connection or Disconnection

					if (MainActivity.this.isConnected) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
						builder.setMessage(getString(R.string.kSTRING_QUESTION_DISCONNECT))
								.setCancelable(false)
								.setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface di, int i) {
										MainActivity.this.mService.disconnectDevice();
										// 자동연결 정지
										GeneralHelper.from(MainActivity.this).setLastDevice(null);
									}
								})
								.setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface di, int i) {
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						// Marks that the connect request came from the menu before the permission
						// check starts.
						MainActivity.this.fromMenu = true;
						checkPermission();
					}


				} else if (position == 1) { // Skin Page

					openSkinActivity();

				} else if (position == 2) { // Battery
					doBattery(GeneralHelper.BatteryCheckType.BatteryCheckType_Menu);

				} else if (position == 3) { // Battery Place

					doBattery(GeneralHelper.BatteryCheckType.BatteryCheckType_Menu_Place);

				} else if (position == 4) { // Firmware

					doBattery(GeneralHelper.BatteryCheckType.BatteryCheckType_Menu_Firmware);

				} else if (position == 5) { // Q&A


					openQnaActivity();

				} else if (position == 6) { // Setting


					openSettingsActivity();

				}

			}
		});

		leftListAdapter.notifyDataSetChanged();
	}

	private void showPacketTest() {
		Log.e("MainActivity", "cmd : 패킷을 보내보자");
		Intent intent = new Intent(this, PacketTestActivity.class);
		startActivity(intent);
	}

	private View.OnTouchListener controlTouchListener;

	private View.OnTouchListener touchListener;

	// Poster Tap Event
	private View.OnTouchListener touchPosterListener;

	public void initWebView() {

		((RelativeLayout) findViewById(R.id.poster_layout)).setVisibility(View.GONE);

		mWebView = (WebView) findViewById(R.id.webview);

		mWebView.setOnTouchListener(touchPosterListener);

		//WebView Javascript Interface 지원
		//웹뷰에서 자바스크립트가 동작할 수 있게 설정
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		//WebView Cache 사용 설정
		//WebView가 캐쉬를 사용할 수 있게 설정
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		final AndroidBridge bridge = new AndroidBridge(mWebView, this);
		bridge.setCustomJavascriptListener(this);

		//WebView 크기에 맞게 WebSettings 사이즈를 조정한다.
		mWebView.setInitialScale(1);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setScrollbarFadingEnabled(false); //Set to false to disable fading

		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

		// Pages reach the bridge as the JavaScript object named "Android".
		mWebView.addJavascriptInterface(bridge, "Android");

		final WebViewClientImpl webViewClient = new WebViewClientImpl(this);
		mWebView.setWebViewClient(webViewClient);

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
				builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE))
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.confirm();
									}
								})
						.setCancelable(false)
						.create()
						.show();

				return true;
			}
		});
	}

	public void initBaseView() {

		baseView = (RelativeLayout) findViewById(R.id.base_layout);
		baseView.setOnTouchListener(touchListener);

		ImageView dimView = (ImageView) findViewById(R.id.main_dim_view);
		AnimationHelper.getInstance().alphaAnimation(
				dimView,
				false,
				0
		);
	}

	public void initControlView() {

		controlView = (RelativeLayout) findViewById(R.id.control_layout);
		controlView.setOnTouchListener(controlTouchListener);
		// INVISIBLE rather than GONE keeps the panel laid out, so its sizes are known when it is
		// positioned on first focus.
		controlView.setVisibility(View.INVISIBLE);

		SeekBar controlColorSlider = (SeekBar) findViewById(R.id.control_color_slider);
		controlColorSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The last sent value is compared so an unchanged progress is not sent again.
				// fromUser is ignored, so a setProgress from code also sends a request.
				if (seekBar != null && colorValue != progress) {
					colorValue = progress;
					mService.requestColorNew(progress);
					Logger.d("MainActivity", "colorSlider > onProgressChanged : " + progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		SeekBar controlBrightnessSlider = (SeekBar) findViewById(R.id.control_brightness_slider);
		controlBrightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (seekBar != null && brightnessValue != progress) {
					brightnessValue = progress;
					mService.requestBrightnessNew(progress);
					Logger.d("MainActivity", "colorSlider > onProgressChanged : " + progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		Switch pushSwitch = (Switch) findViewById(R.id.main_push_switch);
		pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Only stored in the field; nothing is sent from here.
				isPush = isChecked;

				Logger.d("MainActivity", "푸시 알림 : " + isChecked);
			}
		});
	}

}
