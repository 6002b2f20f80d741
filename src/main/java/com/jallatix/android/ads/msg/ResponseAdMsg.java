/*
 * Decodes a binary ad response from a stream into fields that the getters expose. fillByStream
 * reads a protocol version byte and goes on only when it equals CurrentVersion and the next status
 * byte is nonzero. In that case it reads the remaining fields in a fixed order. Integers are
 * 4-byte little-endian values read by readIntLE, and strings are a length int followed by that
 * many US-ASCII bytes. Getters for the string fields turn null into an empty string, so callers
 * see "" when parsing never reached that field.
 */
package com.jallatix.android.ads.msg;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResponseAdMsg extends AbsMessageVO implements IResAdMsg{
     
	private byte statusID;
	private int adID;
	private byte adType;
	private String defaultHTML;
	private ActionType actionType;
	private String clickHTML;
	private String checkCode;
	private int landingWidth;
	private int landingHeight;
	private int intervalTime;
	private int trackType;
	private int trackTimeType;
	
	//logo图片
    private String logoURL;
    private int logoWight;
	private int logoHeight;
	
	
	@Override
	public void fillByStream(InputStream inStream) {
		DataInputStream dis = null;
		// Any exception or error thrown while parsing ends parsing without a log entry. Fields set
		// before the failure keep their values, so a truncated stream leaves a partly filled
		// message.
		try {
			JallaTixUtility.DebugLog("ResponseAD:", "begion-------------------");
			
			// Status is reset to 0 first, so a wrong protocol version, or a failure before the
			// status byte is read, leaves the message reporting status 0.
			setStatusID((byte)0);
			
			dis=new DataInputStream(inStream);
			byte protocolVersion=dis.readByte();
			setProtocolVersion(protocolVersion);
			
			if(getProtocolVersion() == CurrentVersion)
			{
				JallaTixUtility.DebugLog("ResponseAD", "ProtocolVersion: " + getProtocolVersion());
				
				setStatusID(dis.readByte());
				// A zero status means no ad body is read; every other field keeps whatever value
				// it held before this call.
				if(getStatusID()!=0)
				{
					JallaTixUtility.DebugLog("ResponseAD", "StatusID: " + getStatusID());
					
				
					setAdID(readIntLE(dis));
					
					JallaTixUtility.DebugLog("ResponseAD", "AdID: " + getAdID());
					
					setAdType(dis.readByte());
					JallaTixUtility.DebugLog("ResponseAdMsg", "AdType: " + getAdType());

					// A length-prefixed string: a little-endian count, then that many bytes, where
					// a count of 0 gives "". Nothing in the stream marks field boundaries, so this
					// read order must match the sender byte for byte.
					int defaultHTMLArrLen = readIntLE(dis);
					
					byte defaultHTMLArr[]=new byte[defaultHTMLArrLen];
					dis.readFully(defaultHTMLArr);
					setDefaultHTML(new String(defaultHTMLArr,"US-ASCII"));
					JallaTixUtility.DebugLog("ResponseAD", "defaultHTML: " + getDefaultHTML());
					
					setActionType(new ActionType(dis.readByte()));
					
					int clickHTMLArrLen = readIntLE(dis);
					
					byte clickHTMLArr[]=new byte[clickHTMLArrLen];
					dis.readFully(clickHTMLArr);
					setClickHTML(new String(clickHTMLArr,"US-ASCII"));
					JallaTixUtility.DebugLog("ResponseAD", "clickHTML: " + getClickHTML());
					
					int checkCodeArrLen = readIntLE(dis);
					
					byte checkCodeArr[]=new byte[checkCodeArrLen];
					dis.readFully(checkCodeArr);
					setCheckCode(new String(checkCodeArr,"US-ASCII"));
					
					setLandingWidth(readIntLE(dis));
					setLandingHeight(readIntLE(dis));
					
					setIntervalTime(readIntLE(dis));
					
					// Consumes a length-prefixed block so that the tracking fields after it start
					// at the right offset. A length of 0 reads no bytes.
					int extraLen = readIntLE(dis);
					if (extraLen != 0) {
						byte extraArr[] = new byte[extraLen];
						dis.readFully(extraArr);
						new String(extraArr, "US-ASCII");
				    }

					setTrackType(readIntLE(dis));
					setTrackTimeType(readIntLE(dis));
					
					setLogoWight(readIntLE(dis));
					setLogoHeight(readIntLE(dis));
					
					// The logo URL's length prefix is read inline as the array size.
					byte logUrlArr[]=new byte[readIntLE(dis)];
					dis.readFully(logUrlArr);
					setLogoURL(new String(logUrlArr,"US-ASCII"));    
					
					JallaTixUtility.DebugLog("ResponseAD", "logoURLArr: " + getLogoURL());
					
					JallaTixUtility.DebugLog("ResponseAD:", "end-------------------");
				}

			}
		}catch (Throwable e) {
		}
		finally{
			// Closing the DataInputStream also closes the stream passed in, so the caller cannot
			// read from it afterwards.
			try {
				if(dis!=null)
					dis.close();
				} catch (Exception e2) {
					JallaTixUtility.DebugLog("inStream Close Error", e2.getMessage());
				}
		}

	}
	
	// reads a 4-byte little-endian int
	private int readIntLE(DataInputStream dis) throws IOException {
		// Bytes arrive least significant first: 0x2C 0x01 0x00 0x00 gives 0x012C = 300. Each byte
		// is masked with 0xff because readByte sign-extends, so 0xFF read as -1 would otherwise
		// set all the upper bits. End of stream makes readByte throw EOFException.
		int byteLen = 4;
		int intlen[] = new int[byteLen];
		
		for (int i = 0; i < intlen.length; i++) {
			intlen[i] = dis.readByte();
		}
		return (intlen[3] & 0xff) << 24 | (intlen[2] & 0xff) << 16
				| (intlen[1] & 0xff) << 8 | (intlen[0] & 0xff);
	}

	public final String getDefaultHTML() {
		// The empty string is stored in the field, so later calls return the same "" without
		// checking again.
		if(defaultHTML == null){
			defaultHTML = "";
		}
		return defaultHTML;
	}
	public final String getClickHTML() {
		if(clickHTML == null){
			clickHTML = "";
		}
		return clickHTML;
	}
	public final String getCheckCode() {
		if(checkCode == null){
			checkCode = "";
		}
		return checkCode;
	}
	@Override
	public final byte getStatusID() {
		return statusID;
	}
	public final int getAdID() {
		return adID;
	}
	public final byte getAdType() {
		return adType;
	}
	public final ActionType getActionType() {
		return actionType;
	}
	public final int getLandingWidth() {
		return landingWidth;
	}
	public final int getLandingHeight() {
		return landingHeight;
	}
	public final int getIntervalTime() {
		return intervalTime;
	}
	
	
	@Override
	public int getTrackTimeType() {
		return trackTimeType;
	}
	@Override
	public int getTrackType() {
		return trackType;
	}
	
	
	
	public final void setStatusID(byte statusID) {
		this.statusID = statusID;
	}
	public final void setAdID(int adID) {
		this.adID = adID;
	}
	public final void setAdType(byte adType) {
		this.adType = adType;
	}
	
	public final void setDefaultHTML(String defaultHTML) {
		this.defaultHTML = defaultHTML;
	}	
	
	public final void setClickHTML(String clickHTML) {
		this.clickHTML = clickHTML;
	}	
	public final void setActionType(ActionType actionType) {
		this.actionType = actionType;
	}
	
	public final void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}
	
	
	
	public final void setLandingWidth(int landingWidth) {
		this.landingWidth = landingWidth;
	}
	public final void setLandingHeight(int landingHeight) {
		this.landingHeight = landingHeight;
	}
	public final void setIntervalTime(int intervalTime) {
		this.intervalTime = intervalTime;
	}
	
	public final void setTrackType(int trackType) {
		this.trackType = trackType;
	}
	public final void setTrackTimeType(int trackTimeType) {
		this.trackTimeType = trackTimeType;
	}
	
	
	public String getLogoURL() {
		if(logoURL == null){
			logoURL = "";
		}
		return logoURL;
	}
	public void setLogoURL(String logoURL) {
		this.logoURL = logoURL;
	}
	public int getLogoWight() {
		return logoWight;
	}
	public int getLogoHeight() {
		return logoHeight;
	}
	public void setLogoWight(int logoWight) {
		this.logoWight = logoWight;
	}
	public void setLogoHeight(int logoHeight) {
		this.logoHeight = logoHeight;
	}
	
}
