/*
 * Holds the identity and capability fields of one input device. Unset numbers default to -1 and
 * unset texts to the string "null" or "unknown", so missing values stay visible in toString. The
 * setters are protected, so only this package or subclasses fill an instance. Setting the handlers
 * also derives EventId, and getDescriptor builds a key from vendor and product in hex.
 */
package com.xj.gamesir.sdk.bluetooth;

import java.util.Arrays;

public class DeviceInfo {

	private int Bus;
	private int Vendor;
	private int Product;
	private int Version;
	private String Name;
	private String Phys ;
	private String DeviceType;
	private int DeviceId;
	private String Uniq ;
	private String[] Handlers ;
	private int EventId;
	private int PROP;
	private String EV;
	private String[] KEY;
	private int REL;	
	private String[] ABS = null;
	private int MSC;
	private int LED;
	private boolean ishcidev;
	private int Num;
	/**
	 * Sets sentinel defaults so that a field never filled can be told apart from real data.
	 */
	public DeviceInfo() {
		this.Bus = -1;
		this.Vendor = -1;
		this.Product = -1;
		this.Version = -1;
		// The default is the four-letter text "null", not a null reference; Handlers, KEY and ABS
		// stay real nulls, which Arrays.toString also prints as "null".
		this.Name = "null";
        this.Phys = "null";
        this.DeviceType = "unknown";
        this.DeviceId = -1;
        this.Uniq = "null";
        this.EventId = -1;
        this.PROP = -1;
        this.EV = "null";
		this.REL = -1;
	    this.ABS = null;
	    this.MSC = -1;
        this.LED = -1;
        this.ishcidev = false;
        // Num starts at 1, unlike the -1 sentinels of the other numbers.
        this.Num = 1;
	}
	public int getBus() {
		return Bus;
	}
	protected void setBus(int bus) {
		Bus = bus;
	}
	public int getVendor() {
		return Vendor;
	}
	protected void setVendor(int vendor) {
		Vendor = vendor;
	}
	public int getProduct() {
		return Product;
	}
	protected void setProduct(int product) {
		Product = product;
	}
	public int getVersion() {
		return Version;
	}
	protected void setVersion(int version) {
		Version = version;
	}
	public String getName() {
		return Name;
	}
	protected void setName(String name) {
		Name = name;
	}

	public String getPhys() {
		return Phys;
	}
	protected void setPhys(String phys) {
		Phys = phys;
	}
	public String getDeviceType() {
		return DeviceType;
	}
	protected void setDeviceType(String deviceType) {
		DeviceType = deviceType;
	}
	public int getDeviceId() {
		return DeviceId;
	}
	protected void setDeviceId(int deviceId) {
		DeviceId = deviceId;
	}
	public String getUniq() {
		return Uniq;
	}
	protected void setUniq(String uniq) {
		Uniq = uniq;
	}
	public String[] getHandlers() {
		return Handlers;
	}
	/**
	 * Handlers must be set before EventId can be read; a null array makes the for-each in
	 * setEventId throw NullPointerException.
	 */
	protected void setHandlers(String[] handlers) {
		Handlers = handlers;
        setEventId(Handlers);
	}
	public int getEventId() {
		return EventId;
	}

	/**
	 * Every handler containing "event" is parsed from its sixth character on, so with several
	 * matches the last one wins: {"kbd", "event3"} gives EventId 3. With no match EventId keeps
	 * its previous value, -1 by default.
	 */
	protected void setEventId(String[] handlers) {
		for(String s:handlers) {
		    if(s.indexOf("event")!=-1){
	            // Assumes "event" starts the string; text that is not numeric after the fifth
	            // character, such as "xevent3" giving "t3", throws NumberFormatException from
	            // Integer.valueOf.
	            EventId=Integer.valueOf(s.substring(5));
	        	}
	        }
	}
	public int getPROP() {
		return PROP;
	}
	protected void setPROP(int property) {
		PROP = property;
	}
	public String getEV() {
		return EV;
	}
	protected void setEV(String eV) {
		EV = eV;
	}
	public String[] getKEY() {
		return KEY;
	}
	protected void setKEY(String[] kEY) {
		KEY = kEY;
	}
	public int getREL() {
		return REL;
	}
	protected void setREL(int rEL) {
		REL = rEL;
	}
	public String[] getABS() {
		return ABS;
	}
	protected void setABS(String[] aBS) {
		ABS = aBS;
	}
	public int getMSC() {
		return MSC;
	}
	protected void setMSC(int mSC) {
		MSC = mSC;
	}
	public int getLED() {
		return LED;
	}
	protected void setLED(int lED) {
		LED = lED;
	}
	/**
	 * Builds the key from hex digits: Vendor 255 and Product 16 give "Vendor_ff_Product_10", while
	 * the -1 defaults give "ffffffff" for each part.
	 */
	public String getDescriptor() {
		return "Vendor_" + Integer.toHexString(Vendor).toLowerCase() + "_Product_" + Integer.toHexString(Product).toLowerCase();
	}

    public void setishcidev(boolean flag) {
        ishcidev = flag;
    }
    public boolean getishcidev() {
        return ishcidev;
    }
    public int getNum() {
        return Num;
    }
    protected void setNum(int num) {
        Num = num;
    }
	/**
	 * Lists every field, including array contents through Arrays.toString, which prints null
	 * arrays as "null".
	 */
	@Override
	public String toString() {
		return "DeviceInfo [Bus=" + Bus + ", Vendor=" + Vendor + ", Product="
				+ Product + ", Version=" + Version + ", Name=" + Name
				+ ", Phys=" + Phys + ", DeviceType=" + DeviceType
				+ ", DeviceId=" + DeviceId + ", Uniq=" + Uniq + ", Handlers="
				+ Arrays.toString(Handlers) + ", EventId=" + EventId + ", PROP="
				+ PROP + ", EV=" + EV + ", KEY=" + Arrays.toString(KEY)
				+ ", REL=" + REL + ", ABS=" + Arrays.toString(ABS) + ", MSC="
				+ MSC + ", LED=" + LED + ", ishcidev=" +ishcidev +", Num=" +Num+"]";
	}

	
}
