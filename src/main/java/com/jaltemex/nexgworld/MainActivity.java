/*
 * Drives a VPN login screen. On start it polls every five seconds on a Timer thread, first a
 * configuration endpoint for the main tunnel address and then that tunnel for a country list,
 * caching both replies in SettingPreferences. The connect button posts the credentials, operator
 * codes, chosen server id and device id to the tunnel. A result code of 1 leads through the
 * VpnService consent flow to starting and binding EasyVpnService, whose messages arrive in
 * handleMessage and update the button, flag and remaining-days text or trigger a logout request.
 * Shared fields such as lStatus, isTextChanged and vpnServerStatus carry the connection state
 * between button presses, timers and handler messages.
 */
package com.jaltemex.nexgworld;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.haipq.android.flagkit.FlagImageView;
import com.jaltemex.common.Country;
import com.jaltemex.common.SettingPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that mHandler, which wraps this activity, can route the service's
 * connect and disconnect messages into handleMessage.
 */
public class MainActivity extends AppCompatActivity implements Handler.Callback {

	private EditText txt_pin, txtPassword, txtUserName;
	private Button btnConnect;
	private TextView txt_date, txt_connect_status, list_country, serverName;
	private LinearLayout dl;
	private FlagImageView flag_imageView;
	private RadioGroup radioTransport;
	private RadioButton radioTransportType;
	RequestQueue requestQueue;
	String serverid, myListServerid;
	String uuid;
	String userName, password, pin;
	AlertDialog.Builder alertDialog, alertDialogBuilder;
	/**
	 * Becomes true once the service reports a connection. While it is true, the click listener
	 * skips the connect path and takes the disconnect branch.
	 */
	boolean isTextChanged = false;
	/**
	 * Parsed from the telephony operator string when a connect starts. Both stay 0 until that
	 * succeeds, and they keep their previous values if parsing fails.
	 */
	int mnc, mcc;
	/**
	 * 0 for the UDP radio button and 1 for TCP; sent as the transport_type form field. It stays 0
	 * until the radio group changes.
	 */
	int transport_type = 0;
	// for main tunnel
	String app = "easytunnel-ssl";
	int easyTunnel_port;
	/**
	 * Sent as the country_list form field in every server-list request.
	 */
	int country_list = 1;
	/**
	 * Reassigned for each scheduled task, so it only refers to the most recently created Timer.
	 */
	Timer timer;
	MainTunnelTimer mainTunnelTimer;
	ConnectTimer connectTimer;
	ButtonConnectTimer buttonConnectTimer;
	SettingPreferences preferences;
	Handler mHandler;
	private ListView lv;
	ArrayList<Country> myList;
	MyAdapter myadapter;
	/**
	 * 0 during normal use and 1 after the user presses disconnect; sent as the logout field.
	 * doVpnDisconnect and ButtonConnectTimer reset it to 0.
	 */
	int lStatus = 0;
	String[] networkName = new String[] { "WIFI", "Etisalat", "DU" };
	/**
	 * Holds the bound service instance while a binding is live; set in onServiceConnected.
	 */
	public EasyVpnService mService = null;
	/**
	 * Set true by the connect message, and also by every call to isMyServiceRunning. Each button
	 * press clears it, and ConnectTimer reads it two seconds after a successful authentication.
	 */
	private boolean vpnServerStatus = false;
	/**
	 * Marks the first stage of MainTunnelTimer as done; only the main-tunnel success callback sets
	 * it.
	 */
	boolean tunnel_response = false;
	/**
	 * Marks the country-list stage as done; once both flags are true, MainTunnelTimer cancels
	 * itself.
	 */
	boolean country_response = false;
	/**
	 * Tracks whether doBindService has run, so that doUnbindService only unbinds a connection it
	 * registered.
	 */
	private boolean mIsBound;

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * The binder is cast to EasyVpnService.LocalBinder, and mHandler is handed to the service so
	 * it can post connect and disconnect messages back here. mHandler must already exist, which
	 * onCreate ensures before any bind.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {

			mService = ((EasyVpnService.LocalBinder) service).getInstance();
			mService.setHandler(mHandler);
			System.out.println(" OnServiceConnected  1>>  ");

		}

		// Android calls this only when the connection is lost unexpectedly, not on unbindService.
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	// onCreate method
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Setup order matters: the handler exists before any bind, the polling timer starts before
		// preferences is assigned, and the listeners that use preferences only run after onCreate
		// returns.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Both callbacks are empty, so startup continues whether or not each permission is
		// granted.
		PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this, new PermissionsResultAction() {
			@Override
			public void onGranted() {

			}

			@Override
			public void onDenied(final String permission) {

			}
		});
		// On API 23 and later, opens the system prompt to exempt the app from battery
		// optimization. This happens on every launch until the exemption is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			String packageName = getPackageName();
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
				Intent intent_power = new Intent();
				intent_power.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent_power.setData(Uri.parse("package:" + packageName));
				startActivity(intent_power);
			}
		}
		// Created on the UI thread in onCreate, so it uses the main looper and handleMessage runs
		// on the UI thread.
		if (mHandler == null) {
			mHandler = new Handler(this);
		}
		// call all view and layout
		txtUserName = findViewById(R.id.editUserId);
		txtPassword = findViewById(R.id.editPassword);
		btnConnect = findViewById(R.id.btnConnect);
		radioTransport = findViewById(R.id.radioTransportGroup_NexG);
		txt_date = findViewById(R.id.txt_expired);
		txt_pin = findViewById(R.id.edit_pin);
		txt_connect_status = findViewById(R.id.txt_connect_status);
		list_country = findViewById(R.id.list_country);
		dl = findViewById(R.id.dl);
		flag_imageView = findViewById(R.id.image_con);
		flag_imageView.setVisibility(View.GONE);
		// call main tunnel
		requestQueue = Volley.newRequestQueue(this);
		mainTunnelTimer = new MainTunnelTimer();
		timer = new Timer();
		// The first run is immediate and later runs follow every 5000 ms on the Timer's own
		// thread. The task cancels itself once both responses have arrived.
		timer.schedule(mainTunnelTimer, 0, 5000);

		// call list view for looding server and country
		alertDialog = new AlertDialog.Builder(MainActivity.this);
		// The country picker builds a fresh dialog on each tap, fills myList from the cached JSON
		// if the list is empty, and shows it in a ListView.
		dl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("Country flag onclick>>>>");
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				LayoutInflater inflater = getLayoutInflater();
				View view = inflater.inflate(R.layout.list_view, null);
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				builder.setView(view);

				lv = view.findViewById(R.id.mylistview);
				final AlertDialog alert = builder.create();
				alert.setTitle("Country    CN      Loads");
				// Parsing happens only when the list is empty, so a list built earlier is reused
				// even if a newer cache was stored since.
				if (myList == null || myList.isEmpty()) {
					System.out.println("mylist is empty");
					// The cache is expected to be an object with a country_list array whose
					// entries have id, country, country_code, server_number, connections and load.
					// A missing key throws JSONException, which ends the loop and keeps the
					// entries added before it.
					String country_json_list = preferences.getCountry_json_list();
					System.out.println("cache Response country list" + country_json_list);
					try {
						myList = new ArrayList<Country>();
						if (country_json_list != null) {
							JSONObject json = new JSONObject(country_json_list);
							JSONArray jsonArray = json.getJSONArray("country_list");
							System.out.println(" Lenth of country list " + jsonArray.length());
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								System.out.println(" Lenth of country list >>> >>> " + jsonObject.toString());
								String id = jsonObject.getString("id");
								String name_country = jsonObject.getString("country");
								String code_country = jsonObject.getString("country_code");
								String server_count = jsonObject.getString("server_number");
								int cn = jsonObject.getInt("connections");
								// getInt truncates a fractional load before the value is widened
								// to float; a load of 2.7 becomes 2.0.
								float load = jsonObject.getInt("load");
								System.out.println(" Country and code  " + name_country + " " + code_country + " Id" + id
										+ " server code " + server_count);
								myList.add(new Country(id, name_country, code_country, server_count, cn, load));
							}
						} else {
							System.out.println(" Country response null from server ");

						}

					} catch (JSONException e) {

						e.printStackTrace();
					}
				}

				myadapter = new MyAdapter(MainActivity.this.getApplicationContext(), R.layout.list_item, myList);

				lv.setAdapter(myadapter);

				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The flag drawable is found by name: country code "AE" gives the resource
						// name flag_ae.
						String flagstr = myList.get(position).getCode_country().toLowerCase(Locale.ROOT);
						String id_flag = "flag_" + flagstr;
						System.out.println("Country flage " + id_flag);
						String server_no = myList.get(position).getServer_count();
						System.out.println(" Country code,Server Number " + flagstr + " " + server_no);
						// server_number is a string here. A non-numeric value throws
						// NumberFormatException. A count of 0 shows only the country name, while 3
						// shows the name followed by "(Server 3)".
						int server_count = Integer.parseInt(server_no);
						// A server chosen here takes precedence over the stored server id on the
						// next connect.
						myListServerid = myList.get(position).get_id();

						flag_imageView.setVisibility(View.VISIBLE);
						flag_imageView.setImageResource(MainActivity.this.getApplicationContext().getResources()
								.getIdentifier(id_flag, "drawable", MainActivity.this.getPackageName()));

						if (server_count == 0) {
							list_country.setText(myList.get(position).getName_country());

						} else {

							list_country.setText(myList.get(position).getName_country() + "    (Server "
									+ myList.get(position).getServer_count() + ") ");
						}
						alert.cancel();

					}

				});
				alert.show();

			}
		});
		// Restores the saved user name, password and PIN into the input fields.
		preferences = SettingPreferences.getInstance(getApplicationContext());
		txtUserName.setText(preferences.getUserName());
		txtPassword.setText(preferences.getPassword());
		txt_pin.setText(preferences.getPin());

		// check vpn service is already running or not.
		if (isMyServiceRunning(EasyVpnService.class) && vpnServerStatus) {
			System.out.println(" VPN Status " + vpnServerStatus);
			txt_connect_status.setText("VPN CONNECTED ");
			onActivityResult(0, RESULT_OK, null);

			btnConnect.setText(R.string.connected);
			btnConnect.setBackgroundResource(R.drawable.background_login);
			isTextChanged = true;
		}
		preferences.clear();
		// Maps the checked radio button to transport_type (UDP 0, TCP 1) and stores it with
		// setProtocol.
		radioTransport.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				radioTransportType = group.findViewById(checkedId);
				int rid = radioTransport.getCheckedRadioButtonId();
				switch (rid) {
				case R.id.radioUdp:
					transport_type = 0;
					preferences.setProtocol(transport_type);
					System.out.println(" Transport type is " + transport_type);
					break;
				case R.id.radioTcp:
					transport_type = 1;
					preferences.setProtocol(transport_type);
					System.out.println(" Transport type is 1" + transport_type);
				}

			}
		});

		btnConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				vpnServerStatus = false;
				String buttontext = btnConnect.getText().toString();
				// check text on button stop connecting then stop connection call
				if (buttontext.equals("STOP CONNECTING")) {
					System.out.println(" Stop Connecting press ");
					buttonConnectTimer = new ButtonConnectTimer();
					timer = new Timer();
					timer.schedule(buttonConnectTimer, 800);
				}

				// if username password textfill fill up ,if yes then call vpn to authentication check
				userName = txtUserName.getText().toString();
				password = txtPassword.getText().toString();
				pin = txt_pin.getText().toString();
				System.out.println("username " + userName);
				// Credentials are checked only when the PIN is empty; any non-empty PIN skips the
				// check entirely.
				if (pin.isEmpty()) {

					if (!userName.isEmpty() && !password.isEmpty()) {

					} else {
						Toast.makeText(getApplicationContext(), "username password fill up  ", Toast.LENGTH_LONG)
								.show();
						return;

					}

				}
				// The connect path needs the literal label "Connect", no established connection
				// and lStatus 0. Any other label, including the connected label from resources,
				// leads to the disconnect branch.
				if (buttontext.equals("Connect") && isTextChanged == false && lStatus == 0) {
					txt_connect_status.setText(" Vpn start connecting ");
					txt_connect_status.setText(" Connecting in process ");
					btnConnect.setText("STOP CONNECTING");
					btnConnect.setBackgroundResource(R.drawable.background_login3);
					// Telephony Manager class
					try {
						TelephonyManager telephonyManager = (TelephonyManager) MainActivity.this
								.getSystemService(Context.TELEPHONY_SERVICE);
						if (telephonyManager != null) {
							String networkOperator = telephonyManager.getNetworkOperator();
							if (!TextUtils.isEmpty(networkOperator)) {
								// The operator string holds the MCC in its first three digits and
								// the MNC in the rest. "31026" gives mcc 310 and mnc 26; an MNC of
								// "05" becomes 5.
								mcc = Integer.parseInt(networkOperator.substring(0, 3));
								mnc = Integer.parseInt(networkOperator.substring(3));
								Log.e("Log", "Telephone Code "+ networkOperator +"  "+mcc+" "+mnc );
							}
						}
					} catch (Exception e) {
						System.out.println("Error from Telephony Number" + e);
						// The toast is posted to the main looper, and mcc and mnc keep their
						// earlier values.
						Handler mainHandler = new Handler(Looper.getMainLooper());

						Runnable myRunnable = new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "Not identified Network  ", Toast.LENGTH_LONG)
										.show();

							}
						};
						mainHandler.post(myRunnable);

					}

					// all info getting from uses device
					uuid = Settings.Secure.getString(MainActivity.this.getApplicationContext().getContentResolver(),
							Settings.Secure.ANDROID_ID);

					System.out.println("username and uuid 3 " + userName + " " + uuid);

					// getting myListServreid for click on the user country flag
					if (myListServerid != null) {
						serverid = myListServerid;
					} else if (preferences.getServer_id() != null) {
						serverid = preferences.getServer_id();
					} else {
						serverid = null;
					}
					System.out.println(" Server id 2 " + serverid);

					// Guarantees a non-null list, so the loop below simply does nothing when no
					// countries are cached.
					if (myList == null || myList.isEmpty()) {
						myList = new ArrayList<Country>();
					}
					if (serverid != null) {

						// Reapplies the flag and label of the cached country whose id matches the
						// chosen server.
						for (int i = 0; i < myList.size(); i++) {
							if (serverid.equals(myList.get(i).get_id())) {
								String id_flag = "flag_" + myList.get(i).getCode_country().toLowerCase(Locale.ROOT);
								String server_no = myList.get(i).getServer_count();
								int server_count = Integer.parseInt(server_no);
								myListServerid = myList.get(i).get_id();
								flag_imageView.setVisibility(View.VISIBLE);
								flag_imageView.setImageResource(MainActivity.this.getApplicationContext().getResources()
										.getIdentifier(id_flag, "drawable", MainActivity.this.getPackageName()));
								if (server_count == 0) {
									list_country.setText(myList.get(i).getName_country() + "");
								} else {

									list_country.setText(myList.get(i).getName_country() + "    (Server "
											+ myList.get(i).getServer_count() + ") ");
								}

							}

						}

					}

					// Authentication is sent only once the main tunnel address is known from
					// MainTunnelTimer's first stage. Otherwise nothing is sent and the button
					// keeps its STOP CONNECTING label.
					if (preferences.getMain_tunnel_ip() != null && preferences.getMain_tunnel_port() != 0) {
						vpnDetails(userName, password, pin, mnc, mcc, serverid, preferences.getMain_tunnel_ip(),
								preferences.getMain_tunnel_port(), preferences.getMain_path(), transport_type, uuid,
								lStatus);
					} else {
						System.out.println("Main tunnel IP,Port and path Null ->" + preferences.getMain_tunnel_ip());
					}

					// Credentials are saved as soon as the request is queued, whatever the server
					// later answers.
					preferences.setUserName(userName);
					preferences.setPassword(password);
					preferences.setPin(pin);

				} else {
					// Setting lStatus to 1 marks this as a user-requested logout. The service is
					// told to disconnect through startService, and the second status text
					// immediately replaces the first.
					lStatus = 1;
					System.out.println("Logout status " + lStatus);
					txt_connect_status.setText("DISCONNECTING...");
					startService(getServiceIntent().setAction(EasyVpnService.ACTION_DISCONNECT));
					System.out.println("VPN disconnected ");
					txt_connect_status.setText("DISCONNECTED");
				}

			}
		});
		// Network connection
		if (!preferences.CheckedOnline()) {
			try {

				alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle("EasyTunnel");
				alertDialogBuilder.setMessage(
						"You need a network connection to \n use this application.Please turn on \n mobile network or WI-FI in settings");
				alertDialogBuilder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						Intent dialogIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						startActivity(dialogIntent);
						arg0.dismiss();

					}
				});
				alertDialogBuilder.setNegativeButton("Work offline", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog dialogNetCheck = alertDialogBuilder.create();
				dialogNetCheck.show();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed. mIsBound is set whether or not bindService
	 * succeeds.
	 */
	private void doBindService() {
		// Establish a connection with the service.
		bindService(new Intent(this, EasyVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
		System.out.println(" Establish a connection with the service.  We use an explicit ");
	}

	private void doUnbindService() {

		// unbindService throws IllegalArgumentException for a connection that is not registered,
		// and this flag keeps that from happening.
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}

	}

	@Override
	protected void onDestroy() {
		// Unbinds and stops the polling task; tasks scheduled on other Timer instances are not
		// cancelled here.
		super.onDestroy();
		doUnbindService();
		mainTunnelTimer.cancel();
	}

	// main tunnel request
	private void getMainTunnel() {

		// The base URL comes from the "userDetails" shared preferences key auth_url, with a
		// built-in default, and the app name is added as a query parameter.
		String url = getSharedPreferences("userDetails", MODE_PRIVATE).getString("auth_url", "https://auth.vpn.example/") + "?app=" + app;
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener() {
					@Override
					public void onResponse(Object response) {
						System.out.println(
								" Main tunnel server response country list >>> " + response.toString() + url);
						// Any successful HTTP reply ends the first polling stage, even when
						// parseFromMainTunnel does not return 1.
						tunnel_response = true;

						int result = preferences.parseFromMainTunnel(response.toString());
						if (result == 1) {
							System.out.println(" Result from json response " + response.toString());

						}

						else {
							System.out.println(" Error response from Json Object");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("An Error occurred while making the request" + error.getMessage());
					}
				});
		// A request is queued on every tick until a reply arrives, so several may be in flight at
		// once.
		requestQueue.add(jsObjRequest);
	}

	// vpn tunnel server subscribe details
	private void vpnDetails(final String username, final String password, final String pin, final int mnc,
			final int mcc, final String server_id, final String easytunnel_ip, final int easytunnel_port,
			final String path, final int transport_type, final String uuid, final int lStatus) {

		String port = "";
		if (easytunnel_port == 443 || easytunnel_port == 80) {

		} else {
			port = port + easytunnel_port;
		}
		String http = "https";
		String url = http + "://" + easytunnel_ip + ":" + port + path;
		txt_connect_status.setText(" Doing vpn authentication ");
		System.out.println(" Requesting vpn details  " + url + "   port " + easytunnel_port + " user" + username);
		try {
			// The form body comes from getParams below. The reply is turned into a result code by
			// parseFromJson: 1 continues to the VPN, while 2, 4, 6 and 7 each show their own
			// message and reset the button.
			StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					System.out.println("Response from Server " + response);
					int result_Code = preferences.parseFromJson(response);
					System.out.println("Result Code  " + result_Code);
					if (result_Code == 1) {
						// VpnService.prepare returns null once the user has already consented, so
						// onActivityResult is called directly. Otherwise the system consent screen
						// opens and its result arrives in onActivityResult.
						Intent intent = VpnService.prepare(MainActivity.this);
						txt_connect_status.setText("Preparing connect with vpn server  ");
						// Two seconds later ConnectTimer resets the UI unless a connect message
						// has set vpnServerStatus by then.
						connectTimer = new ConnectTimer();
						timer = new Timer();
						timer.schedule(connectTimer, 2000);
						if (intent != null) {
							startActivityForResult(intent, 0);

						} else {
							onActivityResult(0, RESULT_OK, null);
						}

					}
					else if (result_Code == 2) {
						txt_connect_status.setText(" Username password or pin is  expired   ");

						btnConnect.setText("Connect");
						btnConnect.setBackgroundResource(R.drawable.background_login2);
					} else if (result_Code == 4) {
						txt_connect_status.setText(" Device id not match   ");

						btnConnect.setText("Connect");
						btnConnect.setBackgroundResource(R.drawable.background_login2);
					} else if (result_Code == 6) {
						txt_connect_status.setText(" Device id not match  1 ");

						btnConnect.setText("Connect");
						btnConnect.setBackgroundResource(R.drawable.background_login2);

					} else if (result_Code == 7) {
						txt_connect_status.setText(" Username|Password|DeviceID not valid ");

						btnConnect.setText("Connect");
						btnConnect.setBackgroundResource(R.drawable.background_login2);
					} else {
						txt_connect_status.setText("Authentication failed-Username password invalid  ");
						btnConnect.setText("Connect");
						btnConnect.setBackgroundResource(R.drawable.background_login2);
					}

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A Volley error often has a null message, so a fixed text is logged in that
					// case.
					Log.e("Error.Respons ", error.getMessage() == null ? "Error.Response VPN Details" : error.getMessage());
					System.out.println("Error response from server " + error.getMessage());
					txt_connect_status.setText("Connection failed choose another server ");
					btnConnect.setText("Connect");
					btnConnect.setBackgroundResource(R.drawable.background_login2);

				}
			}) {

				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user", username);
					params.put("pass", password);
					params.put("pin", pin);
					params.put("mnc", String.valueOf(mnc));
					params.put("mcc", String.valueOf(mcc));
					params.put("server_id", server_id);
					params.put("ip", easytunnel_ip);
					params.put("port", String.valueOf(easytunnel_port));
					params.put("path", path);
					params.put("transport_type", String.valueOf(transport_type));
					params.put("uuid", uuid);
					// On the connect path lStatus is always 0 here, because the branch requires
					// it.
					params.put("logout", String.valueOf(lStatus));
					System.out.println(" VPN respnse details " + params.keySet());
					return params;
				}
			};
			// The tag lets ButtonConnectTimer drop this request with cancelAll; the server-list
			// and logout requests carry no tag.
			stringRequest.setTag(MainActivity.this);
			requestQueue.add(stringRequest);

		} catch (Exception e) {
			System.out.println(" An Error occurred while making the request 2" + e.getMessage());
		}

	}

	// get all server country list
	private void getServerList(final int country_list, final String easytunnel_ip, final int easytunnel_port,
			final String path) {
		// Builds the URL the same way as vpnDetails, with the port left empty for 443 or 80.
		String port = "";
		if (easytunnel_port == 443 || easytunnel_port == 80) {

		} else {
			port = port + easytunnel_port;
		}
		String http = "https";
		String url = http + "://" + easytunnel_ip + ":" + port + path;
		System.out.println(" URL is >>>>>>> from country list " + url);
		System.out.println(" Requesting vpn details  " + url + "   port    >> " + easytunnel_port);
		try {

			StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					country_response = true;
					System.out.println(" Server response is " + response);
					// The raw reply is cached without validation; it is parsed only when the
					// country dialog opens with an empty list.
					preferences.setCountry_json_list(response);

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("Error.Respons ", error.getMessage() == null ? "Error.Response VPN Details" : error.getMessage());
					System.out.println("Error response from server " + error.getMessage());
				}
			}) {

				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("country_list", String.valueOf(country_list));
					System.out.println(" VPN respnse details " + params.toString());
					return params;
				}
			};
			requestQueue.add(stringRequest);
		} catch (Exception e) {
			System.out.println(" An Error occurred while making the request 8 " + e.getMessage());

		}

	}

	// vpn logout details
	private void vpnDetailslog(final String username, final String password, final String pin, final int mnc,
			final int mcc, final String server_id, final String easytunnel_ip, final int easytunnel_port,
			final String path, final String uuid, final int lStatus) {

		// Sends the same fields as vpnDetails without transport_type, and both the reply code and
		// any error are only logged.
		String port = "";
		if (easytunnel_port == 443 || easytunnel_port == 80) {

		} else {
			port = port + easytunnel_port;
		}
		String http = "https";
		String url = http + "://" + easytunnel_ip + ":" + port + path;
		System.out.println(" logout url 1" + url);
		try {
			StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					System.out.println("Response from Server logout" + response);
					int result_Code = preferences.parseFromJson(response);
					System.out.println(" Result Code logout  " + result_Code);

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {

				}
			}) {

				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user", username);
					params.put("pass", password);
					params.put("pin", pin);
					params.put("mnc", String.valueOf(mnc));
					params.put("mcc", String.valueOf(mcc));
					params.put("server_id", server_id);
					params.put("ip", easytunnel_ip);
					params.put("port", String.valueOf(easytunnel_port));
					params.put("path", path);
					params.put("uuid", uuid);
					// The logout field is fixed at 1, so the lStatus argument does not change what
					// is sent.
					params.put("logout", String.valueOf(1));
					System.out.println(" Log out Status from Server " + params.get("logout"));
					return params;
				}
			};
			requestQueue.add(stringRequest);

		} catch (Exception e) {
			System.out.println("An Error occurred while making the request 5 " + e.getMessage());
		}

	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// Any non-OK result, such as a declined consent dialog, leaves the UI as it was. On
		// success the service is started with ACTION_CONNECT and then bound so that it receives
		// mHandler.
		if (result == RESULT_OK) {
			startService(getServiceIntent().setAction(EasyVpnService.ACTION_CONNECT));
			doBindService();
			System.out.println("Service Start 1");

		}
	}

	private Intent getServiceIntent() {
		System.out.println("Service Start 2");
		// An explicit intent for EasyVpnService; callers add the action.
		return new Intent(this, EasyVpnService.class);

	}


	@Override
	public void onBackPressed() {

		// Sends the task to the background instead of finishing, so the activity, its bindings and
		// its timers stay alive.
		moveTaskToBack(true);

	}

	// call when vpn stop
	private void doVpnDisconnect() {

		// Runs when the service reports a disconnect. It sends a logout built from the fields of
		// the last connect press, then resets the button and state.
		System.out.println("VPN is disconnected ");
		txt_connect_status.setText("DISCONNECTED");
		uuid = Settings.Secure.getString(this.getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (preferences.getMain_tunnel_ip() != null && preferences.getMain_tunnel_port() != 0) {
			vpnDetailslog(userName, password, pin, mnc, mcc, serverid, preferences.getMain_tunnel_ip(),
					preferences.getMain_tunnel_port(), preferences.getMain_path(), uuid, lStatus);
		}
		System.out.println(" URL is >>>>>>>  logout 2 ");
		// Called here from handleMessage, which already runs on the UI thread, so runOnUiThread
		// executes this immediately.
		runOnUiThread(new Runnable() {
			public void run() {

				btnConnect.setText("Connect");
				System.out.println("Sevivice Destroy Method Called ");
				btnConnect.setBackgroundResource(R.drawable.background_login2);
				isTextChanged = false;
				lStatus = 0;
				System.out.println("Logout Status  " + lStatus);

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		// Inflates the main menu; returning true shows it.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	// call menu item onclick
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.log) {
			startActivity(new Intent(this, LogActivity.class));
		}

		return true;
	}
	// response handle

	@Override
	public boolean handleMessage(Message m) {
		System.out.println("On handle Message ");

		// String resource ids serve as message codes shared with the service.
		if (m.what == R.string.disconnect) {
			doVpnDisconnect();
		} else if (m.what == R.string.connect) {

			System.out.println(" Server is conneced here >>>");
			btnConnect.setText(R.string.connected);

			btnConnect.setBackgroundResource(R.drawable.background_login);
			vpnServerStatus = true;
			isTextChanged = true;
			txt_connect_status.setText("VPN CONNECTED ");

			// The country code, name and server number are read from preferences as they stand
			// when the connect message arrives.
			String code_flag = preferences.getCountry_code().toLowerCase(Locale.ROOT);
			System.out.println(" Country code " + code_flag);
			String id_flag = "flag_" + code_flag;
			String serverno = preferences.getCountry_server_number();
			System.out.println(" Server number is " + serverno);
			flag_imageView.setImageResource(MainActivity.this.getApplicationContext().getResources()
					.getIdentifier(id_flag, "drawable", MainActivity.this.getPackageName()));
			// An empty server number counts as 0. "" shows only the country name, while "2" adds
			// "(Server 2)".
			int server_no = 0;
			if (!serverno.equals("")) {
				server_no = Integer.parseInt(serverno);
			}

			if (server_no == 0) {
				flag_imageView.setImageResource(MainActivity.this.getApplicationContext().getResources()
						.getIdentifier(id_flag, "drawable", MainActivity.this.getPackageName()));
				list_country.setText(preferences.getCountry_name());

			} else {
				flag_imageView.setImageResource(MainActivity.this.getApplicationContext().getResources()
						.getIdentifier(id_flag, "drawable", MainActivity.this.getPackageName()));
				list_country.setText(preferences.getCountry_name() + "   (Server "
						+ preferences.getCountry_server_number() + ")");

			}
			flag_imageView.setVisibility(View.VISIBLE);
			try {
				String expired_date = preferences.getExpired_date();
				System.out.println(" Curent timr and expired time  " + expired_date);
				// Today is formatted and parsed back, so both dates fall at local midnight. An
				// expiry ten days ahead gives 864000000 ms, and dividing by 86400000 yields 10.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date now = new Date();
				String dateStarString = dateFormat.format(now);
				Date start = dateFormat.parse(dateStarString);
				Date end = dateFormat.parse(expired_date);
				System.out.println(" Starting date and expired date  " + start.toString() + " " + end.toString());
				long diff = end.getTime() - start.getTime();
				System.out.println(" Time diffrence is " + diff);
				int diffDays = (int) (diff / (24 * 60 * 60 * 1000));
				System.out.println(" diffDays diffrence is " + diffDays);
				txt_date.setText("You have  " + diffDays + " days remaining ");

			} catch (Exception e) {
				// A missing or malformed expiry date lands here and leaves the days text
				// unchanged.
				System.out.println(" Exception from date format " + e.getMessage());
			}

		}

		return true;
	}

	// check my service is already running or not
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		// Sets vpnServerStatus to true before scanning, whatever the scan finds, then matches
		// running services by class name.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		vpnServerStatus = true;

		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// make the text view look like a hyperlink
	public static void makeTextViewHyperlink(TextView tv) {
		// Wraps the whole current text in a URLSpan with target "#", so it is styled as a link.
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		ssb.append(tv.getText());
		ssb.setSpan(new URLSpan("#"), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ssb, TextView.BufferType.SPANNABLE);

	}

	/**
	 * Runs on the Timer thread as a two-stage poll: it fetches the main tunnel until a reply sets
	 * tunnel_response, then the country list until country_response, then it cancels itself.
	 * Volley delivers the replies on the main thread.
	 */
	class MainTunnelTimer extends TimerTask {

		@Override
		public void run() {
			System.out.println(" Timer Called ");

			if (!tunnel_response) {
				System.out.println(" Timer called up >>>>> 1");
				getMainTunnel();
			} else if (!country_response) {
				System.out.println(" Timer called up >>>>> 2");
				getServerList(country_list, preferences.getMain_tunnel_ip(), preferences.getMain_tunnel_port(),
						preferences.getMain_path());
			} else {
				System.out.println(" Timer called up >>>>> 3");
				MainTunnelTimer.this.cancel();
			}

		}

	}

	/**
	 * Fires 800 ms after STOP CONNECTING. On the UI thread it drops the tagged authentication
	 * request, resets the label and lStatus, and unbinds.
	 */
	class ButtonConnectTimer extends TimerTask {

		@Override
		public void run() {
			MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if (requestQueue != null) {
						requestQueue.cancelAll(MainActivity.this);
					}
					btnConnect.setText("Connect");
					lStatus = 0;
					txt_connect_status.setText("Connection failed choose another server ");
					doUnbindService();
					btnConnect.setBackgroundResource(R.drawable.background_login2);
					System.out.println(" Connection stop call ");

				}

			});
		}

	}

	/**
	 * Reads vpnServerStatus on the Timer thread two seconds after a successful authentication and
	 * resets the UI on the UI thread if no connect message has arrived.
	 */
	class ConnectTimer extends TimerTask {

		@Override
		public void run() {

			if (!vpnServerStatus) {
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {

						txt_connect_status.setText("Connection failed Choose another server ");
						doUnbindService();
						btnConnect.setBackgroundResource(R.drawable.background_login2);
						btnConnect.setText("Connect");

					}

				});
			}

		}

	}


}
