/*
 * Plain unit tests of the hour-label and temperature-conversion helpers, with no activity
 * involved. The hour helpers turn a unit flag into labels or rewrite "HH:mm" times. The
 * temperature helpers convert between Celsius, Fahrenheit and the four-digit hundredths form the
 * device uses.
 */
package com.calvirio.it500.constant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calvirio.it500.utils.TemperatureUtils;

import org.junit.Test;

public class UnitConstantTest {

	@Test
	public void hoursInTwelveAndTwentyFourHourForm() {
		// Flag "0" gives 12-hour labels, where index 0 is "12AM" and index 12 is "12PM"; flag "1"
		// gives zero-padded 24-hour labels.
		String[] h12 = UnitConstant.getDayHours4Unit("0");
		assertEquals("12AM", h12[0]);
		assertEquals("11AM", h12[11]);
		assertEquals("12PM", h12[12]);
		assertEquals("1PM", h12[13]);
		assertEquals("07", UnitConstant.getDayHours4Unit("1")[7]);
		// In 12-hour form, hour 00 becomes 12 with AM and 13 becomes 1 with PM; minutes stay as
		// they were.
		assertArrayEquals(new String[] {"12:30AM", "1:05PM", "12:00PM"},
				UnitConstant.getExchageHourFormat(new String[] {"00:30", "13:05", "12:00"}, "0"));
		assertEquals("13:05", UnitConstant.getExchageHourFormat(new String[] {"13:05"}, "1")[0]);
	}

	@Test
	public void temperaturesConvertBetweenUnitsAndTheDeviceForm() {
		// With flag "1", 21.5 °C (70.7 °F) rounds to "71". With flag "0", values pass through
		// unchanged.
		assertArrayEquals(new String[] {"71", "41", "95"},
				UnitConstant.getExchangeTempUnit_Temp(new String[] {"21.5", "5.0", "35.0"}, "1"));
		assertEquals("21.5", UnitConstant.getExchangeTempUnit_Temp(new String[] {"21.5"}, "0")[0]);
		assertEquals("21.5", TemperatureUtils.toCentigrade("71")); // 21.67 to the nearest half
		assertEquals("22.0", TemperatureUtils.toCentigrade("72")); // 22.22
		assertEquals("5.0", TemperatureUtils.toCentigrade("41"));
		// The device form is hundredths of a degree padded to four digits: 5.5 becomes "0550", and
		// ctoString joins digits 7 and 5 into "0750".
		assertEquals("0550", TemperatureUtils.toTemperatureString("5.5"));
		assertEquals("2100", TemperatureUtils.toTemperatureString("21.0"));
		assertEquals("0750", TemperatureUtils.ctoString("7", "5"));
	}
}
