/*
 * Checks the zone overview for two devices. 10002 shows two zones in Fahrenheit with whole degrees
 * and no hot water; 10003 shows zone one in Celsius with a half-degree decimal, plus hot water.
 * Each test opens the screen, waits for the asynchronously loaded values, reads view text and
 * visibility, then taps areas and checks which screen starts next.
 */
package com.calvirio.it500.activity.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.ThermostatTestBase;
import com.calvirio.it500.activity.currenttemp.CurrentTemp;
import com.calvirio.it500.activity.hotwater.HotWaterActivity;

import org.junit.Test;

public class ZoneActivityTest extends ThermostatTestBase {

	@Test
	public void systypeOneShowsBothZonesAndTapsOpenEachZone() throws Exception {
		final ZoneActivity zones = open("10002", ZoneActivity.class);
		// Zone 2's temperature arriving marks the point where the loaded values have been applied
		// to the screen.
		waitFor(() -> "68".equals(text(zones, R.id.txt_temp_int_002)));
		assertFalse(shown(zones, R.id.layout_water));
		assertEquals("71", text(zones, R.id.txt_temp_int_001)); // 21.5 C
		assertEquals("°F", text(zones, R.id.txt_temp_unit_002));
		assertFalse(shown(zones, R.id.txt_temp_dec_001));
		assertEquals(zones.getString(R.string.H_AUTO), text(zones, R.id.img_heating_on_off_002));
		assertTrue(shown(zones, R.id.img_flame_ice_001)); // zone 1 is heating
		assertFalse(shown(zones, R.id.img_flame_ice_002));

		click(zones, R.id.layout_zone2);
		// The room tapped goes to CurrentTemp as the roomType extra: "z2room" for the second zone
		// and "z1room" for the first.
		assertEquals("z2room", next(zones, CurrentTemp.class).getStringExtra("roomType"));
		click(zones, R.id.layout_zone1);
		assertEquals("z1room", next(zones, CurrentTemp.class).getStringExtra("roomType"));
	}

	@Test
	public void systypeTwoShowsZoneOneAndHotWater() throws Exception {
		final ZoneActivity zone = open("10003", ZoneActivity.class);
		// Both the water layout's visibility and the hot-water mode text appear only after
		// loading, so the test waits for both together.
		waitFor(() -> shown(zone, R.id.layout_water)
				&& zone.getString(R.string.S_AUTO).equals(text(zone, R.id.img_hot_water_on_off)));
		assertFalse(shown(zone, R.id.layout_zone2));
		assertEquals("21", text(zone, R.id.txt_temp_int_001));
		// In Celsius, 21.5 is split into "21" in the integer view and "5" in the decimal view.
		assertEquals("5", text(zone, R.id.txt_temp_dec_001));
		assertEquals("°C", text(zone, R.id.txt_temp_unit_001));
		assertTrue(shown(zone, R.id.image_waves_flag)); // hot water heating

		click(zone, R.id.layout_water);
		next(zone, HotWaterActivity.class);
	}
}
