/*
 * Holds one sensor report as a mutable bean. Every field is an object type with no initializer, so
 * it starts as null, is filled through its setter and is read back through its getter, with no
 * checks or conversion in between. Array and list fields are stored and returned by reference, so
 * the caller and this object share the same instance. toString gives a one-line dump that lists
 * resWidth element by element and leaves picData out.
 */
package cn.alvonia.ccm.smserver.entitys;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;

public class SensorData {
	
	/**
	 * Boxed Integer rather than int, so a value that was never set reads as null, not as 0, and
	 * callers must check for null before unboxing.
	 */
	private Integer type;
	private Integer hVersion;
    private Integer sVersion;
    private String sn;
    private String ccid;
    private Integer temperature;
    private Integer humidity;
    private Integer voltage;
    private Integer flag;
    private Integer status;
    private Integer freInfo;
    private Integer frePicCoef;
    private Integer freRes;
    private Integer frePic;
    private Integer light;
    private Integer rsrp;
    private Integer snr;
    private String errorCode;// 设备异常代码
    private String reserve;
    private Integer u2p;
    /**
     * Integer[] rather than int[], so single elements may also be null; Arrays.toString prints
     * them as "null".
     */
    private Integer[] resWidth;
    /**
     * Raw bytes held as given; toString omits them, so log lines stay short however large the
     * array is.
     */
    private byte[] picData;
    /**
     * LocalDateTime has no zone or offset, so whoever sets it decides which clock the value refers
     * to.
     */
    private LocalDateTime uptime;
    private Integer picSize;
    /**
     * Declared as the concrete ArrayList, so setResList accepts only an ArrayList, not any List.
     */
    private ArrayList<String> resList;

    public Integer getType() {
        return type;
    }

    /**
     * The lowercase h in gethVersion makes JavaBeans introspection derive the property name
     * hVersion, matching the field; getHVersion would derive HVersion instead.
     */
    public Integer gethVersion() {
        return hVersion;
    }

    public Integer getsVersion() {
        return sVersion;
    }

    public String getSn() {
        return sn;
    }

    public String getCcid() {
        return ccid;
    }

    public Integer getTemperature() {
        return temperature;
    }

    public Integer getHumidity() {
        return humidity;
    }

    public Integer getVoltage() {
        return voltage;
    }

    public Integer getFlag() {
        return flag;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getFreInfo() {
        return freInfo;
    }

    public Integer getFrePicCoef() {
        return frePicCoef;
    }

    public Integer getLight() {
        return light;
    }

    public Integer getRsrp() {
        return rsrp;
    }

    public Integer getSnr() {
        return snr;
    }

    public Integer getU2p() {
        return u2p;
    }

    public String getReserve() {
        return reserve;
    }

    /**
     * Returns the stored array itself, so writing to an element changes this object's state.
     */
    public Integer[] getResWidth() {
        return resWidth;
    }

    public byte[] getPicData() {
        return picData;
    }

    public LocalDateTime getUptime() {
        return uptime;
    }

    public Integer getPicSize() {
        return picSize;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Integer getFrePic() {
        return frePic;
    }

    public Integer getFreRes() {
        return freRes;
    }

    /**
     * Returns the stored list, so adding to or removing from it changes this object.
     */
    public ArrayList<String> getResList() {
        return resList;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void sethVersion(Integer hVersion) {
        this.hVersion = hVersion;
    }

    public void setsVersion(Integer sVersion) {
        this.sVersion = sVersion;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setCcid(String ccid) {
        this.ccid = ccid;
    }

    public void setTemperature(Integer temperature) {
        this.temperature = temperature;
    }

    public void setHumidity(Integer humidity) {
        this.humidity = humidity;
    }

    public void setVoltage(Integer voltage) {
        this.voltage = voltage;
    }

    public void setFlag(Integer flag) {
        this.flag = flag;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setFreInfo(Integer freInfo) {
        this.freInfo = freInfo;
    }

    public void setFrePicCoef(Integer frePicCoef) {
        this.frePicCoef = frePicCoef;
    }

    public void setLight(Integer light) {
        this.light = light;
    }

    public void setRsrp(Integer rsrp) {
        this.rsrp = rsrp;
    }

    public void setSnr(Integer snr) {
        this.snr = snr;
    }

    public void setReserve(String reserve) {
        this.reserve = reserve;
    }

    public void setU2p(Integer u2p) {
        this.u2p = u2p;
    }

    /**
     * Keeps the caller's array, not a copy; later changes made by the caller show up here.
     */
    public void setResWidth(Integer[] resWidth) {
        this.resWidth = resWidth;
    }

    /**
     * Stores the reference only; nothing here ties picSize to the array length.
     */
    public void setPicData(byte[] picData) {
        this.picData = picData;
    }

    public void setUptime(LocalDateTime uptime) {
        this.uptime = uptime;
    }

    public void setPicSize(Integer picSize) {
        this.picSize = picSize;
    }

    public void setFreRes(Integer freRes) {
        this.freRes = freRes;
    }

    public void setFrePic(Integer frePic) {
        this.frePic = frePic;
    }

    public void setResList(ArrayList<String> resList) {
        this.resList = resList;
    }

    @Override
    public String toString() {
        // Null fields print as "null". resWidth goes through Arrays.toString, so {1, 2} prints as
        // [1, 2] rather than an identity hash. resList uses ArrayList's own toString.
        return "SensorData [type=" + type + ", hVersion=" + hVersion + ", sVersion=" + sVersion + ", sn=" + sn
                + ", ccid=" + ccid + ", temperature=" + temperature + ", humidity=" + humidity + ", voltage=" + voltage
                + ", flag=" + flag + ", status=" + status + ", freInfo=" + freInfo + ", frePicCoef=" + frePicCoef
                + ", freRes=" + freRes + ", frePic=" + frePic + ", light=" + light + ", rsrp=" + rsrp + ", snr=" + snr
                + ", errorCode=" + errorCode + ", reserve=" + reserve + ", u2p=" + u2p + ", resWidth="
                + Arrays.toString(resWidth) + ", uptime=" + uptime + ", picSize=" + picSize + ", resList=" + resList
                + "]";
    }
}
