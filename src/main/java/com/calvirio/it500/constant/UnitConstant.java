/*
 * Formats hour labels and temperature strings for the chosen display units. A format flag string
 * picks the branch: hours are either zero-padded 24-hour or 12-hour with an AM/PM suffix, and
 * temperatures are either passed through or converted with TemperatureUtils.toFahrenheit.
 */
package com.calvirio.it500.constant;

import com.calvirio.it500.utils.TemperatureUtils;

public class UnitConstant {
	
	
	/**
	 * Builds 24 labels indexed by hour. Format "1" gives "00" to "23". Any other non-null value
	 * gives, for example, 0 to "12AM", 12 to "12PM" and 13 to "1PM".
	 */
	public static String[] getDayHours4Unit(String mHourFormat){
        String[] hours = new String[24];
        String hrUnit = "";
        if(mHourFormat.equals("1"))
        {
            for(int i = 0 ; i < 24 ; i++){
                hours[i] = String.format("%02d",i);
            }
        }
        else
        {
            for(int i = 0 ; i < 24 ; i++){
                if(i<12){
                    hrUnit = "AM";
                    if(i==0)
                        hours[i] = "12";
                    else
                        hours[i] = String.format("%d", i);
                }
                else{
                    hrUnit = "PM";
                    if(i==12)
                        hours[i] = String.format("%d", 12);
                    else
                        hours[i] = String.format("%d", i-12);
                }
                hours[i] = hours[i] + hrUnit;
            }
        }
        return hours;
    }

    public static String[] getExchageHourFormat(String[] times, String mHourFormat){

        int len = times.length;
        String[] temp = new String[len];
        String hrUnit = "";
        // Here only "0" selects 12-hour conversion, and every other value returns the input
        // unchanged. getDayHours4Unit instead treats everything except "1" as 12-hour.
        if(mHourFormat.equals("0"))
        {
            for(int i = 0 ; i < len ; i++){
                // Each entry needs the form hour:minute, and the minute text is kept as given. For
                // example, "13:05" becomes "1:05PM" and "00:30" becomes "12:30AM". An entry
                // without a colon throws.
                String[] s=times[i].split(":") ;
                int _hour = Integer.parseInt(s[0]);
                if(_hour < 12){
                    hrUnit = "AM";
                    if(_hour==0)
                        temp[i] = "12";
                    else
                        temp[i] = String.format("%d", _hour);
                }
                else{
                    hrUnit = "PM";
                    if(_hour == 12)
                        temp[i] = String.format("%d", 12);
                    else
                        temp[i] = String.format("%d", _hour-12);
                }
                temp[i] = temp[i]+ ":" + s[1] + hrUnit;
            }
        }
        else{
            // The caller's own array is returned, not a new one.
            temp = times;
        }

        return temp;
    }

    public static String[] getExchangeTempUnit_Temp(String[] temperatures, String tempUnit){
        int len = temperatures.length;

        String[] temp = new String[len];
        // Unit "0" returns the caller's array itself. Any other value fills the new array entry by
        // entry.
        if(tempUnit.equals("0")){
            temp = temperatures;
        }
        else{
            for(int i = 0 ; i < len ; i++){
                temp[i] = TemperatureUtils.toFahrenheit(temperatures[i]);
            }
        }

        return temp;
    }
}
