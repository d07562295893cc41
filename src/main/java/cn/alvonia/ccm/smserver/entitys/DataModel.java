package cn.alvonia.ccm.smserver.entitys;

/**
 * 报文的数据模式几种
 * 
 *
 */
public enum DataModel {
	/**
	 * Constant order fixes ordinal() and compareTo results, so reordering or inserting constants
	 * changes them.
	 */
	FIRST,//首包模式
	NORMAL,//常规模式
	UPGRADE,//升级模式
	PICTURE;//图片模式
}
