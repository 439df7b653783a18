package radar.gps.free.gratis.preferences;

/**
 * Shared constants. LANGUAGE, SOUND_ENABLED, HOME_SCREEN_SHORTCUT_ADDED and the SUFFIX_ keys are
 * SharedPreferences keys, so renaming one makes values already saved under the old name
 * unreachable.
 */
public class AppConstants {
	public static final boolean LOG = true;
	//Param para entrar en CivActivity
	public static final String PARAM_RADAR_ID = "radar_id";///<ID CamStat de Radar que se mostrara en CivActivity
	public static final String PARAM_LAST_UPDATE = "last_update";///<Fecha de la version de la BD
	
	/**
	 * Stored in the preferences file named after the package. When no value is saved, the device
	 * locale's language is used.
	 */
	public static final String LANGUAGE = "language";///<Idioma
	public static final String SOUND_ENABLED = "sound_enabled";///<Activar sonido
	
	public static final String ACTION_ALERT_CHANGE = "alert_change";///<Cuando cambia el estado de la alerta
	
	public static final int DATABASE_VERSION = 1;///Version de Base de Datos
	public static final String DATABASE_NAME = "traffic_radars.sqlite";///<Nombre de la Base de Datos
	/**
	 * Distance threshold in metres. Its time counterpart on the next line is in milliseconds.
	 */
	public static final int UPDATES_MIN_DISTANCE_INTERVAL = 3;///<Distancia en metros para actualizar el GPS
	/**
	 * 2000 ms is 2 seconds.
	 */
	public static final int UPDATES_MIN_TIME_INTERVAL = 2000;///<Cada cuanto se envian los eventos del GPS
	/**
	 * 1500 ms is 1.5 seconds.
	 */
	public static final int SPLASH_TIMEOUT = 1500;///<Tiempo en milisegundos que se muestra el SplashScreen
	public static final int TTS_DATA_CHECK = 1;///<Constante que devuelve true si puede reproducir texto

	public static final long SCV_ID_SETTINGS = 2;///<ID del elemento Settings del SlidingMenuContainerActivity
	public static final long SCV_ID_MAP = 1;///<ID del elemento Mapa del SlidingMenuContainerActivity

	/**
	 * Read from the default shared preferences, not from the package-named file that holds
	 * LANGUAGE and SOUND_ENABLED.
	 */
	public static final String HOME_SCREEN_SHORTCUT_ADDED = "shortcut_added";///<Si se ha anadido el icono al Home Screen
	/**
	 * Appended to a country code to build a per-country key. For example, "es" + SUFFIX_URL gives
	 * "es_suffix_url".
	 */
	public static final String SUFFIX_URL = "_suffix_url";///<Sufijo de la clave con la URL de actualizacion del pais
	public static final String SUFFIX_COUNTRY = "_suffix_country";///<Sufijo de la clave con el nombre del pais
	public static final String SUFFIX_DATE = "_suffix_date";///<Sufijo de la clave con la fecha de actualizacion del pais

	public static final String URL_UPDATE = "https://www.dropbox.com/s/62zy2l4jbz5hoix/puntos.json?dl=1";
	
	/**
	 * Lowercase two-letter form, the same form as the prefixes used with the SUFFIX_ keys, such as
	 * "es".
	 */
	public static final String DEFAULT_COUNTRY_CODE = "es";///<Código de Pais por Defecto (usado en caso de no encontrar uno)

	public static final String TARGET_PACKAGE = "com.google.android.apps.maps";///<Paquete de Google Maps base (para Navegar)

	/**
	 * Each literal embeds its speed, e.g. 130 in SCDB_130kmh. Keep the number in the constant name
	 * and the number in the literal in step.
	 */
	public static final String TYPE_FIXED_130KM = "SCDB_130kmh";///<Tipo Radar Fijo (130)
	public static final String TYPE_FIXED_120KM = "SCDB_120kmh";///<Tipo Radar Fijo (120)
	public static final String TYPE_FIXED_110KM = "SCDB_110kmh";///<Tipo Radar Fijo (110)
	public static final String TYPE_FIXED_100KM = "SCDB_100kmh";///<Tipo Radar Fijo (100)
	public static final String TYPE_FIXED_90KM = "SCDB_90kmh";///<Tipo Radar Fijo (90)
	public static final String TYPE_FIXED_80KM = "SCDB_80kmh";///<Tipo Radar Fijo (80)
	public static final String TYPE_FIXED_70KM = "SCDB_70kmh";///<Tipo Radar Fijo (70)
	public static final String TYPE_FIXED_60KM = "SCDB_60kmh";///<Tipo Radar Fijo (60)
	public static final String TYPE_FIXED_50KM = "SCDB_50kmh";///<Tipo Radar Fijo (50)
	public static final String TYPE_FIXED_40KM = "SCDB_40kmh";///<Tipo Radar Fijo (40)
	public static final String TYPE_FIXED_30KM = "SCDB_30kmh";///<Tipo Radar Fijo (30)
	public static final String TYPE_FIXED_20KM = "SCDB_20kmh";///<Tipo Radar Fijo (20)
	public static final String TYPE_FIXED_10KM = "SCDB_10kmh";///<Tipo Radar Fijo (10)

	public static final String TYPE_SEMAPHORE_90 = "SCDB_90Ampel";///<Tipo Radar Ampel (90)
	public static final String TYPE_SEMAPHORE_80 = "SCDB_80Ampel";///<Tipo Radar Ampel (80)
	public static final String TYPE_SEMAPHORE_70 = "SCDB_70Ampel";///<Tipo Radar Ampel (70)
	public static final String TYPE_SEMAPHORE_60 = "SCDB_60Ampel";///<Tipo Radar Ampel (60)
	public static final String TYPE_SEMAPHORE_50 = "SCDB_50Ampel";///<Tipo Radar Ampel (50)
	public static final String TYPE_SEMAPHORE_40 = "SCDB_40Ampel";///<Tipo Radar Ampel (40)
	public static final String TYPE_SEMAPHORE_30 = "SCDB_30Ampel";///<Tipo Radar Ampel (30)
	public static final String TYPE_SEMAPHORE_20 = "SCDB_20Ampel";///<Tipo Radar Ampel (20)
	public static final String TYPE_SEMAPHORE_GENERIC = "SCDB_Ampel";///<Tipo Radar Ampel Generico

	public static final String TYPE_TUNNEL_130KM = "SCDB_130SC";///<Tipo Radar de Tunel (130)
	public static final String TYPE_TUNNEL_120KM = "SCDB_120SC";///<Tipo Radar de Tunel (120)
	public static final String TYPE_TUNNEL_110KM = "SCDB_110SC";///<Tipo Radar de Tunel (110)
	public static final String TYPE_TUNNEL_100KM = "SCDB_100SC";///<Tipo Radar de Tunel (100)
	public static final String TYPE_TUNNEL_90KM = "SCDB_90SC";///<Tipo Radar de Tunel (90)
	public static final String TYPE_TUNNEL_80KM = "SCDB_80SC";///<Tipo Radar de Tunel (80)
	public static final String TYPE_TUNNEL_70KM = "SCDB_70SC";///<Tipo Radar de Tunel (70)
	public static final String TYPE_TUNNEL_60KM = "SCDB_60SC";///<Tipo Radar de Tunel (60)
	public static final String TYPE_TUNNEL_50KM = "SCDB_50SC";///<Tipo Radar de Tunel (50)
	public static final String TYPE_TUNNEL_40KM = "SCDB_40SC";///<Tipo Radar de Tunel (40)
	public static final String TYPE_TUNNEL_30KM = "SCDB_30SC";///<Tipo Radar de Tunel (30)
	public static final String TYPE_TUNNEL_20KM = "SCDB_20SC";///<Tipo Radar de Tunel (20)
	/**
	 * Two different literals both stand for a generic tunnel type.
	 */
	public static final String TYPE_TUNNEL_GENERIC1 = "SCDB_SCE";///<Tipo Radar de Tunel (Generico)
	public static final String TYPE_TUNNEL_GENERIC2 = "SCDB_Tunnel";///<Tipo Radar de Tunel (Generico)

	/**
	 * Three different literals share the variable-speed category.
	 */
	public static final String TYPE_UNDEFINED_VARIABLE1 = "SCDB_variabelkmh";///<Tipo Radar de Velocidad Variable (incierto)
	public static final String TYPE_UNDEFINED_VARIABLE2 = "SCDB_variabelSC";///<Tipo Radar de Velocidad Variable (incierto)
	public static final String TYPE_UNDEFINED_VARIABLE3 = "SCDB_SCM";///<Tipo Radar de Velocidad Variable (incierto)
}
