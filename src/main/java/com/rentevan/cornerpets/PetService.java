/*
 * Runs a foreground service that floats a transparent WebView in an overlay window and serves that
 * page's files from a fixed https host, reading them from OtaUpdates or, if that is absent, from
 * bundled assets. The page drives the window through the PetHost bridge. Native events (screen
 * on/off, storefront leases, save-transfer results, notification actions) reach the page through
 * window.onNative* callbacks. Commands and imports wait in pending fields until ready() sets
 * pageReady. Bridge methods that change the window post to the main-thread Handler, so layout and
 * menu state change on the UI thread. A static weak reference lets pauseForStorefront and
 * resumeFromStorefront reach the live instance.
 */
package com.rentevan.cornerpets;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;

import org.json.JSONObject;

public class PetService extends Service {
	/**
	 * Every page request must use https on this host; anything else gets the empty 403 from
	 * denied(), and shouldOverrideUrlLoading blocks every navigation.
	 */
	private static final String LOCAL_HOST="cornerpets.local";
	/**
	 * onCreate points this at the new instance, and onDestroy clears it only while it still points
	 * at that instance.
	 */
	private static WeakReference<PetService> active=new WeakReference<>(null);
	/**
	 * True from the moment transfer() launches SaveTransferActivity until a SAVE_TRANSFER_RESULT
	 * start arrives or the launch fails.
	 */
	private volatile boolean transferOpen;
	private final OverlayLease storefrontLease=new OverlayLease();
	/**
	 * Restored on release, so a view that was already GONE during a transfer stays hidden after
	 * the storefront lets go.
	 */
	private int storefrontVisibility=View.VISIBLE;
	private volatile boolean screenOn=true;
	private volatile boolean pageReady,menuOpen;
	/**
	 * Work waiting for the page: pendingCommand is "show", "hide" or "menu", and the other two
	 * carry the save-transfer result.
	 */
	private String pendingCommand,pendingImport,pendingTransferMessage;
	/**
	 * Reported to the page through onNativeScreen, and used to gate sound, walking, menu moves and
	 * updates.
	 */
	private boolean available(){return screenOn&&!transferOpen&&!storefrontLease.held();}
	/**
	 * Returns false when no service is running or acquire refuses the holder, which tells the
	 * caller the overlay was not paused.
	 */
	static boolean pauseForStorefront(String holder){
		PetService service=active.get();
		if(service==null)return false;
		// Only a newly taken lease hides the overlay; a holder re-taking its own changes nothing.
		boolean fresh=!service.storefrontLease.held();
		if(!service.storefrontLease.acquire(holder))return false;
		if(fresh&&service.view!=null){
			service.storefrontVisibility=service.view.getVisibility();service.view.setVisibility(View.GONE);
			service.view.evaluateJavascript("window.onNativeScreen&&window.onNativeScreen(false)",null);
		}
		return true;
	}
	/**
	 * Only a successful release restores the view, and a command that dispatchCommand skipped
	 * while the lease was held is sent now.
	 */
	static void resumeFromStorefront(String holder){
		PetService service=active.get();
		if(service==null||!service.storefrontLease.release(holder))return;
		if(service.view!=null){
			service.view.setVisibility(service.storefrontVisibility);
			// Sends available() rather than true, because the screen may be off or a transfer may
			// be open.
			service.view.evaluateJavascript("window.onNativeScreen&&window.onNativeScreen("+service.available()+")",null);
			service.dispatchCommand();
		}
	}
	private final Handler ui=new Handler(Looper.getMainLooper());
	private SharedPreferences store;
	private OtaUpdates updates;
	private ButtonAudio buttonAudio;
	private WindowManager manager;
	private WebView view;
	private WindowManager.LayoutParams params;
	private boolean registered;
	/**
	 * A value of -1 means no saved position for the expanded menu. collapsedX/Y keep the collapsed
	 * pet's spot while the menu is open.
	 */
	private int menuX=-1,menuY=-1,collapsedX,collapsedY;
	/**
	 * Pet sprite box in page units inside the 180x180 area that petViewport accepts; finishMove
	 * measures stored positions against the 131 default height.
	 */
	private int petWidth=140,petHeight=131,petLeft,petTop;
	/**
	 * Rounds to whole pixels; at density 2.75, dp(12) gives 33.
	 */
	private int dp(double value){return (int)Math.round(value*getResources().getDisplayMetrics().density);}
	// Rolls a trial update back when the page never reports ready in time.
	private final Runnable bootTimeout=()->{
		// The page reloads only when rollback() reports that the trial was actually undone.
		if(!pageReady&&updates!=null&&updates.rollback()&&view!=null)loadPage();
	};
	/**
	 * Screen receiver: on wake it resumes timers before notifying, so the page can run its
	 * callback. On sleep it pauses only after the page has been told false.
	 */
	private final BroadcastReceiver screen=new BroadcastReceiver(){@Override public void onReceive(Context context,Intent intent){
		if(view==null)return;
		boolean on=Intent.ACTION_SCREEN_ON.equals(intent.getAction());
		screenOn=on;
		if(on){view.resumeTimers();view.onResume();view.evaluateJavascript("window.onNativeScreen&&window.onNativeScreen("+available()+")",null);}
		else view.evaluateJavascript("window.onNativeScreen&&window.onNativeScreen(false)",value->{
			if(view!=null){view.onPause();view.pauseTimers();}
		});
	}};
	@Override public void onCreate(){
		super.onCreate();active=new WeakReference<>(this);
		PowerManager power=(PowerManager)getSystemService(POWER_SERVICE);
		// With no PowerManager the screen is treated as off.
		screenOn=power!=null&&power.isInteractive();
		buttonAudio=new ButtonAudio(this,this::available);
		store=getSharedPreferences("corner-pets",MODE_PRIVATE);
		manager=(WindowManager)getSystemService(WINDOW_SERVICE);
		// When construction fails, updates stays null, so pages load from assets under game/ and
		// the update bridge calls report unavailable.
		try{updates=new OtaUpdates(this,store);}
		catch(Exception ignored){updates=null;}
	}
	@Override public int onStartCommand(Intent intent,int flags,int id){
		// The notification's close action stops the service before it enters the foreground.
		if(intent!=null&&"STOP_PETS".equals(intent.getAction())){stopSelf();return START_NOT_STICKY;}
		// A TYPE_APPLICATION_OVERLAY window needs this permission, so without it the service
		// stops.
		if(!Settings.canDrawOverlays(this)){stopSelf();return START_NOT_STICKY;}
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
			new NotificationChannel("friends","콩알일꾼 · 화면 위 친구",NotificationManager.IMPORTANCE_LOW));
		// Request codes 1 to 4 keep the four PendingIntents apart.
		PendingIntent open=PendingIntent.getActivity(this,1,new Intent(this,MainActivity.class),
			PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent close=PendingIntent.getService(this,2,new Intent(this,PetService.class).setAction("STOP_PETS"),
			PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent show=PendingIntent.getService(this,3,new Intent(this,PetService.class).setAction("SHOW_PETS"),
			PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent hide=PendingIntent.getService(this,4,new Intent(this,PetService.class).setAction("HIDE_PETS"),
			PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification=new Notification.Builder(this,"friends")
			.setSmallIcon(android.R.drawable.ic_menu_compass).setContentTitle("콩알일꾼")
			.setContentText("보이기 · 숨기기 또는 앱에서 설정을 열어요").setContentIntent(open).setOngoing(true)
			.addAction(new Notification.Action.Builder(null,"보이기",show).build())
			.addAction(new Notification.Action.Builder(null,"숨기기",hide).build())
			.addAction(new Notification.Action.Builder(null,"종료",close).build()).build();
		try{
			// From API 34 a foreground service type must be passed, and special-use is declared
			// here.
			if(Build.VERSION.SDK_INT>=34)startForeground(191,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
			else startForeground(191,notification);
			String action=intent==null?null:intent.getAction();
			// A later action overwrites an earlier one that was never delivered, so only the
			// latest command survives until the page is ready.
			if("SHOW_PETS".equals(action))pendingCommand="show";
			if("HIDE_PETS".equals(action))pendingCommand="hide";
			if("OPEN_MENU".equals(action))pendingCommand="menu";
			// A result from SaveTransferActivity ends the transfer, and its extras wait for
			// deliverTransfer.
			if("SAVE_TRANSFER_RESULT".equals(action)){
				transferOpen=false;
				pendingImport=intent.getStringExtra("import");
				pendingTransferMessage=intent.getStringExtra("message");
			}
			// The overlay is built once per instance, and later starts reuse it.
			if(view==null)createOverlay();
			// While a transfer or storefront lease is active, the view stays hidden and transfer
			// data stays queued.
			if(!transferOpen&&!storefrontLease.held()){
				view.setVisibility(View.VISIBLE);
				view.evaluateJavascript("window.onNativeScreen&&window.onNativeScreen("+screenOn+")",null);
				deliverTransfer();
			}
			dispatchCommand();
		}catch(RuntimeException error){
			Toast.makeText(this,"친구를 띄우지 못했어요. 표시 권한을 확인해 주세요.",Toast.LENGTH_LONG).show();
			stopSelf();
		}
		return START_NOT_STICKY;
	}
	private void dispatchCommand(){
		// The command is cleared before it is evaluated, so each one is sent at most once.
		if(view==null||!pageReady||storefrontLease.held()||pendingCommand==null)return;
		String command=pendingCommand;pendingCommand=null;
		view.evaluateJavascript("window.onNativeCommand&&window.onNativeCommand('" + command + "')",null);
	}
	@SuppressLint({"SetJavaScriptEnabled","ClickableViewAccessibility"})
	private void createOverlay(){
		view=new WebView(this){
			@Override public boolean dispatchTouchEvent(MotionEvent event){
				// ACTION_OUTSIDE arrives only while resize has set FLAG_WATCH_OUTSIDE_TOUCH. The
				// page is asked to close its menu and the event is consumed.
				if(event.getActionMasked()==MotionEvent.ACTION_OUTSIDE&&menuOpen&&pageReady&&!transferOpen){
					evaluateJavascript("window.onNativeOutside&&window.onNativeOutside()",null);
					return true;
				}
				return super.dispatchTouchEvent(event);
			}
		};view.setBackgroundColor(Color.TRANSPARENT);view.setOverScrollMode(View.OVER_SCROLL_NEVER);
		WebSettings settings=view.getSettings();
		// File and content access are off, so assets reach the page only through
		// shouldInterceptRequest.
		settings.setJavaScriptEnabled(true);settings.setDomStorageEnabled(true);settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		settings.setMediaPlaybackRequiresUserGesture(true);
		view.addJavascriptInterface(new PetBridge(),"PetHost");
		view.setWebViewClient(new WebViewClient(){@Override public WebResourceResponse shouldInterceptRequest(WebView web,WebResourceRequest request){
			Uri uri=request.getUrl();
			if(!"https".equals(uri.getScheme())||!LOCAL_HOST.equals(uri.getHost()))return denied();
			String path=uri.getPath();
			// Rejecting ".." and backslashes keeps lookups inside game/ or the update store.
			if(path==null||path.contains("..")||path.contains("\\"))return denied();
			if("/".equals(path))path="/index.html";
			// The MIME type comes from the extension, and unknown extensions are served as
			// text/html.
			String type=path.endsWith(".js")?"text/javascript":path.endsWith(".css")?"text/css":
				path.endsWith(".webp")?"image/webp":path.endsWith(".png")?"image/png":
				path.endsWith(".woff2")?"font/woff2":path.endsWith(".ttf")?"font/ttf":
				path.endsWith(".json")?"application/json":"text/html";
			// For example, /index.html reads assets game/index.html, or updates.open("index.html")
			// when updates exist; no-store makes a reload after an update read fresh bytes, and a
			// missing file gives 403.
			try{return new WebResourceResponse(type,"UTF-8",200,"OK",Collections.singletonMap("Cache-Control","no-store"),
				updates==null?getAssets().open("game"+path):updates.open(path.substring(1)));}
			catch(IOException error){return denied();}
		}
		@Override public boolean shouldOverrideUrlLoading(WebView web,WebResourceRequest request){return true;}});
		// Not focusable, so keys stay with the app beneath. Not touch-modal, so touches outside
		// the window pass through.
		params=new WindowManager.LayoutParams(dp(180),dp(232),
			WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|
			WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
			PixelFormat.TRANSLUCENT);
		// With bottom-left gravity, y grows upward from the bottom edge, which is why the move
		// methods subtract dy.
		params.gravity=Gravity.BOTTOM|Gravity.LEFT;
		params.x=store.getInt("x",dp(12));params.y=store.getInt("y",dp(72));
		// Saved positions are clamped before being recorded as the collapsed spot, so a spot saved
		// on a larger screen is pulled back inside.
		menuX=store.getInt("menuX",-1);menuY=store.getInt("menuY",-1);params.alpha=1f;clampPosition();collapsedX=params.x;collapsedY=params.y;
		manager.addView(view,params);loadPage();
		IntentFilter filter=new IntentFilter();filter.addAction(Intent.ACTION_SCREEN_OFF);filter.addAction(Intent.ACTION_SCREEN_ON);
		if(Build.VERSION.SDK_INT>=33)registerReceiver(screen,filter,Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(screen,filter);
		registered=true;
	}
	/**
	 * Clearing pageReady makes commands queue until ready() runs again. A trial update arms a
	 * 90-second rollback timeout.
	 */
	private void loadPage(){pageReady=false;ui.removeCallbacks(bootTimeout);view.loadUrl("https://" + LOCAL_HOST + "/index.html");if(updates!=null&&updates.trial())ui.postDelayed(bootTimeout,90000);}
	/**
	 * An import takes precedence over a message, and any pending message is dropped once this runs
	 * on a ready page. JSONObject.quote turns the text into a JavaScript string literal.
	 */
	private void deliverTransfer(){
		if(!pageReady||view==null)return;
		if(pendingImport!=null){
			String content=pendingImport;pendingImport=null;
			view.evaluateJavascript("window.onNativeImport&&window.onNativeImport("+JSONObject.quote(content)+")",null);
		}else if(pendingTransferMessage!=null){
			view.evaluateJavascript("window.onNativeTransferMessage&&window.onNativeTransferMessage("+JSONObject.quote(pendingTransferMessage)+")",null);
		}
		pendingTransferMessage=null;
	}
	private void transfer(String encodedSave){
		// Refuses while a transfer is open or a lease is held. A null encodedSave opens the
		// activity without a backup extra, for importing. FLAG_ACTIVITY_NEW_TASK is needed because
		// a service is starting the activity.
		ui.post(()->{
			if(view==null||transferOpen||storefrontLease.held())return;
			transferOpen=true;
			view.evaluateJavascript("window.onNativeScreen&&window.onNativeScreen(false)",null);view.setVisibility(View.GONE);
			Intent intent=new Intent(this,SaveTransferActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(encodedSave!=null)intent.putExtra("backup",encodedSave);
			try{startActivity(intent);}
			catch(Exception error){
				transferOpen=false;view.setVisibility(View.VISIBLE);
				view.evaluateJavascript("window.onNativeScreen&&window.onNativeScreen("+screenOn+")",null);
				Toast.makeText(this,"파일 선택을 열지 못했어요.",Toast.LENGTH_LONG).show();
			}
		});
	}
	private WebResourceResponse denied(){return new WebResourceResponse("text/plain","UTF-8",
		403,"Forbidden",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));}
	/**
	 * Keeps the window on screen, with y held between 30dp from the bottom and 30dp from the top.
	 * Example: bounds 1080 wide, width 495, x 900 gives x 585.
	 */
	private void clampPosition(){Rect bounds=Build.VERSION.SDK_INT>=30?manager.getCurrentWindowMetrics().getBounds():
		new Rect(0,0,getResources().getDisplayMetrics().widthPixels,getResources().getDisplayMetrics().heightPixels);
		params.width=Math.min(params.width,bounds.width()-dp(6));
		params.height=Math.min(params.height,bounds.height()-dp(64));
		params.x=Math.max(0,Math.min(params.x,bounds.width()-params.width));
		params.y=Math.max(dp(30),Math.min(params.y,bounds.height()-params.height-dp(30)));}
	/**
	 * The expanded menu's position persists across restarts.
	 */
	private void rememberMenu(){menuX=params.x;menuY=params.y;store.edit().putInt("menuX",menuX).putInt("menuY",menuY).apply();}
	@Override public void onConfigurationChanged(Configuration configuration){
		super.onConfigurationChanged(configuration);
		// After rotation or a resize of the display, the window is re-clamped to the new bounds.
		if(view!=null){clampPosition();manager.updateViewLayout(view,params);}
	}
	public final class PetBridge{
		@JavascriptInterface public void ready(String build){ui.post(()->{
			// With updates present, only a matching build marks the page ready; a stale page
			// cannot confirm a trial.
			if(updates!=null&&!updates.ready(build))return;
			pageReady=true;ui.removeCallbacks(bootTimeout);
			view.evaluateJavascript("window.onNativeScreen&&window.onNativeScreen("+available()+")",null);
			// Keeps a page that loads while the screen is off paused.
			if(!screenOn){view.onPause();view.pauseTimers();}
			dispatchCommand();deliverTransfer();
		});}
		@JavascriptInterface public String runtimeImageFormat(){return "webp";}
		/**
		 * Exports are capped below 200000 characters, the same limit saveState uses.
		 */
		@JavascriptInterface public void exportSave(String encoded){if(encoded!=null&&encoded.length()<200000)transfer(encoded);}
		@JavascriptInterface public void importSave(){transfer(null);}
		@JavascriptInterface public String nativeInfo(){
			try{return new JSONObject().put("version","0.19.1").put("code",29)
				.put("modalGestures",true)
				.put("channel",getPackageName().endsWith(".play")?"play":"direct").toString();}
			catch(Exception error){return "{}";}
		}
		@JavascriptInterface public void openHelp(String lesson){ui.post(()->HelpLinks.open(PetService.this,lesson));}
		@JavascriptInterface public boolean playButtonClick(double volume){return buttonAudio.click(volume);}
		@JavascriptInterface public String updateStatus(){return updates==null?"{\"state\":\"unavailable\"}":updates.status();}
		/**
		 * Update checks run only while the screen is on.
		 */
		@JavascriptInterface public void checkUpdates(boolean manual){if(updates!=null&&screenOn)updates.check(manual);}
		@JavascriptInterface public boolean applyUpdate(){
			// Needs a ready page, a closed menu and available(), and begin() must succeed.
			// Clearing pageReady at once stops a second call from starting another update before
			// the reload.
			if(updates==null||!pageReady||menuOpen||!available()||!updates.begin())return false;
			pageReady=false;ui.post(()->{if(view!=null)loadPage();});return true;
		}
		@JavascriptInterface public String loadState(){return store.getString("state","");}
		@JavascriptInterface public String loadBackup(){return store.getString("backup","");}
		@JavascriptInterface public boolean saveState(String encoded){
			// Accepts only a ready page and JSON whose "version" is 3, kept under 200000
			// characters.
			if(!pageReady||encoded==null||encoded.length()>=200000)return false;
			try{if(new JSONObject(encoded).getInt("version")!=3)return false;}
			catch(Exception error){return false;}
			String current=store.getString("state","");
			// The previous state moves to "backup" in the same synchronous commit, whose success
			// is returned.
			return store.edit().putString("backup",current).putString("state",encoded).commit();
		}
		@JavascriptInterface public void petViewport(int x,int y,int width,int height){
			// Accepts a sprite rectangle of at least 40x40 that fits inside the 180x180 page area.
			if(x<0||y<0||width<40||height<40||x+width>180||y+height>180)return;
			ui.post(()->{
				if(view==null)return;
				if(menuOpen){rememberMenu();params.x=collapsedX;params.y=collapsedY;menuOpen=false;}
				// Shrinks the window to the sprite while keeping it still on screen. Example:
				// petLeft 0 to 20 moves x right by dp(20); a bottom edge of 131 becoming 120
				// raises y by dp(11).
				params.x+=dp(x-petLeft);params.y+=dp((petTop+petHeight)-(y+height));
				petLeft=x;petTop=y;petWidth=width;petHeight=height;
				params.width=dp(width);params.height=dp(height);
				// Resets the window to the collapsed flags: not focusable, with no outside-touch
				// watching.
				params.flags=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
				clampPosition();collapsedX=params.x;collapsedY=params.y;
				manager.updateViewLayout(view,params);
			});
		}
		@JavascriptInterface public void resize(int width,int height,boolean expanded){
			// Accepts menu sizes from 160 to 420 wide and 100 to 650 tall.
			if(width<160||width>420||height<100||height>650)return;
			ui.post(()->{
				if(view==null)return;
				// Expanding records the collapsed spot and jumps to the saved menu spot, if there
				// is one. Collapsing saves the menu spot and returns.
				if(expanded&&!menuOpen){collapsedX=params.x;collapsedY=params.y;menuOpen=true;
					if(menuX>=0&&menuY>=0){params.x=menuX;params.y=menuY;}
				}else if(!expanded&&menuOpen){rememberMenu();params.x=collapsedX;params.y=collapsedY;menuOpen=false;}
				params.width=dp(width);params.height=dp(height);
				// When expanded, the window takes focus and watches outside touches; when
				// collapsed, it is not focusable.
				params.flags=WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|
					(expanded?WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH:WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				clampPosition();manager.updateViewLayout(view,params);
			});
		}
		@JavascriptInterface public void moveMenuBy(int dx,int dy){
			// Steps larger than 100 on either axis are ignored.
			if(Math.abs(dx)>100||Math.abs(dy)>100)return;
			ui.post(()->{if(view!=null&&menuOpen&&available()){params.x+=dp(dx);params.y-=dp(dy);clampPosition();manager.updateViewLayout(view,params);}});
		}
		@JavascriptInterface public void finishMenuMove(){ui.post(()->{if(view!=null&&menuOpen)rememberMenu();});}
		@JavascriptInterface public void moveBy(int dx,int dy){
			if(Math.abs(dx)>100||Math.abs(dy)>100)return;
			// Only a storefront lease blocks dragging, and dragging works with the menu open or
			// closed.
			ui.post(()->{if(view!=null&&!storefrontLease.held()){params.x+=dp(dx);params.y-=dp(dy);clampPosition();manager.updateViewLayout(view,params);}});
		}
		@JavascriptInterface public void walkBy(int dx){
			if(Math.abs(dx)>12)return;
			ui.post(()->{
				if(view==null||menuOpen||!available())return;
				int before=params.x;
				params.x+=dp(dx);clampPosition();
				manager.updateViewLayout(view,params);
				double logicalDx=(double)(params.x-before)/getResources().getDisplayMetrics().density;
				// Reports the distance actually travelled in dp after clamping. Example: dx 10 at
				// density 3 asks for 30px; if only 12px remain, logicalDx is 4 and blocked is
				// true.
				boolean blocked=Math.abs(params.x-before)<Math.abs(dp(dx));
				view.evaluateJavascript("window.onNativeWalk&&window.onNativeWalk("+dx+","+logicalDx+","+blocked+")",null);
			});
		}
		/**
		 * Reverses petViewport's shift so the stored spot matches the default 180-wide layout that
		 * createOverlay restores. Example: with petLeft 20, x is stored as params.x minus dp(20).
		 * Nothing is saved while the menu is open.
		 */
		@JavascriptInterface public void finishMove(){ui.post(()->{if(params!=null&&!menuOpen)store.edit().putInt("x",params.x-dp(petLeft)).putInt("y",params.y+dp(petTop+petHeight-131)).apply();});}
		@JavascriptInterface public void stopPets(){ui.post(()->stopSelf());}
	}
	@Override public IBinder onBind(Intent intent){return null;}
	@Override public void onDestroy(){
		// Clears the static reference only while it still points to this instance, so a newer
		// service keeps its reference.
		if(active.get()==this)active.clear();
		ui.removeCallbacks(bootTimeout);if(updates!=null)updates.close();if(registered){unregisterReceiver(screen);registered=false;}
		if(view!=null){
			// Nulling view first makes the receiver and queued runnables skip it. Timers are
			// resumed because pauseTimers acts on every WebView in the process.
			WebView closing=view;view=null;
			closing.resumeTimers();closing.onResume();
			closing.evaluateJavascript("window.onNativeScreen&&window.onNativeScreen(false)",null);
			try{manager.removeView(closing);}catch(RuntimeException ignored){}
			// destroy runs 100 ms after the final onNativeScreen(false) is queued.
			ui.postDelayed(closing::destroy,100);
		}
		stopForeground(STOP_FOREGROUND_REMOVE);super.onDestroy();
	}
}
