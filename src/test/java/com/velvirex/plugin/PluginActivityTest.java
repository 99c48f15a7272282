package com.velvirex.plugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PluginActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Events events = new Events();

	/** Starts the activity as Android does, for a launcher (ACTION_MAIN) or a VIEW intent. */
	static PluginActivity start(Intent intent) {
		return Robolectric.buildActivity(PluginActivity.class, intent).setup().get();
	}

	/** Answers the activity's pending permission request as the system's dialog does. */
	static String answerPermission(PluginActivity activity, boolean granted) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
		String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		Intent result = new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {
						granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
		shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, result);
		return String.join(",", names);
	}

	@Test
	public void launchAsksForPermissionsAndOffersLocationSettings() {
		shadowOf(context.getSystemService(LocationManager.class)).setLocationEnabled(false);
		PluginActivity activity = start(new Intent(Intent.ACTION_MAIN));

		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answerPermission(activity, true));
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, answerPermission(activity, true));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

		// Started by its name alone, with no action.
		assertNotNull(start(new Intent()));
	}

	private PluginActivity openFile() {
		Uri program = Uri.parse("content://com.example.files/robot/program.txt");
		shadowOf(context.getContentResolver()).registerInputStreamSupplier(program,
				() -> new ByteArrayInputStream("forward 10".getBytes(StandardCharsets.UTF_8)));
		return start(new Intent(Intent.ACTION_VIEW, program));
	}

	@Test
	public void fileOpenedIsDeliveredOnceStorageIsGranted() throws IOException {
		String program = new File(context.getCacheDir(), "program.txt").getPath();
		PluginActivity activity = openFile();
		activity.setCallback(events);
		answerPermission(activity, true);
		assertTrue(events.isEmpty());
		answerPermission(activity, true);
		assertEquals(asList("file " + program), events.take());
		assertEquals("forward 10", new String(Files.readAllBytes(Paths.get(program)), StandardCharsets.UTF_8));

		activity = openFile();
		answerPermission(activity, true);
		answerPermission(activity, true);
		activity.setCallback(events);
		assertEquals(asList("file " + program), events.take());

		activity = openFile();
		answerPermission(activity, true);
		answerPermission(activity, false);
		activity.setCallback(events);
		assertTrue(events.isEmpty());
	}

	private static float[] tone(int samples) {
		float[] data = new float[samples];
		for (int i = 0; i < samples; i++) {
			data[i] = (float) (0.5 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
		}
		return data;
	}

	@Test
	public void compressAudioGivesOggVorbis() {
		PluginActivity activity = start(new Intent(Intent.ACTION_MAIN));
		byte[] ogg = activity.compressAudio(tone(16000)).getData();

		assertEquals("OggS", new String(ogg, 0, 4, StandardCharsets.ISO_8859_1));
		// The first page holds the Vorbis identification header: packet type 1, then "vorbis".
		assertEquals("\u0001vorbis", new String(ogg, 28, 7, StandardCharsets.ISO_8859_1));
		assertTrue(activity.compressAudio(tone(48000)).getData().length > ogg.length);
	}

	@Test
	public void wifi() {
		PluginActivity activity = start(new Intent(Intent.ACTION_MAIN));
		WifiManager wifi = context.getSystemService(WifiManager.class);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("RobotNet");
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);
		assertEquals("RobotNet", activity.getWiFiSSID());
		wifi.setWifiEnabled(false);
		assertNull(activity.getWiFiSSID());

		activity.connectToWiFi("Robot-42");
		WifiConfiguration network = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"Robot-42\"", network.SSID);
		assertTrue(network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertEquals(network.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
		assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);

		activity.openWiFiSettings();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void screenScaleIsTheDisplayDensity() {
		RuntimeEnvironment.setQualifiers("xhdpi");
		assertEquals(2.0f, start(new Intent(Intent.ACTION_MAIN)).getScreenScale(), 0f);
	}
}
