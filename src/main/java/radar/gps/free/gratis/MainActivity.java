/*
 * Runs the main screen of a radar alert app. It shows whether a radar is in range, its distance,
 * its speed limit and the current speed. onResume starts location tracking and registers an alert
 * receiver. Each fix goes into the shared TrafficRadars instance, and updateRadarStatus and
 * updateSpeed redraw from its closest radar in range. Alert broadcasts play a sound and speak
 * through a TextToSpeech engine that is built only after the voice-data check returns in
 * onActivityResult, and is rebuilt after every utterance. While paused, location updates and the
 * receiver are removed and OverlayService is started; onResume stops it again.
 */
package radar.gps.free.gratis;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sybefen.ads.AdManager;
import com.sybefen.safeguard.SafeguardedActivity;
import com.wooplr.spotlight.SpotlightConfig;
import com.wooplr.spotlight.SpotlightView;
import com.wooplr.spotlight.utils.SpotlightListener;

import java.util.Locale;

import radar.gps.free.gratis.dialogs.InfoDialogFragment;
import radar.gps.free.gratis.events.OnCancelDialogListener;
import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.model.dao.Radar;
import radar.gps.free.gratis.preferences.AppConstants;
import radar.gps.free.gratis.preferences.Preferences;
import radar.gps.free.gratis.preferences.SystemConfiguration;
import radar.gps.free.gratis.services.OverlayService;
import radar.gps.free.gratis.utils.ui.HapticTouchListener;
import radar.gps.free.gratis.utils.ui.Utils;

import timber.log.Timber;

public class MainActivity extends SafeguardedActivity {

	private static final String TAG = "MainActivity";
	/**
	 * Fragment tag under which the GPS warning dialog is added to the fragment manager.
	 */
	private static final String TAG_GPS_TURNED_OFF = "gps_turned_off";

	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Shared TrafficRadars instance holding the current location, speed and radars in range; the
	 * receiver, the location listener and onDestroy all work on it.
	 */
	private TrafficRadars tr;
	private SystemConfiguration conf;
	private TextView txtRadarStatus;
	private TextView txtRadarDistance;
	private TextView txtCurrentSpeed;
	private TextView txtRadarSpeed;
	private ImageButton btnClose;
	private ImageButton btnSound;
	private ImageButton btnMap;
	private ImageButton btnSettings;
	private ImageButton btnShare;
	private ImageView imgRadarStatus;
	private IntentFilter uiUpdaterFilter;
	private BroadcastReceiver uiUpdaterReceiver;
	private AdManager mAdManager;

	private AdView adView;

    /**
     * True only between a successful onInit and the next shutdown; speak needs it together with a
     * non-null tts.
     */
    private boolean ttsIsInit;
    /**
     * Incremented before each speak on API 21 and up, so the first id sent is "2"; being static,
     * it keeps counting across recreated instances of this activity.
     */
    public static int utteranceId = 1;
    private TextToSpeech tts;
    /**
     * Holds the radar of an alert that arrived while the engine was not ready; later alerts
     * overwrite it, so only the latest is spoken once onInit succeeds. speak and
     * shutdownTextToSpeech clear it.
     */
    private Radar pendingRadarVoiceAlert;

	@Override
	protected void onCreateSafeguarded(@Nullable Bundle savedInstanceState) {
		conf = SystemConfiguration.getInstance(this);
		// Runs before setContentView, so whatever configuration it applies is already in place
		// when the layout is inflated.
		conf.changeApplicationLanguage();
		conf.setCloseMain(true);

		setContentView(R.layout.activity_main);

		tr = TrafficRadars.getInstance(this);
		getSupportActionBar().hide();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		imgRadarStatus = (ImageView) findViewById(R.id.img_main_radar_status);

        // The close, sound, map and settings buttons and the back key all put their real action
        // inside the callback given to this manager's displayInterstitial, so the action happens
        // only when that callback is invoked.
        mAdManager = new AdManager.AdManagerBuilder(this)
                .enableInterstitialsWithUnitId(R.string.INTERSTITIAL_UNIT_ID)
                .build();

        mAdManager.initializeAds();

		// On the very first launch "first_time" is still unset here, so this banner is created but
		// no ad is requested.
		setupGMA();

		// Shows the pressed button's content description as a toast, 120 pixels above the centre;
		// returning true consumes the long press so no click follows.
		View.OnLongClickListener imgButtonLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast toast = Toast.makeText(getApplicationContext(), v.getContentDescription(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, -120);
				toast.show();
				return true;
			}
		};

		txtRadarStatus = (TextView) findViewById(R.id.txt_main_radar_status);
		txtRadarDistance = (TextView) findViewById(R.id.txt_main_radar_distance);
		txtCurrentSpeed = (TextView) findViewById(R.id.txt_main_current_speed);
		txtRadarSpeed = (TextView) findViewById(R.id.txt_main_radar_speed);

		btnClose = (ImageButton) findViewById(R.id.btn_footer_close);
		btnClose.setHapticFeedbackEnabled(true);
		btnClose.setOnTouchListener(new HapticTouchListener(3));
		btnClose.setOnLongClickListener(imgButtonLongClickListener);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                mAdManager.displayInterstitial(1.0, true, new AdManager.InterstitialAction() {
                    @Override
                    public void doAfterInterstitialAction() {
                        finish();
                    }
                });
			}
		});

		btnSound = (ImageButton) findViewById(R.id.btn_footer_sound);
		btnSound.setHapticFeedbackEnabled(true);
		btnSound.setOnTouchListener(new HapticTouchListener(3));
		btnSound.setOnLongClickListener(imgButtonLongClickListener);
		btnSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                mAdManager.displayInterstitial(1.0, true, new AdManager.InterstitialAction() {
                    @Override
                    public void doAfterInterstitialAction() {
                        // The toggle happens inside the callback, so the toast reads the new state
                        // and the button background is refreshed right after.
                        conf.toggleSound();
                        Toast toast = Toast.makeText(MainActivity.this,
                                (conf.isSoundEnabled()) ? R.string.txt_sound_enabled : R.string.txt_sound_disabled,
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        updateSoundButtonStatus();
                    }
                });

			}
		});
		// Sets the initial sound icon from the saved setting before any click.
		updateSoundButtonStatus();

		btnMap = (ImageButton) findViewById(R.id.btn_footer_place);
		btnMap.setHapticFeedbackEnabled(true);
		btnMap.setOnTouchListener(new HapticTouchListener(3));
		btnMap.setOnLongClickListener(imgButtonLongClickListener);
		btnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                mAdManager.displayInterstitial(1.0, true, new AdManager.InterstitialAction() {
                    @Override
                    public void doAfterInterstitialAction() {
                        startActivity(new Intent(MainActivity.this, MapsActivity.class));
                    }
                });
			}
		});

		btnSettings = (ImageButton) findViewById(R.id.btn_footer_settings);
		btnSettings.setHapticFeedbackEnabled(true);
		btnSettings.setOnTouchListener(new HapticTouchListener(3));
		btnSettings.setOnLongClickListener(imgButtonLongClickListener);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                mAdManager.displayInterstitial(1.0, true, new AdManager.InterstitialAction() {
                    @Override
                    public void doAfterInterstitialAction() {
                        startActivity(new Intent(MainActivity.this, Preferences.class));
                    }
                });

			}
		});

		btnShare = (ImageButton) findViewById(R.id.btn_footer_share);
		btnShare.setHapticFeedbackEnabled(true);
		btnShare.setOnTouchListener(new HapticTouchListener(3));
		btnShare.setOnLongClickListener(imgButtonLongClickListener);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Sharing sends the store link as plain text through a chooser and, unlike the
				// other buttons, skips the interstitial.
				String msg = SystemConfiguration.getInstance(MainActivity.this).getMarketLink();
				String subject = getString(R.string.txt_share_subject);

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				startActivity(Intent.createChooser(shareIntent, getString(R.string.txt_share_with_title)));

			}
		});

		// Alerts arrive as ACTION_ALERT_CHANGE broadcasts carrying an int PARAM_RADAR_ID. Ids that no
		// longer match a radar in range are ignored. The receiver is only registered between
		// onResume and onPause.
		uiUpdaterFilter = new IntentFilter(AppConstants.ACTION_ALERT_CHANGE);
		uiUpdaterReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Bundle.getInt returns 0 when the key is absent, so a broadcast without the id
				// only matches a radar whose id is 0.
				int radarId = intent.getExtras().getInt(AppConstants.PARAM_RADAR_ID);

				Radar r = tr.getRadarInRangeById(radarId);
				if (r != null) {
					// Sound plays first; speak either talks now or keeps the radar as the pending
					// voice alert.
					tr.playAlertSound(r);
					speak(r, true);
				}

			}
		};

		// If GPS option is turned off, tell the user to set it on
		if (!LocationManager.GPS_PROVIDER.equals(tr.getBestAvailableLocationProvider())) {

            // Shown for any provider other than GPS, including null. Cancelling only shows a
            // longer toast; no settings screen is opened.
            InfoDialogFragment dialog = InfoDialogFragment.newInstance(
                    getString(R.string.error_gps_turned_off_title),
                    getString(R.string.error_gps_turned_off_message),
                    android.R.drawable.ic_dialog_alert);
            dialog.setOnCancelDialogListner(new OnCancelDialogListener() {
                @Override
                public void onCancelDialog() {
                    Toast.makeText(MainActivity.this, R.string.error_gps_turned_off_still, Toast.LENGTH_LONG).show();
                }
            });
            dialog.show(getSupportFragmentManager(), TAG_GPS_TURNED_OFF);
		}

        //Spotlights
        SpotlightConfig config = new SpotlightConfig();
        // One config is shared by both tour steps. Its arc colour ends as white from the later
        // call, and each builder then sets its own line and arc colour.
        config.setFadingTextDuration(400L);
        config.setMaskColor(Color.parseColor("#dd000000"));
        config.setHeadingTvColor(ContextCompat.getColor(MainActivity.this, R.color.ra_yellow_text_primary));
        config.setLineAndArcColor(Color.parseColor("#eb273f"));
        config.setPerformClick(false);
        config.setDismissOnBackpress(false);
        config.setLineAndArcColor(Color.WHITE);

        // Two-step tour: the settings button first, and clicking it builds and shows the map
        // button step.
        new SpotlightView.Builder(this).setConfiguration(config)
                .target(btnSettings)
                .headingTvText(getString(R.string.desc_settings))
                .subHeadingTvSize(18)
                .subHeadingTvText(getString(R.string.sv_txt_settings))
                .usageId("003") //UNIQUE ID
                .lineAndArcColor(ContextCompat.getColor(this, R.color.ra_yellow_background_footer))
                .setListener(new SpotlightListener() {
                    @Override
                    public void onUserClicked(String spotlightViewId) {
                        new SpotlightView.Builder(MainActivity.this)
                                .setConfiguration(config)
                                .target(btnMap)
                                .headingTvText(getString(R.string.desc_map))
                                .subHeadingTvText(getString(R.string.sv_txt_map))
                                .usageId("004") //UNIQUE ID
                                .lineAndArcColor(ContextCompat.getColor(MainActivity.this, R.color.ra_yellow_background_footer))
                                .setListener(new SpotlightListener() {
                                    @Override
                                    public void onUserClicked(String spotlightViewId) {
                                        // By the time the user reaches this click, "first_time"
                                        // has been stored as false, so this rebuild does request a
                                        // banner ad.
                                        setupGMA();
                                    }
                                })
                                .show();
                    }
                }).show();

        // Stored after the first setupGMA call and after the tour is queued, which is what keeps
        // the first-launch banner empty until the tour ends.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("first_time", false).apply();

        // Starts the voice-data check; the engine itself is created in onActivityResult.
        initTextToSpeech();
	}

	@Override
	protected void onDestroySafeguarded() {

		// Releases the banner and speech engine, then clears notifications and radars in range so
		// the shared TrafficRadars holds no stale alerts.
		if (adView != null) {
			adView.destroy();
		}

        stopTextToSpeech();
        shutdownTextToSpeech();

		tr.cancelAllNotifications();
		tr.removeAllRadarsinRange();
	}

	private void updateSoundButtonStatus() {
		btnSound.setBackgroundResource(conf.isSoundEnabled()?
				R.drawable.btn_sound_on : R.drawable.btn_sound_off);
	}

	/**
	 * A null radar means none in range: texts fall back to "not available" and the static image is
	 * shown without starting an animation.
	 */
	private void updateRadarStatus(Radar r) {

		float dist = 0;

        if (r != null) {
            updateSpeed(r);
            dist = tr.distanceToRadar(r);
        } else {
            updateSpeed(null);
        }

		String status = (r != null) ?
                getString(R.string.txt_main_radar_status_yes) : getString(R.string.txt_main_radar_status_no);

		String strDist = (r != null) ?
				String.format(getString(R.string.txt_notif_format_distance_simple),
                tr.distanceToRadarString(dist)) : getString(R.string.txt_not_available);

		if (r != null) {
			// The resource from getImageAnimResource must be an animation drawable, otherwise the
			// cast on the next line throws ClassCastException.
			imgRadarStatus.setBackgroundResource(r.getImageAnimResource());
            AnimationDrawable animation = (AnimationDrawable) imgRadarStatus.getBackground();
            animation.start();
		} else {
			imgRadarStatus.setBackgroundResource(R.drawable.img_anim_3);
		}

		// The limit is truncated to an int and then printed as a float, e.g. a speed of 80.7
		// becomes 80 and shows as "80.0".
		String speedText = (r != null) ?
                String.format(getString(R.string.txt_notif_format_speed), Float.toString(r.getSpeed().intValue())) :
				getString(R.string.txt_not_available);

		txtRadarStatus.setText(status);
		txtRadarDistance.setText(strDist);
		txtRadarSpeed.setText(speedText);
	}

	/**
	 * Builds a fresh smart banner inside fr_admob each call and only requests an ad once
	 * "first_time" is false.
	 */
	private void setupGMA() {
		// On a first launch the map spotlight calls this again. The earlier banner is dropped.
		if (adView != null) {
			adView.destroy();
			((FrameLayout) findViewById(R.id.fr_admob)).removeView(adView);
		}
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.BANNER_UNIT_ID));
		// Stays hidden until onAdLoaded makes it visible, so a failed request leaves no empty
		// space.
		adView.setVisibility(View.GONE);

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});


		FrameLayout layout = (FrameLayout) findViewById(R.id.fr_admob);
		layout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        // A missing preference defaults to true and blocks the request; later launches find false
        // and load immediately.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first_time", true)) {
            adView.loadAd(adRequest);
        }
	}

	@Override
	public void onBackPressed() {
        // The default back handling runs only inside the interstitial callback.
        mAdManager.displayInterstitial(1.0, true, new AdManager.InterstitialAction() {
            @Override
            public void doAfterInterstitialAction() {
                MainActivity.super.onBackPressed();
            }
        });
	}

    @Override
    protected void onStop() {
        // Stops current speech when the screen leaves view; the engine itself is kept until
        // shutdown.
        stopTextToSpeech();
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Requests the voice check again on every start, so a result may arrive while an engine
        // already exists.
        initTextToSpeech();
        super.onStart();
    }

    @Override
	protected void onPause() {

		// Mirrors onResume: banner paused, listener removed, receiver unregistered. The receiver
		// must have been registered in onResume, or unregisterReceiver throws.
		if (adView != null) {
			adView.pause();
		}

		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		unregisterReceiver(uiUpdaterReceiver);

		// The overlay service takes over while this screen is not in front; onResume stops it.
		startService(new Intent(MainActivity.this, OverlayService.class));

		super.onPause();
	}

	/**
	 * Called when a provider is enabled or disabled: old alerts are cleared, the screen shows "no
	 * radar", and tracking restarts with whatever provider is now best.
	 */
	private void restartLocationUpdates() {
		locationManager.removeUpdates(locationListener);
		tr.cancelAllNotifications();
		tr.removeAllRadarsinRange();
		updateRadarStatus(null);
		startTracking();
	}

	@Override
	protected void onResume() {

		if (adView != null) {
			adView.resume();
		}

		// A pending language change finishes this instance and starts a new one with no
		// transition; the new onCreate applies the language again. The rest of this method still
		// runs on the finishing instance.
		if (conf.isPendingLanguageChange()) {
			conf.setPendingLanguageChange(false);
			setResult(RESULT_OK);
			finish();
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			overridePendingTransition(0,0);
		}

		// Redraws from the last known state before any new fix arrives.
		updateRadarStatus(tr.getClosestRadarInRange());
		startTracking();
		registerReceiver(uiUpdaterReceiver, uiUpdaterFilter);

		stopService(new Intent(MainActivity.this, OverlayService.class));

		super.onResume();
	}

    /**
     * Start tracking positions
     */
	@SuppressWarnings("MissingPermission")
	private void startTracking() {


		// The provider is chosen again on every start, so a restart after a provider change can
		// switch providers.
		String provider = tr.getBestAvailableLocationProvider();

		if (provider != null) {

			// Locations every 2 seconds and 3 mts
			locationListener = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
                }

				@Override
				public void onProviderEnabled(String provider) {
					restartLocationUpdates();
				}

				@Override
				public void onProviderDisabled(String provider) {
					restartLocationUpdates();
                }

				@Override
				public void onLocationChanged(Location location) {
					Timber.d("onLocationChanged Lat: " + location.getLatitude() + " - Lon: " + location.getLongitude());
					// Each fix updates TrafficRadars first, so the closest radar is computed from
					// the new position.
					tr.setCurrentLocation(location);
					updateRadarStatus(tr.getClosestRadarInRange());

				}
			};


			// Runtime location permissions
            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			    // Both fine and coarse permissions must be granted; otherwise no updates are
			    // requested and no message is shown.
			    locationManager.requestLocationUpdates(provider, AppConstants.UPDATES_MIN_TIME_INTERVAL,
						AppConstants.UPDATES_MIN_DISTANCE_INTERVAL, locationListener);
            }

		} else {
			// No usable provider: only a centred toast, and no listener is registered.
			Toast toast = Toast.makeText(MainActivity.this, R.string.error_no_location_provider, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Returns -1 when there is no location fix; otherwise the value from Utils.getSpeedKmPH, which
	 * is also stored in TrafficRadars.
	 */
	private float updateSpeed(Radar r) {

        float currentSpeed = -1;
        boolean warning = false;
		String strSpeed;

		if(tr.getCurrentLocation() != null) {

            currentSpeed = Utils.getSpeedKmPH(tr.getCurrentLocation().getSpeed());
            tr.setCurrentSpeed(currentSpeed);

            String mySpeed = String.format(getString(R.string.txt_notif_format_speed), Float.toString(currentSpeed));

			if (r == null) {
				strSpeed = mySpeed;
			} else {
				// Warning uses the truncated limit, e.g. current 80.0 against a limit of 80.9
				// gives 80.0 >= 80 and turns the text red.
				warning = currentSpeed >= r.getSpeed().intValue();
                strSpeed = mySpeed;
			}
        } else {
			strSpeed = getString(R.string.txt_not_available);
		}

		txtCurrentSpeed.setText(strSpeed);
		// Red when at or above the limit, the platform dark-theme text colour otherwise, including
		// when no radar is in range.
		txtCurrentSpeed.setTextColor(warning ? Color.RED :
				getResources().getColor(android.R.color.primary_text_dark));

		return currentSpeed;
	}

    /**
     * Starts the system voice-data check; its result comes back in onActivityResult under
     * TTS_DATA_CHECK.
     */
    private void initTextToSpeech() {
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(checkIntent, AppConstants.TTS_DATA_CHECK);
    }

    private void stopTextToSpeech() {
        if (tts != null) {
            tts.stop();
        }
    }

    // The utterance listener calls this on the engine's thread, so it is synchronized with speak.
    private synchronized void shutdownTextToSpeech() {
        // Nulling tts and clearing ttsIsInit makes speak queue alerts and makes a late onInit do
        // nothing.
        if (tts != null) {
            tts.shutdown();
            tts = null;
            ttsIsInit = false;
            pendingRadarVoiceAlert = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // TTS_DATA_CHECK pairs with initTextToSpeech. If the voice check fails, only the installer
        // is launched and no engine is created, so speak keeps storing the latest radar in
        // pendingRadarVoiceAlert.
        if (requestCode == AppConstants.TTS_DATA_CHECK) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // A check result can arrive while an earlier engine exists, which is released first.
                if (tts != null) {
                    tts.shutdown();
                    ttsIsInit = false;
                }
                // The constructor returns at once; onInit runs later, and only then is speech
                // possible.
                tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                    @Override @SuppressLint("NewApi")
                    public void onInit(int status) {
                        // The null check covers a shutdown that ran before initialisation
                        // finished.
                        if (status == TextToSpeech.SUCCESS && tts != null) {
                            ttsIsInit = true;

                            Locale locale = new Locale(conf.getLanguage());
                            // Negative results mean missing or unsupported data; zero and above
                            // mean the locale can be used.
                            if (tts.isLanguageAvailable(locale) >= 0) {
                                tts.setLanguage(locale);
                            } else {
                                // Set US English.
                                tts.setLanguage(Locale.US);
                            }

                            // An alert queued while the engine was starting is spoken as soon as
                            // the language is set.
                            if (pendingRadarVoiceAlert != null) {
                                speak(pendingRadarVoiceAlert, true);
                            }
                            // API 15 and up uses the progress listener; older versions use the
                            // completion listener, and both end in the same shutdown and reinit.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                    @Override
                                    public void onStart(String utteranceId) {
                                    }

                                    @Override
                                    public void onError(String utteranceId) {
                                        Log.e(TAG, "Utterance error, id: " + utteranceId);
                                        // release current tts and reinit
                                        shutdownTextToSpeech();
                                        // After an error the engine is released and the whole
                                        // voice check starts over.
                                        initTextToSpeech();
                                    }

                                    @Override
                                    public void onDone(String utteranceId) {
                                        // Release current tts and reinit after speaking
                                        shutdownTextToSpeech();
                                        // Each alert runs a full cycle: speak, onDone, shutdown,
                                        // voice check activity, onActivityResult, new engine.
                                        initTextToSpeech();
                                    }
                                });
                            } else {
                                tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                                    @Override
                                    public void onUtteranceCompleted(String utteranceId) {
                                        // Release current tts and reinit after speaking
                                        shutdownTextToSpeech();
                                        initTextToSpeech();
                                    }
                                });
                            }
                        } else {
                            Log.e(TAG, "TTS not initialized, code: " + status);
                        }
                    }
                });
            } else {
                // The check failed, so only the voice installer is opened; alerts keep being
                // queued until a later check passes.
                Intent installVoice = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installVoice);
            }
        }
    }

    /**
     * Synchronized with shutdownTextToSpeech because utterance callbacks can release the engine
     * from another thread.
     */
    @SuppressLint("NewApi")
    private synchronized void speak(Radar r, boolean entering) {
        if (ttsIsInit && tts != null) {

            pendingRadarVoiceAlert = null;
            String toSpeak = tr.getTextToSpeech(this, r, entering);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                utteranceId++;
                // QUEUE_FLUSH drops whatever is still being spoken, so a newer alert cuts off an
                // older one.
                tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(utteranceId));
            } else {
                tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
            }
            // The spoken text is also shown as a long toast, so the alert is visible with sound
            // off.
            Toast toast = Toast.makeText(this, toSpeak, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            Log.e(TAG, "Error trying to speak, TTS engine is not initialized");
            // Only the latest radar is kept; an earlier queued radar is lost.
            pendingRadarVoiceAlert = r;
        }
    }

}
