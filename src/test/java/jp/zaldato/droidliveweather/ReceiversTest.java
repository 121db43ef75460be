/*
 * Checks the app's broadcast receivers against Robolectric's shadow alarm manager and the pings
 * the test server records. Connecting power sends a ping and arms an RTC_WAKEUP alarm aimed at
 * AlarmReceiver. Firing that alarm runs the update work, registers the screen on and off receivers
 * and arms the next alarm, while static timestamps in WakeState and Pinger throttle both the work
 * and the pings. Those statics and AppConfig.testCounter outlive a single test, so freshProcess
 * clears them before each one. A further test checks that the phone-state receiver keeps a single
 * call-state listener.
 */
package jp.zaldato.droidliveweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelephonyManager;

import app.weather.support.ScreenOffReceiver;
import app.weather.support.ScreenOnReceiver;
import config.AppConfig;
import stubserver.StubServer;

public class ReceiversTest extends AppTestBase {
	/**
	 * Shadow of the alarm manager, fetched anew before each test.
	 */
	ShadowAlarmManager alarms;

	@Before
	public void freshProcess() {
		// Stale times left by a previous test would throttle the work or pings that the assertions
		// below expect.
		WakeState.wakeLockHeld = false;
		WakeState.lastWakeTime = 0;
		WakeState.lastUpdateTime = 0;
		WakeState.keyguardManager = null;
		Pinger.lastPingTime = 0;
		AppConfig.testCounter = 0;
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The pings the stand-in has recorded. */
	@SuppressWarnings("unchecked")
	static List<String> pings() {
		try {
			// The list is read by reflection from the server's private pings field and copied
			// while holding its lock, so the caller gets a snapshot that later additions do not
			// change.
			Field f = StubServer.class.getDeclaredField("pings");
			f.setAccessible(true);
			List<String> pings = (List<String>) f.get(server);
			synchronized (pings) {
				return new ArrayList<>(pings);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The AlarmReceiver alarm, armed about 10 s ahead on a whole second. */
	ShadowAlarmManager.ScheduledAlarm nextTick() {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The trigger must be between 8 and 10 s ahead, with 1 ms slack, and fall on a multiple of
		// 1000 ms; for example, armed at 5500 ms, a trigger at 15000 is 9.5 s ahead.
		long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(ahead > 8000 && ahead <= 10001 && alarm.getTriggerAtMs() % 1000 == 0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// Exactly one alarm was pending, so arming again must replace the earlier one rather than
		// add to it.
		assertNull(alarms.peekNextScheduledAlarm());
		return alarm;
	}

	int screenReceivers() {
		int n = 0;
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			// Counts only receivers whose type and filtered action agree, so a ScreenOnReceiver
			// registered for screen-off would not count.
			if (w.broadcastReceiver instanceof ScreenOnReceiver && w.intentFilter.hasAction(Intent.ACTION_SCREEN_ON)
					|| w.broadcastReceiver instanceof ScreenOffReceiver && w.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void powerPingsOnceAnHourAndArmsTheSelfRearmingAlarm() throws Exception {
		int before = pings().size();
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		// The ping arrives asynchronously, so this polls for up to 10 s.
		idleUntil(() -> pings().size() > before, 10000);
		// The recorded ping line ends with the package name and the tag [pon].
		assertTrue(pings().get(before).endsWith(" " + app.getPackageName() + " [pon]"));
		long pinged = Pinger.lastPingTime;
		nextTick();
		// Disconnecting right after sends no second ping: lastPingTime is unchanged and the count
		// stays at before + 1, yet the alarm is armed again.
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		idleFor(500);
		assertEquals(pinged, Pinger.lastPingTime);
		ShadowAlarmManager.ScheduledAlarm alarm = nextTick();
		assertEquals(before + 1, pings().size());

		// Firing the alarm runs the work once (testCounter 1), sets lastWakeTime to about now and
		// registers both screen receivers.
		alarm.operation.send();
		idleFor(0);
		assertEquals(2, screenReceivers());
		assertTrue(System.currentTimeMillis() - WakeState.lastWakeTime < 5000);
		assertEquals(1, AppConfig.testCounter);
		// A second firing right away still leaves two screen receivers, not four, and arms the
		// alarm again.
		nextTick().operation.send();
		idleFor(0);
		assertEquals(2, screenReceivers());
		nextTick();
	}

	/** Work at most once per 9 s; the reset thread at most once per 15 minutes. */
	@Test
	public void alarmWorkIsThrottled() throws Exception {
		AlarmReceiver receiver = new AlarmReceiver();
		receiver.onReceive(app, new Intent());
		long woke = WakeState.lastWakeTime;
		// The second call comes within 9 s of the first, so the counter stays at 1.
		receiver.onReceive(app, new Intent());
		assertEquals(1, AppConfig.testCounter);
		// Moving both times back makes the work due again; lastWakeTime is only 14 minutes back,
		// short of 15, so it is left as it was.
		WakeState.lastUpdateTime -= 9000;
		WakeState.lastWakeTime -= 14 * 60000;
		receiver.onReceive(app, new Intent());
		assertEquals(2, AppConfig.testCounter);
		assertEquals(woke - 14 * 60000, WakeState.lastWakeTime);
		WakeState.lastUpdateTime -= 9000;
		// Another 60001 ms puts lastWakeTime 900001 ms back, past 15 minutes, so the reset runs
		// and sets it to now again.
		WakeState.lastWakeTime -= 60001;
		receiver.onReceive(app, new Intent());
		assertEquals(3, AppConfig.testCounter);
		assertTrue(WakeState.lastWakeTime >= woke);
	}

	@Test
	public void phoneStateListensForCalls() throws Exception {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idleFor(0);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		assertNotNull(shadowOf(tm).getListener());
		// each broadcast replaces the listener of the one before
		Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
		listeners.setAccessible(true);
		int count = 0;
		for (Object l : (Iterable<?>) listeners.invoke(shadowOf(tm), PhoneStateListener.LISTEN_CALL_STATE)) {
			count++;
		}
		assertEquals(1, count);
		VolumeHolder.instance = null;
		// Off-hook leaves VolumeHolder.instance null, while ringing sets it.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertNull(VolumeHolder.instance);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertNotNull(VolumeHolder.instance);
	}
}
