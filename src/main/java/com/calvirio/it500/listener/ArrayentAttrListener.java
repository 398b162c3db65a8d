package com.calvirio.it500.listener;

/**
 * onError receives a failure message; onSuccess receives one attribute name and value.
 */
public interface ArrayentAttrListener {

	/**
	 * 网络请求失败监听
	 * 
	 * @param error
	 */
	public void onError(String error);

	/**
	 * 属性列表
	 * 
	 * @param name
	 * @param value
	 */
	public void onSuccess(String name, String value);

}
