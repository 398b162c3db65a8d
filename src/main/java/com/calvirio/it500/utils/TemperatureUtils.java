package com.calvirio.it500.utils;

/** 
* @ClassName: TemperatureUtils 
* @Description: 温度转换
*/
public class TemperatureUtils {
	/** 
	* @Title: toTemperatureString 
	* @Description: 温度字符串转四位格式
	* @param temp eg:00.01
	* @return
	*/
	public static String toTemperatureString(String temp){
		
		String intPartString = "00";
		String decimalPartString = "00";
	
		// "5.5" gives "0550", "7" gives "0700", and "" gives "000". Parts longer than two digits
		// are kept whole, so "123.456" gives "123456". Null input throws.
		String[] sArray = temp.split("\\.");
		if(sArray.length>0){
			intPartString = sArray[0];
			
			if(intPartString.length()<2){
				intPartString = "0"+ intPartString;
			}
			
			if(sArray.length>1){
				
				decimalPartString = sArray[1];
				
				if(decimalPartString.length()<2){
					decimalPartString = decimalPartString + "0";
				}
			}
		}
		
		return 	intPartString + decimalPartString;
	}
    
	/**
	 * 
	 * @param intPart eg:0~127 of 00.00
	 * @param decimalPart
	 * @return
	 */
	public static String ctoString(String intPart, String decimalPart){
		
		String intPartString = "";
		String decimalPartString = "";
		
		// ("7", "5") gives "0750".
		if(intPart.length()<2){
			intPartString = "0" + intPart;
		}else{
			intPartString = intPart;
		}
		if(decimalPart.length()<2){
			decimalPartString = decimalPart + "0";
		}else{
			decimalPartString = decimalPart;
		}
		return 	intPartString + decimalPartString;
	}
	
	/** 
	* @Title: getIntegerPart 
	* @param cValue
	* @return always an empty string
	*/
	public static String getIntegerPart(String cValue){
		return "";
	}
	
	/** 
	* @Title: getDecimalPart 
	* @param cValue
	* @return always an empty string
	*/
	public static String getDecimalPart(String cValue){
		return "";
	}
	
	/**
	 * Convert Centigrade to Fahrenheit
	 * 摄氏度转华氏度
	 * @param centigrade String
	 * @return fahrenheit String, rounded to an integer
	 */
	public static String toFahrenheit(String centigrade) {
		if (null == centigrade) {
			return null;
		}
		String fahrenheit = null;
		double fDouble = 0;
		double temperature = 0;
		// Text that is not a number gives null.
		try {
			temperature = Double.valueOf(centigrade);
			// For example, 21.5 gives 70.7, which rounds to "71".
			fDouble = 9 * temperature / 5 + 32;
			int fInt = (int) Math.round(fDouble);
			fahrenheit = String.valueOf(fInt);
		} catch (NumberFormatException e) {
			// 转换错误
		} catch (Exception e) {
		}
		return fahrenheit;
	}

	/**
	 * 华氏度转摄氏度
	 * Convert Fahrenheit to Centigrade
	 * 
	 * @param fahrenheit String
	 * @return centigrade String, rounded to 0.5
	 */
	public static String toCentigrade(String fahrenheit) {
		String centigrade = null;
		double cDouble = 0;
		double temperature = 0;
		try {
			if (null != fahrenheit) {
				temperature = Double.valueOf(fahrenheit);
				cDouble = (temperature - 32) * 5 / 9;
				// For example, 71 gives 21.67, which becomes 21.5, and 72 gives 22.22, which
				// becomes 22.0.
				double cInt = getValueIn5(cDouble);
				centigrade = String.valueOf(cInt * 10 / 10);
			}
		} catch (NumberFormatException e) {
			// 转换错误
		} catch (Exception e) {

		}
		return centigrade;
	}
	/** 
	* @Title: getValueIn5 
	* @Description: 摄氏度小数部分取整到0或0.5
	* @param value
	* @return
	*/
	private static double getValueIn5(double value){
		double cTempInt5 = 0;
		try{
			// Using floor keeps the fraction non-negative for values below zero. For example, -0.3
			// gives -1 with fraction 0.7, so the result is -0.5.
			double cTempInt = Math.floor(value);
			
			double cTemp = value - cTempInt;
	
			if(cTemp<0.25){
				cTempInt5 = cTempInt;
			}else if(cTemp<0.75){
				cTempInt5 = cTempInt + 0.5;
			}else{
				cTempInt5 = cTempInt + 1;
			}
		}catch(Exception e){}

		return cTempInt5;
	}
}
