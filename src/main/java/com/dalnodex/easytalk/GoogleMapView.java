package com.dalnodex.easytalk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;

/**
 * Shows either the device's own network position or a position passed in the intent, and can
 * return the shown position as a result.
 */
public class GoogleMapView extends MapActivity implements View.OnClickListener {
	private static final String TAG = "GoogleMapView";
	public static final String LOCATION = "location";
	
	/**
	 * Static, so these fields are shared by every instance. onCreate resets showsPassedPosition each time the
	 * activity is created.
	 */
	private static MapView mMapView;
	private GeoPoint mDefPoint;
	private String mDefCaption = "";
	private MapController mc;
	private static boolean showsPassedPosition = false;
	
	/*
	 * position in microdegrees
	 */
	private static int latitude;
	private static int longitude;
	
	public static GoogleMapView googleMapView = null;
	
	//control button
	private LocationManager lm;
	private LocationListener locationListener;
	private Button mapBack;
	private Button mGps;
	private Button mSat;
	private Button mTraffic;
	private Button mStreetview;
	private ImageView send;
	private ImageView cancel;
	private LinearLayout mapTitle;
	private LinearLayout mapButton;
	
	protected MyLocationOverlay mOverlayController;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 /**Set the activity contect from a layout resourse*/
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.message_map);	// 最主要的就是在这个布局创建一个 map view 组件
        googleMapView = this;
        showsPassedPosition = false;
        // no fix yet: a location viewed before must not be sent as this device's
        latitude = 0;
        longitude = 0;
        // Must run before the intent is read, because it sets mc, mapTitle and mapButton, which
        // that block uses.
        findViews();
        
        // a location passed in the intent is shown instead of the own position
        Intent intent = getIntent();
        if(intent != null){
        	String location = intent.getStringExtra(LOCATION);
        	if(location != null){
        		Log.v(TAG, "location = " + location);
        		//position format: latitude=36150000&longitude=100100000
        		String lat = location.substring(location.indexOf("=")+1, location.indexOf("&"));
        		String lon = location.substring(location.lastIndexOf("=")+1);
        		Log.v(TAG, "lat = " + lat);
        		Log.v(TAG, "lon = " + lon);
        		int latInt=0;
        		int lonInt=0;
				// Values are already in microdegrees and are truncated to int. If parsing fails, 0
				// is kept and the map still centers there.
				try {
					latInt = (int) (Double.parseDouble(lat));
					lonInt = (int) (Double.parseDouble(lon) );
				} catch (Exception e) {
					e.printStackTrace();
				}
        		
        		// showsPassedPosition makes centering and every location update use the passed-in position
        		// instead of the device's own.
        		showsPassedPosition = true;
        		latitude = latInt;
        		longitude = lonInt;        		
        		
        		//set a zoom level
        		mc.setZoom(16);        		
        		this.centerOnGPSPosition();           
        		
        		//show the title, hide the map buttons
        		mapTitle.setVisibility(View.VISIBLE);
        		mapButton.setVisibility(View.INVISIBLE);
        	}
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving by the back key, or being finished by the app, stops the location updates too.
		lm.removeUpdates(locationListener);
	}

	protected boolean isRouteDisplayed() {
		return false;
	}
	private void findViews() {
		Log.v(TAG, "find views");
		mMapView = (MapView) findViewById(R.id.map);	            // 得到Map view。
	    mMapView.setBuiltInZoomControls(true); 
        
        mMapView.setSatellite(false);
        mMapView.setStreetView(false);
        mMapView.setTraffic(true);
        
        mc = mMapView.getController();                                      //得到mapView的控制权,可以用它控制和驱动平移或缩放  
        
        //控制将要显示的地图等级
        mc.setZoom(10); 	
        
        
        mapTitle = (LinearLayout)findViewById(R.id.message_map_title);	  //显示位置的标题
        mapButton = (LinearLayout)findViewById(R.id.msg_map_button);  
        mapBack = (Button)findViewById(R.id.message_map_back);	  //左上角的返回按钮 
        mapBack.setOnClickListener(this);	  //返回按钮注册回调函数              
        mGps = (Button)findViewById(R.id.gps);
        mGps.setOnClickListener(this);
        mSat = (Button)findViewById(R.id.sat);    //卫星视图
        mSat.setOnClickListener(this);
        mTraffic = (Button)findViewById(R.id.traffic); //交通视图
        mTraffic.setOnClickListener(this);  
        mStreetview = (Button)findViewById(R.id.streetview);//虚拟现实视图
        mStreetview.setOnClickListener(this);  
        
        //发送当前位置
        send = (ImageView)findViewById(R.id.location_send);
        send.setOnClickListener(this);
        cancel = (ImageView)findViewById(R.id.location_cancel);
        cancel.setOnClickListener(this);
        
        lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);//取得系统定位服务
        
        locationListener = new MyLocationListener();
        //注册位置变化监听
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);        
    
    	centerOnGPSPosition();  //WIFI定位程序 
	}
	
	protected void centerOnGPSPosition() {
        Log.d(TAG, "centerOnGPSPosition");
        String provider = LocationManager.NETWORK_PROVIDER;
        Location loc = lm.getLastKnownLocation(provider);//获取到最后的位置         
        Log.d(TAG, "location = " + loc);
        // A passed-in position is centered even without a last known network location.
        if(loc != null || showsPassedPosition){
	        if(showsPassedPosition){
	        mDefPoint = new GeoPoint(latitude,longitude);   
	        mDefCaption = "He's here";
	        Log.v(TAG, "He's here");
	        }else{
	        /*We have to store then values in microdegrees: let us multiply the values by 1E6 and cast them to integers.*/
	        mDefPoint = new GeoPoint((int)(loc.getLatitude() * 1e6), (int)(loc.getLongitude() * 1e6));
	        // Example: 36.15° becomes 36150000. These static values are what send returns.
	        latitude = (int)(loc.getLatitude() * 1e6);
	        longitude = (int)(loc.getLongitude() * 1e6);
	        mDefCaption = "I'm here";
	        Log.v(TAG, "I'm here");
	        }

	        mc.animateTo(mDefPoint);
	        mc.setCenter(mDefPoint);

	        //Overlay is an interface of Android base class that allows you to draw on the canvas
	        MyPositionOverlay mo = new MyPositionOverlay(this);
	        mo.onTap(mDefPoint, mMapView);
	        List<Overlay> overlays = mMapView.getOverlays();
	        // Each call adds another overlay; earlier ones stay in the list.
	        overlays.add(mo);
        }        
	}
	
	
	//该内部类用于定位后画出图标
	//Overlay is a Map View Component that lets you draw content on the MapView canvas layer. 
  //画图标覆盖物
	private class	MyPositionOverlay extends Overlay {
		private Context context;
		
		public	MyPositionOverlay(Context context) {
			this.context = context;
		}
		
		@Override
		public	void	draw(Canvas canvas,	MapView	mapView,	boolean	shadow)	{
			super.draw(canvas, mapView, shadow);
			Projection	projection = mapView.getProjection();
			Point	point = new	Point();
			// 把GEO经纬度点转换为当前画布的像素点。
			projection.toPixels(mDefPoint, point);
			// ---add the marker---
			Bitmap marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.msg_location);
			// Puts the marker's bottom-right corner on the point. A 32×32 marker at pixel
			// (100,200) is drawn from (68,168).
			canvas.drawBitmap(marker, point.x -	marker.getWidth(), point.y - marker.getHeight(),	null);
		}
	}
		
	//控制按钮响应
	public	void	onClick(View v)	{
		switch (v.getId()) {
		case R.id.message_map_back:
			lm.removeUpdates(locationListener);
			showsPassedPosition = false;
			finish();
			break;
		case R.id.location_send:
			// Re-reads the position first. When showsPassedPosition is set, the passed-in coordinates are sent
			// back unchanged.
			centerOnGPSPosition();	//重新定位当前地址
			// A zero coordinate is treated as having no fix yet, so nothing is returned.
			if (latitude!=0&&longitude!=0){
			Intent location_intent = new Intent();
			location_intent.putExtra(LOCATION, "latitude=" + latitude+"&longitude="+longitude);
			setResult(RESULT_OK, location_intent);
			lm.removeUpdates(locationListener);	//停止定位
			finish();
			}else
			{
			Toast.makeText(getBaseContext(), "please waiting ...", Toast.LENGTH_LONG).show();	
			}
			break;
		case R.id.gps:
			centerOnGPSPosition();
			break;
		case R.id.sat:
			mMapView.setSatellite(!mMapView.isSatellite());
			break;
		case R.id.traffic:
			mMapView.setTraffic(!mMapView.isTraffic());
			break;
		case R.id.streetview:
			mMapView.setStreetView(!mMapView.isStreetView());
			break;
		case R.id.location_cancel:
			// Unlike back, this leaves showsPassedPosition as it is.
			lm.removeUpdates(locationListener);
			finish();
			break;
		default:
			break;
		}
	}	
    
    
    /***
     * 定位监听
     *
     */
    private class	MyLocationListener	implements	LocationListener{ 
		// 当某个位置发生变化后调用此方法，并把新的位置的经纬度作为参数传入此方法					
		public void onLocationChanged(Location location) {
			Log.v(TAG, "MyLocationlistener::onLocationChanged");
			if (location != null) {
				Log.v(TAG, "Location changed : lat: " + location.getLatitude() + " Lng: " + location.getLongitude());
				
				if(showsPassedPosition){
				mDefPoint = new GeoPoint(latitude,longitude);   
				mDefCaption = "He's here";
				}else{
				/*We have to store then values in microdegrees: let us multiply the values by 1E6 and cast them to integers.*/
				mDefPoint = new GeoPoint((int)(location.getLatitude() * 1e6), (int)(location.getLongitude() * 1e6));
				mDefCaption = "Lat: " + location.getLatitude() + " Lng: " + location.getLongitude();
				}
				
				
				mc.animateTo(mDefPoint);
				mc.setCenter(mDefPoint);

			
				//地图添加覆盖物
		        MyPositionOverlay mo = new MyPositionOverlay(GoogleMapView.this);
		        mo.onTap(mDefPoint, mMapView);
		        mMapView.getOverlays().add(mo);
				
			}
		}
			
		public void onProviderDisabled(String provider) {                      }
			
		public void onProviderEnabled(String provider) {                       }
		public void onStatusChanged(String	provider, int status, Bundle extras) { }
	}
}
