/*
 * Stores one advertiser/campaign counter and its fixed 12-byte record: three big-endian ints,
 * advertiser id, campaign id and frequency, in that order. Two entries are equal when both ids
 * match, whatever their frequency.
 */
package com.telrinia.webutils.cookie.uf;

import java.io.ByteArrayOutputStream;

public class UFData {

	private int advertiserId = -1;
	private int campaignId = -1;
	private int frequency = 0;
	
	public UFData(int advertiserId, int campaignId, int frequency){
		this.advertiserId = advertiserId;
		this.campaignId = campaignId;
		this.frequency = frequency;
	}
	
	public int size(){
		//each int takes up four bytes, we are storing only three ints
		return 12;
	}
	
	public int getAdvertiserId() {
		return advertiserId;
	}

	public int getCampaignId() {
		return campaignId;
	}

	public int getFrequency() {
		return frequency;
	}
	
	public int increment(){
		// Pre-increment returns the new count, so a fresh entry at 0 yields 1.
		return ++frequency;
	}
	
	public ByteArrayOutputStream getByteArrayOutputStream(){
		
		// The write order must match the reads in UFCookieHelper.parseCookie.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(15);
		
		byte[] advId = intToByteArray(advertiserId);
		byteStream.write(advId[0]);
		byteStream.write(advId[1]);
		byteStream.write(advId[2]);
		byteStream.write(advId[3]);
		
		byte[] bytes = intToByteArray(campaignId);
		byteStream.write(bytes[0]);
		byteStream.write(bytes[1]);
		byteStream.write(bytes[2]);
		byteStream.write(bytes[3]);
		
		byte[] freq = intToByteArray(frequency);
		byteStream.write(freq[0]);
		byteStream.write(freq[1]);
		byteStream.write(freq[2]);
		byteStream.write(freq[3]);
		
		return byteStream;
	}
	
	/**
	 * The most significant byte goes first; for example 258 becomes 0, 0, 1, 2.
	 */
	public static byte[] intToByteArray(int value) {
        return new byte[] {
        	(byte)(value >>> 24),
	        (byte)(value >>> 16),
	        (byte)(value >>> 8),
	        (byte)value};
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UFData that = (UFData) o;

		// Frequency is not compared, which lets lookups find an entry by its ids alone.
		if (advertiserId != that.advertiserId) return false;
		if (campaignId != that.campaignId) return false;

		return true;
	}

	@Override
	public String toString(){
		return "Advertiser id = " + advertiserId + ". Campaign Id = " + campaignId + ". Freq = " + frequency;
	}
	
}
