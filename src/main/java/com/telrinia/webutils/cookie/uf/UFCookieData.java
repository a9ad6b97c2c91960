/*
 * Holds the result of one counter update: the re-encoded cookie value and the pair's new count.
 */
package com.telrinia.webutils.cookie.uf;

public class UFCookieData {
	
	private String cookieVal = "";
	private int uf = 0;
	
	public UFCookieData(String cookieVal, int uf){
		this.cookieVal = cookieVal;
		this.uf = uf;
	}
	
	public String getCookieVal() {
		return cookieVal;
	}
	public void setCookieVal(String cookieVal) {
		this.cookieVal = cookieVal;
	}
	public int getUf() {
		return uf;
	}
	public void setUf(int uf) {
		this.uf = uf;
	}

}
